/*
 * Runs an alphabet quiz: it fetches a list of items for the saved program and lesson, then shows
 * each item as four pictures with captions, plays the item's sound and waits for a tap on one of
 * four boxes. A box tap records the choice in CheckNo and calls fnCheck, which compares it with
 * the item's answer number, plays feedback and, when right, moves to the next item after a short
 * delay. Stepping past the last item shows the end dialog and sends a score rounded up to a whole
 * percent. beginPlay keeps one MediaPlayer in mPlayer and releases the old one before each new
 * sound.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.AlphabetDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.Voca;
import com.welsavio.sudakids.models.VocasResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Alphabet6Activity extends BaseActivity {

    private static final String API_KEY = "11111";
    /**
     * Base for the picture URLs; setDishplay appends a word and ".jpg", so the word cat gives
     * serverUrl + "/Alphabet/cat.jpg".
     */
    private static final String PIC_NO = serverUrl + "/Alphabet/";	

    private static final String TAG = Alphabet6Activity.class.getSimpleName();
    public static final String EXTRA_NAME = "TITLE";

    private ImageButton mList;
    private ImageButton mHome;
    private ImageButton mPlay;
    private ImageButton btnPrev;
    private ImageButton btnNext;

    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;

    private TextView txt1;
    private TextView txt2;
    private TextView txt3;
    private TextView txt4;

    /**
     * Selection flags for the four boxes. A box click flips its own flag and clears the other
     * three, so at most one is true after any click.
     */
    private boolean isBox1Selected = false;
    private boolean isBox2Selected = false;
    private boolean isBox3Selected = false;
    private boolean isBox4Selected = false;

    /**
     * CorrectNo is the current item's answer number and CheckNo is the last box selected, both 1
     * to 4. Deselecting a box leaves CheckNo unchanged, so fnCheck then rechecks the earlier
     * choice, unless that choice was right (fnCheck then clears CorrectNo until the next item).
     */
    private int CorrectNo = 0;
    private int CheckNo = 0;    
    /**
     * isFirst is set true by setDishplay and cleared by the first judged tap on that showing; only
     * a right answer while it is still true can earn credit.
     */
    private boolean isFirst = true;

    /**
     * iCurrentSeq indexes mVocaList and may reach the list size, which setDishplay treats as
     * finished. iCorrect counts items answered right on the first try, and showEndDialog divides
     * it by the list size.
     */
    private int iCurrentSeq = 0;
    private int iCorrect = 0;
    /**
     * Items already counted in iCorrect, so an item answered again after Prev counts once.
     */
    private Set<Integer> mCredited = new HashSet<Integer>();
    /**
     * Sound source of the item on screen, played again by the Play button.
     */
    private String mSound = null;
    private TextView txtInfo;


    MediaPlayer mPlayer;
    boolean isPlaying = false;
    boolean isRestart = false;

    ViewSwitcher mViewSwitcher;
    Context context;
    TextView title;
    private List<Voca> mVocaList;
    PrefManager prefMan;
    int pos;

    /**
     * Both animations come from the platform's slide resources and run whenever onSelect shows the
     * loading child or returns from it.
     */
    Animation slide_in_left, slide_out_right;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Keep screen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Orientation is locked once here, landscape when bTablet is true and portrait otherwise.
        if(bTablet())
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);      
        
        setContentView(R.layout.activity_alphabet6);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);          
        
        prefMan = new PrefManager(this);
        // Step 6 is stored so onStudySave can send it back with the score through getCurrentStep.
        prefMan.setCurrentStep(6);
        
        title = findViewById(R.id.title);               
        title.setText(TitleName);  
        
        mViewSwitcher = findViewById(R.id.view_switcher);	
		
		slide_in_left = AnimationUtils.loadAnimation(this,
				  android.R.anim.slide_in_left);
		
		slide_out_right = AnimationUtils.loadAnimation(this,
				  android.R.anim.slide_out_right);
		
		mViewSwitcher.setInAnimation(slide_in_left);
		mViewSwitcher.setOutAnimation(slide_out_right);
        
        // The request starts before the image and text views below are looked up. Its callback is
        // delivered later on the main thread, after onCreate has assigned them, and setDishplay
        // needs them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());     

        mList = findViewById(R.id.btnList);      
        mList.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The list button only closes this screen; no score is saved on this path.
				finish();
			}
		});        
        
        btnPrev = findViewById(R.id.btnPrev); 
        btnPrev.setOnClickListener(onPrevCliked);
        btnNext = findViewById(R.id.btnNext);    
        btnNext.setOnClickListener(onNextCliked);
             
        mPlay = findViewById(R.id.btnPlay);    
        mPlay.setOnClickListener(onPlayCliked);
        
        img1 = findViewById(R.id.img1); 
        img2 = findViewById(R.id.img2); 
        img3 = findViewById(R.id.img3); 
        img4 = findViewById(R.id.img4); 
        
        txt1 = findViewById(R.id.text1);
        txt2 = findViewById(R.id.text2);
        txt3 = findViewById(R.id.text3);
        txt4 = findViewById(R.id.text4);

        txtInfo = findViewById(R.id.txtInfo);

        
        final ViewGroup btnBox1 = findViewById(R.id.box1);   
        final ViewGroup btnBox2 = findViewById(R.id.box2);   
        final ViewGroup btnBox3 = findViewById(R.id.box3);   
        final ViewGroup btnBox4 = findViewById(R.id.box4);   

        // Each box listener toggles its own highlight, sets CheckNo only when selecting, lets
        // fnCheck judge, then whitens the other three. Example: with box 2 selected, a tap on box
        // 1 makes CheckNo 1 and turns box 2 white.
        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      
                // 배경 변경 
            	

            	if (isBox1Selected ) { 
            		btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            		isBox1Selected = false;
            		
            	}else{
            		btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    isBox1Selected = true;   
                    
                    CheckNo = 1;
            	}  	
            	
            	fnCheck();
            	
            	// Clearing the others after fnCheck leaves only the tapped box orange; that
            	// highlight stays until setDishplay whitens all four for the next item.
            	btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox2Selected = false;
            	btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox3Selected = false;
            	btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox4Selected = false;            
            	

            }
        });	
        
        btnBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      
                // 배경 변경 
            	if (isBox2Selected ) { 
            		btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            		
            		isBox2Selected = false;
            		
            	}else{
            		btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
                    isBox2Selected = true;     
                    
                    CheckNo = 2;
            	}  
            	
            	fnCheck();
            	
            	btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox3Selected = false;
            	btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox1Selected = false;
            	btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox4Selected = false;
            	 
            }
        });	     
        btnBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      
                // 배경 변경 
            	if (isBox3Selected ) { 
            		btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            		isBox3Selected = false;
            		
            	}else{
            		btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
            		isBox3Selected = true;     
            		
            		CheckNo = 3;
            	}    	
            	
            	fnCheck();
            	
            	btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox1Selected = false;
            	btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox2Selected = false;
            	btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            	isBox4Selected = false;
           	 
            }
        });	    
        
        btnBox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      
                // 배경 변경 
            	if (isBox4Selected ) { 
            		btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            		isBox4Selected = false;
            		
            	}else{
            		btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
            		isBox4Selected = true;     
            		
            		CheckNo = 4;
            	}           
            	
            	fnCheck();
            	
                 	btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                 	isBox1Selected = false;
                 	btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                 	isBox2Selected = false;
                 	btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                 	isBox3Selected = false;
            	 
            }
        });	           
        
    }
    
    /**
     * Example: the answer is 3 and box 2 is tapped, so the wrong sound plays and isFirst turns
     * false. A tap on box 3 then plays the right sound without credit, advances iCurrentSeq and
     * zeroes CorrectNo, so further taps do nothing for the 500 ms before the next item appears.
     */
    private void fnCheck(){
    	
    	// No item is shown between a right answer and the next item (CorrectNo 0).
    	if(CorrectNo == 0) return;
    	if(CorrectNo == CheckNo){
    		// Credit needs both a first try on this showing and an item not yet in mCredited; add
    		// returns false for an item already there.
    		if (isFirst && mCredited.add(iCurrentSeq)) {
    			iCorrect++;    			
    			isFirst = false;
    		}  
    		
    		playAudio(R.raw.correct);    
    		
    		// The index moves before the delay, so the posted task shows the next item, or ends
    		// the lesson when the index equals the list size.
    		iCurrentSeq++;
    		CorrectNo = 0;
    		
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    		    public void run() {
    		    	// Skips the update if the screen is closing during the 500 ms wait.
    		    	if (isFinishing()) return;
    		    	setDishplay(iCurrentSeq); 
    		    }
    		}, 500);
    		
    	}else{
    		isFirst = false;
    		playAudio(R.raw.wrongit);   
    	}
    }
    
    /*Button 처리*/
    private View.OnClickListener onPrevCliked	        = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		// Prev stops at the first item. The earlier item is shown and its sound replayed, and
    		// setDishplay lets it be judged again.
    		if(iCurrentSeq > 0){
        		iCurrentSeq--;
        		setDishplay(iCurrentSeq); 
        	}
    	}
    }; 
    
    private View.OnClickListener onNextCliked	        = new View.OnClickListener() {
	  	@Override
	    public void onClick(View v) {   	
	  		if (mVocaList == null) return;
	  		// Next moves on without judging or credit; past the last item, setDishplay plays the
	  		// finish sound and opens the end dialog.
	  		iCurrentSeq++;
    		setDishplay(iCurrentSeq); 
	  	}
    }; 
    private View.OnClickListener onPlayCliked	        = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		if (mVocaList == null) return;
    		// isPlaying is set here and cleared by stopPlay when the sound completes.
    		isPlaying = true;
    		beginPlay(mSound); 
    	}
    };
    
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener	= new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };
    
    /**
     * Errors from release are only printed. The field still refers to the released player until
     * beginPlay assigns a new one.
     */
    private void killMediaPlayer() {
      if(mPlayer!=null) {
      	try {      		
      		mPlayer.release();
      	} catch(Exception e) {
      		e.printStackTrace();
      	}
      }
    }
    
    /**
     * Shows the switcher's second child while the list loads and returns to the first child when
     * the response arrives. A failure shows the network message and closes the screen.
     */
    private void onSelect(int ProgramNo, int PageNo ) {
    	if (mViewSwitcher.getDisplayedChild() == 0)
			mViewSwitcher.showNext();
    	// Sends the list name, the program number, the lesson number as the page and an ordering
    	// key to getAlphabetList.
    	Call<VocasResponse> call = ApiClient.getClient().create(ApiService.class).getAlphabetList("alphabet5", ProgramNo, PageNo, "OrderNo2");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // No views are touched once the screen is finishing.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A status outside 2xx goes through onFailure, so it also shows the toast and
                    // closes the screen.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                // Index 0 matches iCurrentSeq, which is still 0 at load, so the counter reads 1 of
                // N.
                setDishplay(0);   
                
      		  if (mViewSwitcher.getDisplayedChild() == 1)
      			  mViewSwitcher.showPrevious();
              
            }

            @Override
            public void onFailure(Call<VocasResponse> call, Throwable t) {
                Log.e(TAG, t.toString());                
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    
    /**
     * Shows item arg, or ends the lesson when arg is at or past the list size. Example: with 10
     * items, arg 9 shows the last item and arg 10 plays the finish sound and opens the end dialog;
     * an empty list ends at once.
     */
    private void setDishplay(int arg){
    	
    	if(mVocaList.size()>arg){    	
    		mSound = mVocaList.get(arg).getSound();
    		// Setting CorrectNo lets fnCheck judge taps again, after a right answer had set it to
    		// 0.
    		CorrectNo = mVocaList.get(arg).getAnswerNo();
    		
    		final ViewGroup btnBox1 = findViewById(R.id.box1);   
            final ViewGroup btnBox2 = findViewById(R.id.box2);   
            final ViewGroup btnBox3 = findViewById(R.id.box3);   
            final ViewGroup btnBox4 = findViewById(R.id.box4);   
            
        	// All four boxes go white so the last answer's highlight is gone.
        	btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        	btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        	btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
        	btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
	    	
	    	String img1url = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
	    	String img2url = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
	    	String img3url = PIC_NO + mVocaList.get(arg).getWord3() + ".jpg";
	    	String img4url = PIC_NO + mVocaList.get(arg).getWord4() + ".jpg";
	    	
			// Glide loads each picture asynchronously into its view, tied to this activity.
			Glide.with(this).load(img1url).into(img1);
			Glide.with(this).load(img2url).into(img2);
			Glide.with(this).load(img3url).into(img3);
			Glide.with(this).load(img4url).into(img4);

			String W1 = mVocaList.get(arg).getKWord1();
	    	String W2 = mVocaList.get(arg).getKWord2();
	    	String W3 = mVocaList.get(arg).getKWord3();
	    	String W4 = mVocaList.get(arg).getKWord4();
			
			txt1.setText(W1);
			txt2.setText(W2);
			txt3.setText(W3);
			txt4.setText(W4);

			// Resetting isFirst lets each showing be judged as a first try, including one reached
			// through Prev.
			isFirst = true;
			// The counter is one-based and uses iCurrentSeq rather than arg; every caller passes
			// the same value.
			txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

			// The item's sound starts by itself each time an item is shown.
			beginPlay(mSound);

    	} else {    
    		playAudio(R.raw.finishsong);    
    		showEndDialog();  
    		
    	} 
    }    
    
    /**
     * Each call releases the previous player first, so a repeated tap restarts the sound.
     * The source is prepared off the main thread and the player starts once it is ready. Any error
     * is only printed, and no sound plays.
     */
    public void beginPlay(String Sound) {
      killMediaPlayer();
      
      mPlayer = new MediaPlayer();
      
      try {
          // The sound string is given as the data source; if it is rejected, the exception is
          // caught below and nothing plays.
          mPlayer.setDataSource(Sound);
          mPlayer.setLooping(false);
          
          mPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mPlayer) {
                // Completion only clears the flags; the player stays allocated until the next
                // beginPlay or onDestroy.
                stopPlay();				
			}
		});
          
          mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
          
          mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mPlayer) {
                mPlayer.start();
			}
		});
          // prepareAsync returns at once, and playback begins later in onPrepared.
          mPlayer.prepareAsync();
      } catch(IllegalArgumentException e) {
          e.printStackTrace();
      } catch(IllegalStateException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      
    }
    public void stopPlay() {
    	isPlaying = false;
    	isRestart = false;
    }
    
 /**
  * Posts the score with the book, program, lesson, user and step from PrefManager. The result is
  * only logged: status 200 logs the server message, other codes log the status and failures log
  * the error. Nothing is retried or shown to the user.
  */
 private void onStudySave(int score) {
		
		ApiService apiService = ApiClient.getClient().create(ApiService.class);
		
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);
                }
                else {
                    Log.d(TAG, "##############Number of user ERROR: " + statusCode);
                }
            }
            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });             
	}

    private void showEndDialog() {
     	double iTotal = mVocaList.size();    	    	
    	
    	// The score is the percentage of items credited, rounded up. Example: 7 right of 9 gives
    	// 77.7…, so 78. iTotal is a double, so this is not integer division; with an empty list,
    	// 0/0.0 is NaN, which the int cast turns into 0.
    	int score=  (int) Math.ceil((iCorrect/iTotal)*100);
    	
    	onStudySave(score);
    	
    	Bundle args = new Bundle();
    	args.putInt("score",score);

        AlphabetDialogFragment dialogFragment = new AlphabetDialogFragment();
        dialogFragment.setArguments(args);
        // The dialog gets the score under the key "score"; the save request runs alongside and the
        // dialog does not wait for it.
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }
  
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player here stops any sound still playing when the screen is destroyed.
        killMediaPlayer();
    }  
}
