/*
 * Plays a lesson's sentences as a timed listening drill: sentence lists come from ApiService
 * through Retrofit. For each sentence the English audio plays first, then optionally the Korean
 * audio or TTS, then any further English repeats, before the next sentence. Play starts a
 * CountThread that posts a message to SendMassgeHandler about once a second. The handler runs on
 * the main thread and advances a stage counter, iAudioplay, only while isPlaying is false.
 * MediaPlayer completion (through stopPlay) and TTS onDone are what move the stage forward.
 * setDishplay loads one sentence and resets that state, wrapping to the first sentence or fetching
 * the next lesson when the index runs past the list.
 */
package com.welsavio.sudakids.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.OptionDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.Sentence;
import com.welsavio.sudakids.models.SentenceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Relies on BaseActivity for serverUrl, bTablet and playAudio.
 */
public class SentenceListening extends BaseActivity {
    private static final String TAG = SentenceListening.class.getSimpleName();
    private static final String API_KEY = "11111";
    /**
     * Message codes: the worker sends SEND_THREAD_INFOMATION on each tick while isThread is set,
     * and SEND_THREAD_STOP_MESSAGE once it has been cleared.
     */
    private static final int SEND_THREAD_INFOMATION		= 0;
    private static final int SEND_THREAD_STOP_MESSAGE	= 1;
    /**
     * Picture base URLs with the sentence's PicNo appended; tablets use PIC_NO_T and phones use
     * PIC_NO.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture_2016/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture_2013/";

    public static final String EXTRA_NAME = "TITLE";

    Animation slide_in_left, slide_out_right;		//Animation
    ViewFlipper mViewSwitcher;
    PrefManager prefMan;
    
    private TextView txtEnglish;
    private TextView txtKorean;
    private TextView txtInfo;
    private TextView txtTime;

    private ImageView imgSingle;
    private CheckBox mCheck;

    private ImageButton btnPlay;
    private ImageButton btnNext;
    private ImageButton btnPrev;

    private ImageButton mList;
    private ImageButton mOption;
    private ImageButton mClose;
    private ImageButton mHome;
    TextView title;
    Intent i;

    private int iCorrect = 0;
    /**
     * Playback stage of the current sentence: 0 starts English, 1 means English is done, 2 is the
     * Korean step, above 2 means English repeats or advance. stopPlay and TTS onDone raise it, and
     * setDishplay resets it.
     */
    private int iAudioplay = 0;
    /**
     * Total English plays per sentence, 1 to 4, chosen in radiogroup2.
     */
    private int mPlaySeq = 1;
    private String mSound = null;
    private String mSoundK = null;
    
    /**
     * Index into mVocaList of the sentence on screen.
     */
    private int iCurrentSeq = 0;
    private int iDelay = 2;
    /**
     * Ticks since Play was pressed, shown by setTxtTime.
     */
    private int iCount = 0;
    /**
     * 1 loops the current lesson; 2 moves on to the next lesson when the list ends (radiogroup3).
     */
    private int mRepeat = 1;
    private int mLesson = 1;
    /**
     * English plays still owed for the current sentence, counting down from mPlaySeq.
     */
    private int iSeq = 1;
    /**
     * Set while the drill should run; volatile because CountThread reads it from its own thread.
     */
    private volatile boolean isThread = false;
    
    private String mKorean = null;
    private String Sentence = null;
    private String SentenceS = null;
    private String mKor = null;
    /**
     * "Y" plays the Korean step after the first English play, and "N" skips it.
     */
    private String mKorPlay = "Y";
    /**
     * Limits the Korean step to one play per sentence.
     */
    private boolean mKorPlayEnd = false;
    
