/*
 * Runs a sentence speaking drill: it fetches a sentence list for the stored program and lesson,
 * shows one item at a time with its picture and text, and lets the child hear the prompt, record
 * themselves and hear the recording back. A one-second CountThread posts ticks to
 * SendMassgeHandler on the main thread, which moves the field iAudioplay from 0 to 6 through cue
 * sound, wait, recording start, countdown, recording stop and playback. setDishplay resets the
 * per-item state and derives the countdown length from the prompt's duration and the stored length
 * option. The first recording started after each display adds one to iCorrect, and stepping past
 * the last item plays a closing sound, saves the percentage score and shows the end dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.EndDialogFragment;
import com.welsavio.sudakids.dialogs.OptionDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.Sentence;
import com.welsavio.sudakids.models.SentenceResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class Sentence3Activity extends BaseActivity {

    private static final String TAG = Sentence3Activity.class.getSimpleName();
    public static final String EXTRA_NAME = "TITLE";
    private static final String API_KEY = "11111";
    /**
     * Base URL joined with each item's PicNo; the phone and tablet constants hold the same value,
     * so both layouts load the same picture path.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture_2013/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture_2013/";

    /**
     * Index of the displayed item; it reaches mVocaList.size() after Next on the last item, which
     * is how setDishplay learns the drill is over.
     */
    private int iCurrentSeq = 0;
    /**
     * Number of items on which recording started, used as the numerator of the end score; it is
     * bumped once per display, so an item revisited with Prev and recorded again counts again.
     */
    private int iCorrect = 0;
    /**
     * Set to true by every setDishplay and cleared by the first successful Recording, limiting
     * iCorrect to one increment per display.
     */
    private boolean isFirst = true;

    ViewFlipper mViewSwitcher;
    Animation slide_in_left, slide_out_right;

    Context context;
    TextView title;

    /**
     * Directory the recorder writes to and RecordPlay reads from; mFileName is appended directly,
     * so the trailing slash is needed.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnRecording;
    private ImageButton mOption;
    private ImageButton mList;
    private ImageButton mPlay;

    private TextView txtEnglish;
    private TextView txtKorean;
    private TextView txtInfo;
    private TextView txtTime;

    private ImageView imgSingle;
    private List<Sentence> mVocaList;

    private SendMassgeHandler mMainHandler = null;
    private CountThread mCountThread = null;
    private static final int SEND_THREAD_INFOMATION = 0;
    private static final int SEND_THREAD_STOP_MESSAGE = 1;

    /**
     * Seconds left in the recording countdown; initDuration sets it to iRunning, and each tick in
     * step 4 shows it and then decrements it.
     */
    private int iCount = 3;
    /**
     * Step of the record cycle run by the handler: 0 cue, 1 and 2 wait, 3 start recording, 4
     * countdown, 5 playback, 6 done; CountThread also reads it to decide when to send the stop
     * message.
     */
    private int iAudioplay = 0;
    /**
     * Recording length in seconds, never below 4; the stop message restores iCount from it.
     */
    private int iRunning = 0;
    /**
     * Prompt sound length in milliseconds as read by fnDuration; it keeps the previous item's
     * value when reading fails.
     */
    private int iDuration = 0;

    private String mSound= null;
    private String mFileName= null;
    /**
     * Sentence holds the item's written sentence and SpeakingS its speaking form, each followed by
     * a blank line and the Korean text; SpeakingS is shown while recording, Sentence once playback
     * begins.
     */
    private String Sentence= null;
    private String SpeakingS= null;
    MediaRecorder recorder;
    MediaPlayer mPlayer;

    boolean isPlaying = false;
    boolean isRestart = false;
    boolean isRecord = false;

    PrefManager prefMan;
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before the setContentView call below, since window features can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 전체 화면으로 하고 window manager에 등록한다.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //set orientation
        if(bTablet()) {
            //tablet
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }else{ //phone
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        setContentView(R.layout.activity_sentence3);

        //Get parameter
        String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        //Create prefManager class
        prefMan =  new PrefManager(this);

        //initiate the current step
        prefMan.setCurrentStep(8);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        // onSelect switches to child 1 while the request is pending and back to child 0, which
        // holds the item views, once the items arrive.
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        //Select API
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View view) {
                Sentence3Activity.this.finish();
            }
        });

        mPlay = findViewById(R.id.btnPlay);
        mPlay.setOnClickListener(onPlayCliked);

        btnRecording = findViewById(R.id.btnRecording);
        btnRecording.setOnClickListener(onRecordingCliked);

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);
        // Hidden for the first item; setDishplay shows it whenever iCurrentSeq is above zero.
        btnPrev.setVisibility(View.INVISIBLE);  //Hide the button

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);

        mOption = findViewById(R.id.btnOption);
        mOption.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View view) {
                showOptionDialog();
            }
        });

        txtEnglish = findViewById(R.id.txtEnglish);
        txtKorean = findViewById(R.id.txtKorean);

        imgSingle = findViewById(R.id.imgSingle);
        txtInfo = findViewById(R.id.txtInfo);
        txtTime = findViewById(R.id.txtTime);

        // Created on the main thread, so messages posted by CountThread are handled there and may
        // touch views.
        mMainHandler = new SendMassgeHandler();
    }

    /**
     * Requests the sentence list and starts the drill on item 0, passing the lesson number as
     * PageNo. It runs in onCreate before most views are looked up; Retrofit on Android delivers
     * callbacks through the main thread, which can't run them until onCreate returns, so every
     * view setDishplay uses is bound by then.
     */
    private void onSelect(int ProgramNo, int PageNo) {

        if(mViewSwitcher.getDisplayedChild() ==  0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        // Program numbers 42, 43 and 44 pick Vowel, Blend and Consonant; any other program sends
        // an empty mode.
        String mode = "";
        if(prefMan.getProgramNo()==42){
            mode = "Vowel";
        }
        if(prefMan.getProgramNo()==43){
            mode = "Blend";
        }
        if(prefMan.getProgramNo()==44){
            mode = "Consonant";
        }

        Call<SentenceResponse> call = apiService.getSentenceList(mode, ProgramNo, PageNo,"OrderNo3", prefMan.getCurrentStep());
        call.enqueue(new retrofit2.Callback<SentenceResponse>() {
            @Override
            public void onResponse(Call<SentenceResponse>call, Response<SentenceResponse> response) {
                // Skips the work once the activity is leaving, so no views are filled and no
                // dialogs are shown for a closing screen.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // Treats an HTTP error status like a network failure, so both end in the toast
                    // and finish below.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();

                if(mViewSwitcher.getDisplayedChild() ==  1) {
                    mViewSwitcher.showPrevious();
                }
                // Starts at item 0; an empty list goes straight to the end dialog through
                // setDishplay's else branch.
                setDishplay(0);

            }
            @Override
            public void onFailure(Call<SentenceResponse>call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                // The drill can't go on without the list, so the screen closes.
                finish();
            }
        });

    }

    /**
     * Sends the final score with the stored book, program, lesson, user and step; the result is
     * only logged, so a failed save shows the user nothing.
     */
    private void onStudySave(int score){

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(),
                prefMan.getUserNo(), prefMan.getCurrentStep(), score);
        call.enqueue(new retrofit2.Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData>call, Response<SaveData> response) {
                int statusCode = response.code();
                if(statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG,"##############Number of user received: " + msg);
                }else{
                    Log.d(TAG,"##############Number of user ERROR: " + statusCode);
                }
            }
            @Override
            public void onFailure(Call<SaveData>call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
            }
        });

    }

    /**
     * Shows item arg and resets the per-item state, or ends the drill when arg is past the list.
     * fnDuration must run before initDuration because it sets iDuration, from which the countdown
     * is derived.
     */
    private void setDishplay(int arg){

        if (mVocaList.size() > arg) {

            String Korean = mVocaList.get(arg).getKorean() ;
            Sentence = mVocaList.get(arg).getSentence() + "\n\n" + Korean;
            SpeakingS = mVocaList.get(arg).getSpeaking_Sentence() + "\n\n" + Korean;
            mSound = mVocaList.get(arg).getSoundNo() ;
            int OrderNo = mVocaList.get(arg).getOrderNo() ;
            String PicNo = mVocaList.get(arg).getPicNo() ;

            if (bTablet()) {   //tablet
                PicNo = PIC_NO_T + PicNo;
            }else{
                PicNo = PIC_NO + PicNo;
            }

            Glide.with(this).load(PicNo).into(imgSingle);

            txtEnglish.setText(SpeakingS);
            txtEnglish.setMovementMethod(new ScrollingMovementMethod());

            isFirst = true;
            // Prepares the prompt synchronously just to read its length.
            fnDuration(mSound);

            initDuration();

            txtInfo.setText((iCurrentSeq+1) + " of " + mVocaList.size());

            //Create the Recording file name
            mFileName = prefMan.getUserNo() + "-kids-" + prefMan.getProgramNo() + "-" + prefMan.getLessonNo() + "-S-" + OrderNo + ".mp3";
            // Clearing isRecord locks Next again until this item has a recording started.
            isRecord = false;
            isPlaying = false;
            iAudioplay = 0;

            if (iCurrentSeq > 0) {
                btnPrev.setVisibility(View.VISIBLE);  //Show the button
            } else {
                btnPrev.setVisibility(View.INVISIBLE);  //Hide the button
            }
        }else{
            // Reached when arg equals the list size, after Next on the last item, or at once for
            // an empty list.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    /**
     * Stops any running cycle before going back; showing the earlier item resets isFirst, so
     * recording it again adds to iCorrect.
     */
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if(mCountThread != null){
                mCountThread.stopThread();
                mCountThread = null;
            }
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        public void onClick(View v) {
            // Next is blocked until the current item has a recording started. Moving on starts the
            // next item's cycle at once; past the last item it shows the end dialog once and starts
            // no cycle.
            if (mVocaList == null) return;
            if(!isRecord){
                Toast.makeText(getApplicationContext(), "녹음을 한 후 다음으로 가세요", Toast.LENGTH_SHORT).show();
            }else if (iCurrentSeq < mVocaList.size()) {
                iCurrentSeq++;
                setDishplay(iCurrentSeq);
                if (mCountThread != null) {
                    mCountThread.stopThread();
                    mCountThread = null;
                }
                if (iCurrentSeq == mVocaList.size()) return;
                // Unlike the record button, this cycle leaves isPlaying false and the button image
                // unchanged, so pressing the record button during it starts a fresh cycle instead
                // of cancelling.
                mCountThread = new CountThread();
                mCountThread.start();
            }
        }
    };

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if (mVocaList == null) return;
            // Streams the current item's prompt; mSound is the value taken from the item's
            // SoundNo.
            beginPlay(mSound);
        }
    };

    private View.OnClickListener onRecordingCliked = new View.OnClickListener() {
        public void onClick(View v) {

            // While a cycle is running, this button cancels it, lets go of a running recorder and
            // re-enables the other controls.
            if(isPlaying){
                if(mCountThread != null){
                    mCountThread.stopThread();
                }
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                isPlaying = false;
                iAudioplay = 0;

                btnRecording.setImageResource(R.drawable.speak_but);
                setEnabled(true);

            }else{
                // Restores the countdown to iRunning before the new cycle begins.
                initDuration();

                if(mCountThread != null){
                    // stopThread also clears mCountThread, and the new thread is assigned right
                    // after.
                    mCountThread.stopThread();
                }
                iAudioplay = 0;
                mCountThread = new CountThread();
                mCountThread.start();

                txtEnglish.setText(SpeakingS);
                btnRecording.setImageResource(R.drawable.keep_listening_stop_but);

                isPlaying = true;
                // The record and list buttons stay enabled, so the cycle can be cancelled or the
                // screen left.
                setEnabled(false);
            }
        }
    };

    /**
     * Runs one step of the record cycle per tick; the checks fall through within one message, so a
     * step can advance more than once per tick. Traced with iCount 4: tick 1 plays the cue and
     * ends at step 2; tick 2 moves to 3, starts recording and shows 04:00; ticks 3 to 5 show 03,
     * 02 and 01; tick 6 shows 00:00, stops the recording and plays it back, ending at step 6.
     * Recording thus lasts about iRunning seconds.
     */
    class SendMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("handleMessage", "null");
            switch (msg.what) {
                case SEND_THREAD_INFOMATION: // 쓰레드로 부터 받은 메시지

                    if(iAudioplay == 0){
                        Toast.makeText(getApplicationContext(), "녹음하세요.", Toast.LENGTH_SHORT).show();
                        playAudio(R.raw.talk);
                        setEnabled(false);
                        iAudioplay++;
                    }

                    if(iAudioplay == 1 || iAudioplay == 2){
                        iAudioplay++;
                    }

                    if(iAudioplay == 3){
                        Recording();
                        iAudioplay++;
                    }

                    if(iAudioplay == 4) {
                        // After the recording ends iCount drops to -1 and stays there until
                        // initDuration runs again.
                        if (iCount == 0) {
                            RecordEnd();
                            iAudioplay++;
                        }
                        setTxtTime(iCount);
                        iCount--;
                    }

                    if(iAudioplay == 5){
                        RecordPlay();
                        iAudioplay++;
                    }
                    break;

                case SEND_THREAD_STOP_MESSAGE: // 쓰레드에서 멈추라고 받은 메시지
                    // Arrives when the thread is still running at step 6, as when RecordEnd found
                    // no recorder and left it going; iCount is restored for the next cycle.
                    mCountThread.stopThread();
                    isPlaying = false;
                    iAudioplay = 0;
                    iCount = iRunning;
                    break;
            }
        }
    }

    /**
     * Shows whole seconds as a two-digit label: 5 gives 05:00 and 12 gives 12:00.
     */
    private void setTxtTime(int time){
        String mTime ;
        if (time > 9){
            mTime = time + ":00" ;
        }else{
            mTime = "0" + time + ":00" ;
        }
        txtTime.setText(mTime);
    }

    /**
     * Reads the prompt's length by preparing a player synchronously on the sound path. iDuration /
     * 1000 is integer division, so 6500 ms becomes 6 before rounding, and results under 4 are
     * raised to 4. On an exception iDuration keeps its earlier value, 0 before any success.
     */
    private int fnDuration(String Sound){

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.prepare();

            iDuration = mPlayer.getDuration();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        double seconds = iDuration / 1000 ;
        int iRun = (int) Math.round(seconds);
        if( iRun < 4){
            iRun = 4;
        }
        return iRun;

    }

    private void showOptionDialog(){
        Bundle args = new Bundle();
        args.putInt("speaking", 0);
        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    /**
     * Percentage of items recorded, rounded up: 7 of 9 gives 77.8 and then 78. iTotal is a double
     * so the division isn't integer; for an empty list 0/0.0 is NaN, which the int cast turns into
     * 0. The cap at 100 matters because revisited items can push iCorrect above the list size.
     */
    private void showEndDialog(){
        double iTotal = mVocaList.size();
        int score = (int) Math.ceil((iCorrect/iTotal) * 100);

        if(score > 100){
            score = 100;
        }

        //save the time and score
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);
        EndDialogFragment dialogFragment = new EndDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    /**
     * Plays back the current item's recording from storage and switches the text to the written
     * sentence. It prepares synchronously since the file is local; a missing file, as after a
     * failed recording, only shows a toast.
     */
    public void RecordPlay() {

        // Releases the prompt player left by fnDuration or beginPlay before a new one takes the
        // field.
        killMediaPlayer();

        File files = new File(RECORDED_FILE + mFileName);

        if(!files.exists()) {
            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_SHORT).show();
        }else {

            txtEnglish.setText(Sentence);

            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE + mFileName);
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mPlayer) {
                        stopPlay();
                    }
                });

                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                mPlayer.prepare();
                mPlayer.start();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts recording the microphone into the item's file, first releasing any recorder still
     * open. A successful start sets isRecord, which unlocks Next, and adds one to iCorrect on the
     * first start since the item was displayed.
     */
    private void Recording(){

        //Stop recorder and free up resources
        if (recorder != null){
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        // Create and initialize MediaRecorder
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        recorder.setOutputFile(RECORDED_FILE + mFileName);


        try {
            // Prepares the recorder and starts recording
            recorder.prepare();
            recorder.start();

            isRecord = true;

            if(isFirst){
                iCorrect++;
                isFirst = false;
            }
        }
        catch (Exception ex) {
            Log.e("SampleAudioRecorder", "Exception : ", ex);
            // Nothing records: the unstarted recorder is let go, as stop() on it would throw.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Ends the recording, stops the tick thread and re-enables the controls. When no recorder
     * exists, as after a failed start, the thread and the disabled controls are left as they are,
     * and the thread's next tick sends the stop message.
     */
    private void RecordEnd(){

        btnRecording.setImageResource(R.drawable.speak_but);
        isPlaying = false;

        if (recorder != null) {
            recorder.stop();            // stop recording
            recorder.release();
            recorder = null;
            if (mCountThread != null){
                mCountThread.stopThread();
                mCountThread = null;
            }
            setEnabled(true);
        }
    }

    /**
     * Posts one message to mMainHandler per second while isPlay holds; at step 6 it posts the stop
     * message instead of a tick.
     */
    class CountThread extends Thread implements Runnable {

        private boolean isPlay = false;

        public CountThread(){
            isPlay = true;
        }

        public void isThreadState(boolean isPlay){
            this.isPlay = isPlay;
        }

        /**
         * Flips isPlay, so the constructor's true becomes false and run exits after its current
         * sleep; it also clears the activity's mCountThread reference.
         */
        public void stopThread(){
            isPlay = !isPlay;
            if(mCountThread != null){
                mCountThread = null;
            }
        }

        @Override
        public void run() {
            super.run();

            while (isPlay) {
                Message msg = mMainHandler.obtainMessage();
                msg.what = SEND_THREAD_INFOMATION;

                if(iAudioplay == 6){
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }

                mMainHandler.sendMessage(msg);

                try {
                    // Sets the one-second tick that all countdown timing relies on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Covers option, play, prev and next only; the record and list buttons stay usable during a
     * cycle.
     */
    private void setEnabled(boolean type){
        mOption.setEnabled(type);
        mPlay.setEnabled(type);

        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
    }

    /**
     * Sets iRunning from the prompt length scaled by the stored len2 option: 1 keeps it, 2
     * multiplies by 1.5, 3 by 2, and any other value keeps a factor of 1. The division here is on
     * doubles, so 6500 ms at option 2 gives 9.75, rounded to 10 seconds. Results under 4 become 4,
     * and the countdown text is reset to the new value.
     */
    private void initDuration(){
        double len = 1;

        if (prefMan.getLen2() == 1){
            len = 1;
        }

        if (prefMan.getLen2() == 2){
            len = 1.5;
        }

        if (prefMan.getLen2() == 3){
            len = 2;
        }

        iRunning = (int) Math.round(iDuration * len / 1000);

        if(iRunning < 4) { //When Audio is less than 4 seconds
            iRunning = 4;
        }

        iCount  = iRunning;
        setTxtTime(iCount);
    }

    /**
     * Streams the prompt with prepareAsync and starts it from onPrepared, so loading doesn't block
     * the main thread.
     */
    private void beginPlay(String Sound){

        killMediaPlayer();

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mPlayer) {
                    stopPlay();
                }
            });

            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // BufferingUpdate 리스너
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    public void stopPlay(){
        isRestart = false;
    }

    /**
     * Releases the player without clearing the field, so mPlayer has to be replaced before it is
     * used again.
     */
    private void killMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
                isRestart = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the tick thread so it posts no more ticks once the screen is gone, then releases the
     * recorder.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
        if (mCountThread != null){
            mCountThread.stopThread();
            mCountThread = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

}
