/*
 * Runs one alphabet lesson: it fetches a list of words from the server, shows each word with its
 * pictures and video, plays its sound, then records or recognizes the learner saying it and keeps
 * a score. A CountThread posts one message per second to SendMassgeHandler on the main thread, and
 * the shared counter iAudioplay selects what each tick does: plays 0 to 2 play the model sound, 3
 * stops, 4 prompts, 5 starts recording, 6 counts down, 7 checks, 8 stops. setDishplay shows the
 * item at iCurrentSeq and restarts the ticker, while the Play and Record buttons restart it at
 * phase 0 or phase 4. prefMan.getLen3() == 1 selects the SpeechRecognizer path, and any other
 * value selects the MediaRecorder path that plays back the recording. When the index passes the
 * end of the list, the score is posted to the server and shown in a dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.AlphabetDialogFragment;
import com.welsavio.sudakids.dialogs.OptionDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.Voca;
import com.welsavio.sudakids.models.VocasResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Alphabet1Activity extends BaseActivity {

    private static final String TAG = Alphabet1Activity.class.getSimpleName();
    private static final String API_KEY = "11111";
    /**
     * Picture URLs are this prefix plus the item's getWord1() value (or getWord2() for the
     * tablet's second picture) plus ".jpg".
     */
    private static final String PIC_NO = serverUrl+"/Alphabet/";
    private static final String PIC_NO_T = serverUrl+"/Alphabet/";
    /**
     * Video URLs are this prefix plus the item's getMovie_File() value plus ".mp4".
     */
    private final String VIDEO_URL = serverUrl + "/App_Movie/EZABCMovie/";
    /**
     * Recording writes "speaking.mp3" under this folder, and RecordPlay checks for and plays the
     * same path, so the three uses must keep the same name.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";

    private List<Voca> mVocaList;
    ViewFlipper mViewSwitcher;
    PrefManager prefMan;

    private ImageView img1, img2;
    private ImageButton btnPrev, btnPlay, btnRecording, btnNext;
    private ImageButton mClose, mList, mHome, mOption;
    private TextView txtEnglish, txtKorean, txtEnglish1, txtKorean1, txtInfo, txtSpeech, title, txtTime;

    private VideoView videoView;
    private String mSound = null;
    /**
     * Index into mVocaList of the shown item. Next can raise it to mVocaList.size(), and
     * setDishplay treats that value as the end of the lesson.
     */
    private int iCurrentSeq = 0;
    /**
     * iAudioplay is the phase counter read by both the ticker and the handler. iCount is the
     * countdown shown in txtTime, and iRunning is the recording length in seconds, taken from
     * prefMan.getLen1() on each Record click and 0 before the first one.
     */
    private int iCorrect = 0,iCount = 3,iAudioplay=0, iRunning = 0;	//녹음시간
    /**
     * isFirst is reset to true by setDishplay, so fnCheck can credit the shown item once. isRecord
     * is cleared on each display and set when a recording starts or a check runs.
     */
    boolean isRecord = false, isFirst = true;
    private Set<Integer> mCredited = new HashSet<Integer>();	// items already counted in iCorrect
    private static final int SEND_THREAD_INFOMATION = 0;
    private static final int SEND_THREAD_STOP_MESSAGE = 1;
    private SendMassgeHandler mMainHandler = null ;
    private CountThread mCountThread = null;
    //녹음 관련
    Intent recognizerIntent ;
    SpeechRecognizer mRecognizer ;
    MediaRecorder recorder;
    MediaPlayer mPlayer;
    ProgressBar pBar;
    //애니메이션 관련
    Animation slide_in_left, slide_out_right;
    Context context;
    public static final String EXTRA_NAME = "TITLE";
    int pos;

    /**
     * EXTRA_PARTIAL_RESULTS is set and onResults is empty, so the heard text is only ever the last
     * partial result that was written into txtSpeech.
     */
    private RecognitionListener mine_RecognitionListener = new RecognitionListener(){
        @Override
        public void onBeginningOfSpeech(){}

        @Override
        public void onBufferReceived(byte[] buffer){}

        @Override
        public void onEndOfSpeech(){}

        @Override
        public void onError(int error){
            // No match and speech timeout show no message. txtSpeech then stays empty, so fnCheck
            // shows its retry text.
            if(error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT){
                // no match / speech timeout: ignored

            }else if(error == SpeechRecognizer.ERROR_AUDIO){
                Toast.makeText(Alphabet1Activity.this, "에러발생 : 다른 녹음기능이 켜져있는지 확인하세요.", Toast.LENGTH_SHORT).show();

            }else if(error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_NETWORK){
                Toast.makeText(Alphabet1Activity.this, "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(Alphabet1Activity.this, "에러발생 에러코드 : " + error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params){} // 이벤트 핸들러 정의

        @Override
        public void onPartialResults(Bundle partialResults){
            String key= SpeechRecognizer.RESULTS_RECOGNITION;
            ArrayList<String> mResult = partialResults.getStringArrayList(key);

            // Only the first candidate is used. It is put in txtSpeech, which fnCheck later reads
            // as the heard text.
            String[] rs = new String[mResult.size()];
            mResult.toArray(rs);
            txtSpeech.setText(rs[0]+"");
            Log.d("===============>", rs[0]);
        }

        @Override
        public void onReadyForSpeech(Bundle params){

        }  //말할 준비가 되었을 때

        @Override
        public void onResults(Bundle results){} //말을 마치고 난 후 호출

        @Override
        public void onRmsChanged(float rmsdB){
            // The level in dB is cast to int, which drops the fraction, so 4.7 sets the bar to 4.
            pBar.setProgress((int) rmsdB);
            Log.d(TAG,"^^^^^^^^^^^^^^"+String.valueOf(rmsdB));
        } //인식 레벨바를 보여줄때 사용함
    };

    /**
     * Formats whole seconds as minutes: 5 gives "05:00", and the last countdown value 0 gives
     * "00:00".
     */
    private void setTxtTime(int time) {
        String mTime = "0"+time+":00";
        txtTime.setText(mTime);
    }

    /**
     * Called at step 7. In recognizer mode (getLen3() == 1) it stops the ticks and sends the
     * expected word together with the heard text. An empty result shows the retry text and gives
     * no credit. Credit is counted at most once per item, also when it is shown again after Prev.
     */
    private void fnCheck() {
        String eng1 = txtEnglish.getText().toString();
        String eng2 = txtSpeech.getText().toString();
        // Only recognizer mode stops the ticker here. In recorder mode the thread keeps running
        // and fnCheck is called again on each tick until playback of the recording raises
        // iAudioplay to 8. isFirst stops those repeat calls from adding more credit.
        if(prefMan.getLen3()==1){
            if(mCountThread != null){
                mCountThread.stopThread();
                mCountThread = null;
            }
            // Sent before the empty check, so an attempt with nothing heard is also posted to the
            // server.
            onVoiceSave(eng1,eng2);
            if(eng2.equals("")) {
                txtSpeech.setText("Not recognized. Try again.");
                return;
            }
            else if (eng1.toLowerCase().equals(eng2.toLowerCase())){
            }
        }
        isRecord = true;
        if(isFirst && mCredited.add(iCurrentSeq)){
            iCorrect++;
            isFirst = false;
        }
    }

    /**
     * Called at phase 5. Recognizer mode listens through mine_RecognitionListener. Recorder mode
     * captures the microphone to the lesson's recording file.
     */
    private void Recording(){
        if(prefMan.getLen3()==1){
            // Any earlier recognizer is destroyed and a new one is created, so each attempt starts
            // with a fresh recognizer that has the listener attached.
            if(mRecognizer != null){
                mRecognizer.destroy();
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(mine_RecognitionListener);
                mRecognizer.startListening(recognizerIntent);
            } else{
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(mine_RecognitionListener);
                mRecognizer.startListening(recognizerIntent);
            }
        }else{
            // A recorder left from an earlier attempt is stopped and released first, so only one
            // recorder is held at a time.
            if(recorder != null){
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The same file is written on every attempt, so RecordPlay always plays the newest
            // recording.
            recorder.setOutputFile(RECORDED_FILE+"speaking.mp3");
            try{
                recorder.prepare();
                recorder.start();
                isRecord = true;
            } catch (Exception ex) {
                Log.e("SampleAudioRecorder", "Exception : ", ex);
                recorder.release();
                recorder = null;
            }

        }
    }
    /**
     * Called at phase 6 when iCount reaches 0. It ends listening or recording, and in recorder
     * mode it starts the playback chain.
     */
    private void RecordEnd(){
        if(prefMan.getLen3()==1){
            if(mRecognizer != null) {
                mRecognizer.destroy();
                mRecognizer = null;
            }
        }else{
            if (recorder == null) {
                setEnabled(true);
                return;
            }
            recorder.stop();
            recorder.release();
            recorder = null;
            // Plays the model sound first. Its completion calls RecordPlay, which plays the
            // learner's recording.
            beginPlayRe(mSound);
        }
        // Re-enables the buttons that the Record click disabled.
        setEnabled(true);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // bTablet(), from BaseActivity, chooses the orientation here. Later it also decides
        // whether the second picture is shown and whether the flipper steps between panels.
        if(bTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_alphabet1);
        String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);
        // Step 1 is stored here and later read by onStudySave when it posts the score.
        prefMan.setCurrentStep(1);
        title = findViewById(R.id.title);
        title.setText(TitleName);
        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mOption = findViewById(R.id.btnOption);
        mOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog();
            }
        });
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);
        // The request is asynchronous and Retrofit delivers its callback on the main thread after
        // onCreate returns. The views found below are therefore set before setDishplay uses them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        txtEnglish = findViewById(R.id.txtEnglish);
        txtEnglish1 = findViewById(R.id.txtEnglish1);
        txtKorean = findViewById(R.id.txtKorean);
        txtKorean1 = findViewById(R.id.txtKorean1);
        txtSpeech = findViewById(R.id.txtSpeech);
        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);
        txtInfo = findViewById(R.id.txtInfo);
        txtTime = findViewById(R.id.txtTime);
        pBar = findViewById(R.id.pBar);
        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(onPlayCliked);
        btnRecording = findViewById(R.id.btnRecording);
        btnRecording.setOnClickListener(onRecordingCliked);
        // Created on the main thread, so the handler runs there, and each tick from CountThread
        // can touch views and players.
        mMainHandler = new SendMassgeHandler(); //MainHandler 객체 생성
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE ,"en-US");
        // Partial results are required because the listener takes the heard text only from
        // onPartialResults.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        videoView = findViewById(R.id.videoView);
    }
    private void pauseVideo() {
        videoView.pause();
    }

    private void playVideo() {
        videoView.start();
    }

    private void stopVideo() {
        videoView.stopPlayback();
    }


    /**
     * Fetches the word list for the program and lesson. Flipper child 1 is shown while waiting,
     * and child 0 is shown again before the first item is displayed.
     */
    private void onSelect(int ProgramNo, int PageNo) {
        if (mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();
        Call<VocasResponse> call = ApiClient.getClient().create(ApiService.class).getAlphabetList("alphabet1", ProgramNo, PageNo, "OrderNo");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // A response that arrives after the activity has started finishing is dropped, so
                // views that are going away are not updated.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A non-2xx reply is routed through onFailure, so it also shows the network
                    // message and closes the activity.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                if (mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
                setDishplay(0);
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
     * Posts the expected word and the heard text with the program, lesson and user numbers. The
     * reply is only logged.
     */
    private void onVoiceSave(String word1,String word2){
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setVoiceSave(prefMan.getProgramNo(),prefMan.getLessonNo(),prefMan.getUserNo(),word1,word2);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if(statusCode==200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);
                }else{
                    Log.d(TAG, "##############Number of user ERROR: " + statusCode);
                }
            }

            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }


    /**
     * Posts the final score with the book, program, lesson, user and current step numbers. The
     * reply is only logged.
     */
    private void onStudySave(int score){
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(),prefMan.getProgramNo(),prefMan.getLessonNo(),prefMan.getUserNo(),prefMan.getCurrentStep(),score);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if(statusCode==200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);
                }else{
                    Log.d(TAG, "##############Number of user ERROR: " + statusCode);
                }
            }

            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * On a phone, two showPrevious calls undo the two showNext calls made by the Record click,
     * which returns to the first panel. An arg at or past the list size ends the lesson.
     */
    private void setDishplay(int arg) {

        if(!bTablet()) {
            if (mViewSwitcher.getDisplayedChild() > 0) {
                mViewSwitcher.showPrevious();
                mViewSwitcher.showPrevious();
            }
        }

        if (mVocaList.size() > arg) {
            final String Word = mVocaList.get(arg).getWord();
            final String Korean = mVocaList.get(arg).getKorean();
            mSound = mVocaList.get(arg).getSound();
            // Each item gives its texts, its sound URL and its picture and video names, and the
            // media URLs are built from these values.
            final String PicNo1 = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
            final String moviefle = VIDEO_URL+mVocaList.get(arg).getMovie_File()+".mp4";

            if(bTablet()) {
                final String PicNo2 = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
                Glide.with(this).load(PicNo2).into(img2);
            }

            Glide.with(this).load(PicNo1).into(img1);
            // create a media controller
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(moviefle));

            // start briefly and pause so the first frame is shown
            videoView.start();
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseVideo();

                }

            },100);



            // Allows fnCheck to credit this item again, but mCredited still blocks an index that
            // was already counted.
            isFirst = true;
            txtKorean.setText(Korean);
            txtEnglish.setText(Word);
            if(!bTablet()) {
                txtKorean1.setText(Korean);
                txtEnglish1.setText(Word);
            }
            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            // The ticker restarts at phase 0 for each item, so the model sound plays three times
            // and the thread then stops itself at phase 3.
            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            iAudioplay = 0;
            iCount = iRunning;
            mCountThread = new CountThread();
            mCountThread.start();
            if (iCurrentSeq > 0)
                btnPrev.setVisibility(View.VISIBLE);
            else
                btnPrev.setVisibility(View.INVISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            txtSpeech.setText("");
            isRecord = false;
        } else {
            // Reached when Next moves past the last item. The finish song plays and the score
            // dialog is shown.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    private void showOptionDialog() {
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("speaking", 1);
        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }
    private void showEndDialog() {
        double iTotal = mVocaList.size();
        // iTotal is a double, so the division is not integer. With 7 correct of 9 it gives 77.8,
        // which rounds up to 78. An empty list gives 0 / 0.0, which is NaN and casts to 0.
        int score = (int) Math.ceil(iCorrect / iTotal * 100);
        if(score>100) score = 100;
        onStudySave(score);
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("score", score);
        AlphabetDialogFragment dialogFragment = new AlphabetDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    /**
     * The Record click turns these buttons off, and RecordEnd turns them back on.
     */
    private void setEnabled(boolean type) {
        btnRecording.setEnabled(type);
        btnPlay.setEnabled(type);
        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
    }
    /**
     * Plays the model sound from its URL. Preparing is asynchronous, and playback starts once the
     * player is prepared.
     */
    private void beginPlay(final String Sound) {
        killMediaPlayer();
        mPlayer = new android.media.MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mPlayer) {
                    stopPlay();
                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            mPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mPlayer) {
                    mPlayer.start();
                }
            });
            mPlayer.prepareAsync();
            // isPlaying is set before preparation finishes, so the next one-second tick does not
            // start a second copy while this one loads.
            isPlaying = true;
        } catch (IllegalArgumentException e) { e.printStackTrace(); } catch (IllegalStateException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Same as beginPlay, except that completion goes on to RecordPlay, so the learner hears the
     * model word and then their own attempt.
     */
    private void beginPlayRe(final String Sound) {
        killMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mPlayer) {
                    stopPlay();
                    RecordPlay();
                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            mPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mPlayer) {
                    mPlayer.start();
                }
            });
            mPlayer.prepareAsync();
        } catch (IllegalArgumentException e) { e.printStackTrace(); } catch (IllegalStateException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Plays the recorded file. If the file does not exist it shows a toast asking the learner to
     * record first.
     */
    private void RecordPlay(){
        killMediaPlayer();

        File files = new File(RECORDED_FILE + "speaking.mp3");
        if (!files.exists()) {
            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        }else{
            txtEnglish.setVisibility(View.VISIBLE);
            mPlayer = new android.media.MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE + "speaking.mp3");
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(android.media.MediaPlayer mPlayer) {
                        stopPlay();
                        // At phase 7 this raises iAudioplay to 8. The ticker then sends the stop
                        // message, which ends the recorder-mode cycle.
                        iAudioplay++;
                    }
                });
                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                // Uses a synchronous prepare because the source is a local file.
                mPlayer.prepare();
                mPlayer.start();
                isPlaying = true;
            } catch (IllegalArgumentException e) { e.printStackTrace(); } catch (IllegalStateException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
    /**
     * Only clears the flags. The finished player is released the next time killMediaPlayer runs.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * The handler starts the model sound only while isPlaying is false, which spaces the three
     * plays one after another.
     */
    boolean isPlaying = false, isRestart = false;
    private void killMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
                isPlaying = false;
                isRestart = false;
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private android.media.MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) { }
    };

    /**
     * Steps back one item. At index 0 nothing happens.
     */
    private OnClickListener onPrevCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    /**
     * Advances and displays the next item. When the index reaches the list size, setDishplay shows
     * the end dialog.
     */
    private OnClickListener onNextCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if(!isRecord) {

            }
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    /**
     * Replays the listening phase: iAudioplay goes back to 0, so the model sound is played three
     * more times.
     */
    private OnClickListener onPlayCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if (iCurrentSeq == 0) {
            }
            if(mCountThread != null){
                mCountThread.stopThread();
            }
            iAudioplay = 0;
            iCount=iRunning;
            mCountThread = new CountThread();
            mCountThread.start();
            // On a phone this returns from the recording panel to the first panel, as setDishplay
            // does.
            if(mViewSwitcher.getDisplayedChild() > 0 && !bTablet()) {
                mViewSwitcher.showPrevious();
                mViewSwitcher.showPrevious();
            }
        }
    };
    /**
     * Starts a speaking attempt. Phase 4 skips the listening phase, so the next ticks prompt the
     * learner, start the recording and count down iRunning seconds.
     */
    private OnClickListener onRecordingCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            stopVideo();
            txtSpeech.setText("");
            if(mCountThread != null){
                mCountThread.stopThread();
            }
            // The recording length is read again on each click, so a change made in the option
            // dialog applies to the next attempt.
            iRunning = prefMan.getLen1();
            iAudioplay = 4;
            iCount=iRunning;
            setTxtTime(iCount);
            mCountThread = new CountThread();
            mCountThread.start();
            // On a phone this moves two panels forward to the recording panel, and setDishplay or
            // Play undoes the move.
            if(!bTablet() && mViewSwitcher.getDisplayedChild() == 0) {
                mViewSwitcher.showNext();
                mViewSwitcher.showNext();
            }

            // The buttons stay off until RecordEnd, so the learner cannot navigate or restart
            // during the countdown.
            setEnabled(false);
        }
    };
    /**
     * Stops the tick thread so no more messages reach the handler after the activity is gone, and
     * releases the player, the recorder and the recognizer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
        if (recorder != null) { recorder.release(); recorder = null; }
        if(mCountThread != null){
            mCountThread.stopThread();
            mCountThread = null;
        }
        if(mRecognizer != null)
            mRecognizer.destroy();
    }



    /**
     * Handles the one-second ticks on the main thread. A stop message ends the ticker, and an
     * information message performs the step that iAudioplay selects.
     */
    class SendMassgeHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("handleMessage", "null");

            switch(msg.what)
            {
                // Sent at phase 3 after the third play and at phase 8 after the recording plays
                // back. The Play and Record buttons are shown again, and any recognizer is
                // destroyed.
                case SEND_THREAD_STOP_MESSAGE:
                    mCountThread.stopThread();
                    if(mCountThread != null){
                        mCountThread = null;
                    }
                    iCount = iRunning;
                    btnPlay.setVisibility(View.VISIBLE);
                    btnRecording.setVisibility(View.VISIBLE);

                    if(mRecognizer != null) {
                        mRecognizer.destroy();
                        mRecognizer = null;
                    }
                    break;
                case SEND_THREAD_INFOMATION:
                    // Each tick starts at most one play and only when nothing is playing, so
                    // phases 0 to 2 cover three full plays.
                    if(iAudioplay < 3){
                        if(!isPlaying){
                            beginPlay(mSound);
                            iAudioplay++;
                        }
                    }else{
                        // Phase 4 shows a prompt and plays the talk sound. The next tick starts
                        // the recording at phase 5.
                        if(iAudioplay==4){
                            Toast.makeText(getApplicationContext(), "말하세요.", Toast.LENGTH_LONG).show();
                            iAudioplay++;
                            playAudio(R.raw.talk);
                            break;
                        }else if(iAudioplay==5){
                            Recording();
                            iAudioplay++;
                            break;
                        }else if(iAudioplay==6){
                            // With getLen1() equal to 3, the ticks show 3, 2 and 1. The next tick
                            // sees 0, ends the recording, moves to phase 7 and shows "00:00".
                            if(iCount == 0){
                                RecordEnd();
                                iAudioplay++;
                            }
                            setTxtTime(iCount);
                            iCount--;
                            break;
                        }else if(iAudioplay == 7){
                            fnCheck();
                        }
                    }
                    Log.d("===============>", String.valueOf(iAudioplay));
                    break;
            }
        }
    }

    /**
     * Sends one message per second to mMainHandler until stopped. It reads iAudioplay to choose
     * between an information message and a stop message.
     */
    class CountThread extends Thread implements Runnable
    {
        private boolean isPlay = false;
        int count = 0;

        public CountThread(){
            isPlay = true;
        }
        public void isThreadState(boolean isPlay){
            this.isPlay = isPlay;
        }

        /**
         * Flips isPlay rather than setting it, so the loop exits at its next check after the
         * current sleep. It also clears the activity's mCountThread field.
         */
        public void stopThread(){
            this.isPlay = !this.isPlay;
            if(mCountThread!= null){
                mCountThread = null;
            }
        }

        @Override
        public void run() {
            super.run();

            // ticks the handler once per second
            while(isPlay)
            {
                count++;
                Message msg = mMainHandler.obtainMessage();
                msg.what = SEND_THREAD_INFOMATION;
                // Phases 3 and 8 mark the end of the listening cycle and of the recorder-mode
                // speaking cycle, so the handler receives a stop message instead of a tick.
                if(iAudioplay == 3){
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }
                if(iAudioplay == 8){
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }
                mMainHandler.sendMessage(msg);

                try {
                    // The one-second sleep sets the pace of every phase, including the countdown,
                    // so iCount is counted in seconds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