    private List<Sentence> mVocaList;
    Context context;
    HashMap<String, String> mTTSMap = new HashMap<>();
    private SendMassgeHandler mMainHandler				= null;
	private CountThread mCountThread					= null;
	private TextToSpeech mTTS							= null;
    /**
     * Pads counts below 10 with a zero, as "07:00" for 7 or "12:00" for 12; the count fills the
     * first field.
     */
    private void setTxtTime(int time) {
		String mTime;
		if(time>9){
			mTime = time + ":00";
		}else{
			mTime = "0" + time + ":00";
		}
		txtTime.setText(mTime);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(bTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        setContentView(R.layout.activity_listening);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // Stored before onSelect, which sends getCurrentStep() with its request.
        prefMan.setCurrentStep(10);
        title = findViewById(R.id.title);
        title.setText(TitleName);
        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View arg0) {
        		finish();
        	}
        	});
        
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left); 
    	slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right); 
    	mViewSwitcher.setInAnimation(slide_in_left); 
    	mViewSwitcher.setOutAnimation(slide_out_right);
    	// The fetch starts before the views below are looked up; Retrofit delivers the callback
    	// later on the main thread, after onCreate has set them.
    	onSelect(prefMan.getProgramNo(),prefMan.getLessonNo());
		imgSingle = findViewById(R.id.imgSingle);
        txtEnglish = findViewById(R.id.txtEnglish);
        txtKorean = findViewById(R.id.txtKorean);
        
        mOption = findViewById(R.id.btnOption);
        mOption.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
				// On phones, two steps forward from child 0 move past child 1, which the fetch
				// methods show while a request is pending. btnClose walks the same two steps back.
				if(!bTablet()){
					if(mViewSwitcher.getDisplayedChild() == 0){
						mViewSwitcher.showNext();
						mViewSwitcher.showNext();
					}
				}
        	}
		});
        if(!bTablet()) {
			mClose = findViewById(R.id.btnClose);
			mClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mViewSwitcher.getDisplayedChild() > 0) {
						mViewSwitcher.showPrevious();
						mViewSwitcher.showPrevious();
					}
				}
			});
		}
        txtInfo = findViewById(R.id.txtInfo);
        txtTime = findViewById(R.id.txtTime);
        mCheck = findViewById(R.id.chkFirst);
        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(onPlayCliked);
        
        RadioGroup radio1 = findViewById(R.id.radiogroup1);
        radio1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            
            @Override  
            public void onCheckedChanged(RadioGroup radio1, int checkedId) {  
                switch(checkedId){  
                case R.id.r11:  
                	mKorPlay = "Y";
                    break;  
  
                case R.id.r12:
                	mKorPlay = "N";
                    break;  
                }  
            }  
        });

        RadioGroup radio2 = findViewById(R.id.radiogroup2);
        radio2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override  
            public void onCheckedChanged(RadioGroup radio2, int checkedId) {  
                switch(checkedId){
                case R.id.r21:  
                	mPlaySeq = 1; 
                    break;  
  
                case R.id.r22:
                	mPlaySeq = 2; 
                    break;  
                case R.id.r23:
                	mPlaySeq = 3; 
                    break;
                case R.id.r24:
                	mPlaySeq = 4; 
                    break;
                }  
            }  
        });
        
        RadioGroup radio3 = findViewById(R.id.radiogroup3);
        radio3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            
            @Override  
            public void onCheckedChanged(RadioGroup radio3, int checkedId) {  
                switch(checkedId){  
                case R.id.r31:  
                	mRepeat = 1; 
                    break;  
  
                case R.id.r32:
                	mRepeat = 2; 
                    break;  
                }  
            }  
        });
        // Created on the main thread, so its messages are handled there and may touch views.
        mMainHandler = new SendMassgeHandler();
		mTTS = new TextToSpeech(this, onTTSInitListener);
		// The legacy speak(String, int, HashMap) reports progress only for utterances that carry
		// an utterance ID, so onDone depends on this entry.
		mTTSMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");
		mTTS.setLanguage(Locale.KOREA);
		mTTS.setSpeechRate(1.0f);
    }

	private OnClickListener onPlayCliked = new OnClickListener()
	{	
		@Override
		public void onClick(View arg0)
		{
			// isThread is cleared before the thread stops, so any message built after this point
			// carries SEND_THREAD_STOP_MESSAGE.
			if(isThread == true)
			{
				isThread = false;
				stopPlay();
				mCountThread.stopThread();
				btnPlay.setImageResource(R.drawable.keep_listening_play_but);
			}else{
				// With the checkbox ticked, Play restarts at the first sentence with a reset
				// stage; otherwise it continues from the current stage.
				if(mCheck.isChecked()){
					iCurrentSeq = 0;
					setDishplay(iCurrentSeq);
				}
				iCount = 0;
				isThread = true;
				// Resets the English repeat count to the current radio choice.
				iSeq = mPlaySeq;
				mCountThread = new CountThread();
				mCountThread.start();
				btnPlay.setImageResource(R.drawable.keep_listening_stop_but); 
			}
		}	
	};



    private void onSelect(int ProgramNo, int PageNo){
    	// Child 1 is shown while the request runs, and child 0 replaces it once a list arrives.
    	if (mViewSwitcher.getDisplayedChild() == 0) {
			mViewSwitcher.showNext();
		}
    	mLesson = PageNo;
    	ApiService apiService = ApiClient.getClient().create(ApiService.class);
    	// "OrderNo" requests the given lesson; onSelectNext sends "NEXT" instead.
    	Call<SentenceResponse> call = apiService.getSentenceList(API_KEY,ProgramNo, PageNo, "OrderNo",prefMan.getCurrentStep());
    	call.enqueue(new Callback<SentenceResponse>() {
			@Override
            public void onResponse(Call<SentenceResponse> call, Response<SentenceResponse> response) {
				// Ignores responses that arrive once the activity is finishing.
				if (isFinishing()) return;
				int statusCode = response.code();
				Log.d(TAG, String.valueOf(statusCode));
				if (!response.isSuccessful()) {
					// A non-2xx status takes the same failure path, which shows a toast and closes
					// the activity.
					onFailure(call, new HttpException(response));
					return;
				}
				mVocaList = response.body().getResults();
				if (mViewSwitcher.getDisplayedChild() == 1) {
					mViewSwitcher.showPrevious();
				}
        		setDishplay(0);
            }
			@Override
            public void onFailure(Call<SentenceResponse> call, Throwable t) {
            	Log.e(TAG, t.toString());
				Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
				finish();
            }
        });
    }

	/**
	 * Called by setDishplay with mRepeat 2 once the list is exhausted, after mLesson has already
	 * been incremented.
	 */
	private void onSelectNext(int ProgramNo, int PageNo){
		if(mViewSwitcher.getDisplayedChild() == 0){
			mViewSwitcher.showNext();
		}
		ApiService apiService = ApiClient.getClient().create(ApiService.class);
		Call<SentenceResponse> call = apiService.getSentenceList(API_KEY,ProgramNo, PageNo, "NEXT",prefMan.getCurrentStep());
		call.enqueue(new Callback<SentenceResponse>() {
			@Override
			public void onResponse(Call<SentenceResponse> call, Response<SentenceResponse> response) {
				if (isFinishing()) return;
				int statusCode = response.code();
				// Only a 200 response replaces the list and title; otherwise it fails as below.
				if(statusCode == 200){
					String vTitle = response.body().getMessage();
					Log.d(TAG, vTitle);
					title.setText(vTitle);
					playAudio(R.raw.change);
					mVocaList = response.body().getResults();
					if (mViewSwitcher.getDisplayedChild() == 1) {
						mViewSwitcher.showPrevious();
					}
					// setDishplay set iCurrentSeq to 0 before calling here, so the "n of total"
					// counter matches the new first sentence.
					setDishplay(0);
				}else{
					onFailure(call, new HttpException(response));
				}
			}
			@Override
			public void onFailure(Call<SentenceResponse> call, Throwable t) {
				Log.e(TAG, t.toString());
				Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
				// The lesson shown stays, at its last sentence, and playback stops; Play asks for
				// the next lesson again.
				mLesson--;
				iCurrentSeq = mVocaList.size() - 1;
				// CountThread keeps running; its next tick sends SEND_THREAD_STOP_MESSAGE, and the
				// handler ends it.
				isThread = false;
				btnPlay.setImageResource(R.drawable.keep_listening_play_but);
				if (mViewSwitcher.getDisplayedChild() == 1) {
					mViewSwitcher.showPrevious();
				}
			}
		});
	}

    
    /**
     * Copies sentence arg into the fields the handler reads, shows it, and resets the per-sentence
     * state. The counter shows iCurrentSeq + 1, so callers keep iCurrentSeq equal to arg.
     */
    private void setDishplay(int arg){
    	if(mVocaList.size()>arg){
    		Sentence = mVocaList.get(arg).getS1();
    		SentenceS = mVocaList.get(arg).getSpeaking_Sentence();
			mKorean = mVocaList.get(arg).getKorean();
    		mSound = mVocaList.get(arg).getSoundNo();
    		mSoundK = mVocaList.get(arg).getSound_K();
    		String PicNo = mVocaList.get(arg).getPicNo();
    		// Only tablets load the picture into imgSingle.
    		if(bTablet()){
    			PicNo = PIC_NO_T + PicNo;
    			Glide.with(this).load(PicNo).into(this.imgSingle);
    		}else{
    			PicNo = PIC_NO + PicNo;
    		}
    		txtEnglish.setText(SentenceS);
    		txtEnglish.setMovementMethod(new ScrollingMovementMethod());
    		txtKorean.setText(mKorean);
    		txtKorean.setMovementMethod(new ScrollingMovementMethod());
    		txtInfo.setText(iCurrentSeq + 1 + " of " + mVocaList.size());
    		// Restarts the stage machine at the first English play; for example, with mPlaySeq 3
    		// the sentence plays three times in English.
    		iSeq = mPlaySeq;
    		mKorPlayEnd = false;
    		iDelay = 2;
    		iAudioplay =0;
    	}else{
    		// Example: with 5 sentences, index 5 wraps to 0 under mRepeat 1, while under mRepeat 2
    		// lesson 3 becomes 4 and is fetched. An empty list under mRepeat 1 leaves the screen
    		// unchanged.
    		if(mRepeat == 1){
    			iCurrentSeq = 0;
    			if(mVocaList.size() > 0) setDishplay(0);
    		}else{
    			iCurrentSeq = 0;
    			mLesson++;
    			onSelectNext(prefMan.getProgramNo(),mLesson);
    		}
    	}
    }
    
    private void showOptionDialog() {
        Bundle args = new Bundle();
        args.putInt("speaking", 0);
        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    
    private void fnNextPage(){
    	iCurrentSeq += 1;
    	setDishplay(iCurrentSeq);
    }

	/**
	 * Shows the sentence but speaks mKorean, not the argument. QUEUE_FLUSH drops any utterance
	 * still queued, and isPlaying stays true until onDone.
	 */
	private void beginTTS(String Sentence){
		txtEnglish.setText(Sentence);
		mTTS.speak(mKorean, TextToSpeech.QUEUE_FLUSH, mTTSMap);
		isPlaying = true;
	}

	/**
	 * Releases any earlier player and streams Sound. isPlaying is set before preparation ends, so
	 * ticks during prepareAsync start nothing. start waits for onPrepared, and onCompletion calls
	 * stopPlay to advance iAudioplay. If setup throws, isPlaying stays false and this call never
	 * advances the stage.
	 */
	private void beginPlay(String Sound, String Sentence){
		txtEnglish.setText(Sentence);
		killMediaPlayer();
		mPlayer = new MediaPlayer();
        try
		{
            mPlayer.setDataSource(Sound);
		    mPlayer.setLooping(false);
		    mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mPlayer) 
				{
					stopPlay();
				}
		    });
		    mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
		    mPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
		    });
		    mPlayer.prepareAsync();
		    isPlaying = true;
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
	}
	
	private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener(){
		@Override
		public void onBufferingUpdate(MediaPlayer mPlayer, int percent) 
		{
		}
	};
	
	private void fnReplayAudio(){
	}

	boolean isPlaying = false;
	/**
	 * Each call marks the end of one stage for the handler: it clears isPlaying and raises
	 * iAudioplay.
	 */
	private void stopPlay() {
		isPlaying = false;
		isRestart = false;
		iAudioplay++;
		killMediaPlayer();
	}
	MediaPlayer mPlayer;
	boolean isRestart = false;
	/**
	 * Releases the player but keeps the reference; beginPlay assigns a new player right after
	 * calling this.
	 */
	private void killMediaPlayer(){
		if(mPlayer != null){
			try{
				mPlayer.release();
				isRestart = false;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
	    super.onDestroy();

		// Releases audio, stops the tick thread and shuts down the TTS engine.
		killMediaPlayer();

        if(mCountThread !=null ) {
			mCountThread.stopThread();
			mCountThread = null;
		}

        if(mTTS != null){
            mTTS.shutdown();
        }
        if(onTTSInitListener != null){
			onTTSInitListener = null;
		}
	}



	/**
	 * The progress listener is attached only after a successful init. Its onDone does for TTS what
	 * stopPlay does for MediaPlayer, clearing isPlaying and raising iAudioplay, and it runs off
	 * the main thread.
	 */
	private TextToSpeech.OnInitListener onTTSInitListener = new TextToSpeech.OnInitListener() {
		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		public void onInit(int status) {
			boolean isInit = status == TextToSpeech.SUCCESS;

			if(isInit){
				Log.d("TTS", "init 성공");
				mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String s) {

					}

					@Override
					public void onDone(String s) {
						Log.d("TTS", "complete");
						isPlaying = false;
						iAudioplay++;
					}

					@Override
					public void onError(String s) {

					}
				});

			}
			else{
				Log.d("TTS", "init 실패");
			}
		}
	};

    
    /**
     * Worker that posts one message to mMainHandler about every second until isPlay is cleared; it
     * touches no views itself.
     */
    class CountThread extends Thread implements Runnable{
 		
 	    private volatile boolean isPlay= false;
 		public CountThread()
 		{
 			this.isPlay = true;
 		}
 		public void isThreadState(boolean isPlay)
 		{
 			this.isPlay = isPlay;
 		}
 		
 		public void stopThread()
 		{
 			// Inverts isPlay, so from the constructor's true value the run loop ends at its next
 			// check; also drops the activity's reference to the thread.
 			this.isPlay = !this.isPlay;
 	        if(mCountThread != null)
 	        {
 	        	mCountThread = null;
 	        }
 		}
 		
 		public void run(){
 			super.run();
 			
 			int i = 0;
 			// Each pass reads isThread to choose the message type, and arg2 carries the pass
 			// count.
 			while(isPlay) {
 				++i;
 				Message msg = mMainHandler.obtainMessage();
 		        msg.what = SEND_THREAD_INFOMATION; 
 		        if(!isThread)
                {
                	msg.what = SEND_THREAD_STOP_MESSAGE; 
                }
 		        msg.arg2 = i;
 		        msg.obj = "Count Thared 가 동작하고 있습니다."; 
 		        mMainHandler.sendMessage(msg);
 		        try{
 		        	// The 1000 ms sleep sets the tick rate, so stages advance at most once a
 		        	// second apart from moves chained within one tick.
 		        	Thread.sleep(1000);
 			    }catch(InterruptedException e){
 			        e.printStackTrace( );
 			    }
 			}
 		}
 	}
 	    
 	class SendMassgeHandler extends Handler
 	{
 		@Override
 		public void handleMessage(Message msg)
 		{
 			super.handleMessage(msg);
 			Log.v("handleMessage", "null");
 			switch( msg.what )
 			{
 			// The ifs are checked in order, so one tick can pass several stages: with Korean off,
 			// stage 1 becomes 2, then 3, and an English repeat starts on the same tick. Trace with
 			// mPlaySeq 3 and Korean on: English (0 to 1), Korean (2 to 3), English with iSeq 3 to
 			// 2 (to 4), English with iSeq 2 to 1 (to 5), then the next sentence.
 			case SEND_THREAD_INFOMATION:

 						if(!isPlaying){

							if(iAudioplay == 0){
								beginPlay(mSound,SentenceS);
							}
							if(iAudioplay == 1){
								iAudioplay++;
							}
							if(iAudioplay == 2){
								if(mKorPlay.equals("Y") && !mKorPlayEnd){
									// "NONE" marks a sentence with no Korean recording, so TTS
									// speaks mKorean instead.
									if(mSoundK.equals("NONE")){
										beginTTS(SentenceS);
									}else{
										beginPlay(mSoundK, SentenceS);
									}
									mKorPlayEnd = true;
								}else{
									iAudioplay++;
								}
							}
							if(iAudioplay > 2){
								if(iSeq > 1){
									beginPlay(mSound, SentenceS);
									iSeq--;
								}else{
									iCurrentSeq +=1;
									setDishplay(iCurrentSeq);
								}
							}
						}

						Log.d("===============>", String.valueOf(iAudioplay));
			            // Counts every tick, whether or not anything is playing.
			            setTxtTime(iCount++);

 				break;
 			// stopPlay runs after the reset, leaving iAudioplay at 1, so a later Play without the
 			// checkbox resumes at the step after the first English play.
 			case SEND_THREAD_STOP_MESSAGE:
 					if(mCountThread != null) mCountThread.stopThread();
 					iAudioplay = 0;
 		            iCount = 0;
 		            stopPlay();
 	            break; 
 			}
 		}
 	}
 		
}
