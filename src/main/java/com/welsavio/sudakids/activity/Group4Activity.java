/*
 * Runs one speaking-practice step for a lesson. It fetches the lesson's word list and shows one
 * word at a time as a picture with its Korean text, keeping the English hidden while the learner
 * records themselves saying it. A press of the record button starts a CountThread that posts a
 * message every second to SendMassgeHandler. On the main thread, that handler walks iAudioplay
 * through a prompt sound, a short wait, recording, a countdown of getLen1 seconds and playback of
 * the take. Next is refused until a recording has started for the current word; it then moves on
 * and starts the cycle again by itself. Past the last word the activity plays a closing song,
 * computes a percentage score from the words recorded, sends it to the server under the step
 * stored in onCreate and shows the result dialog.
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
import com.welsavio.sudakids.dialogs.GroupDialogFragment;
import com.welsavio.sudakids.dialogs.OptionDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.Voca;
import com.welsavio.sudakids.models.VocasResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Group4Activity extends BaseActivity {
    private static final String API_KEY = "11111";
    private static final String TAG = Group4Activity.class.getSimpleName();

    public static final String EXTRA_NAME = "TITLE";

    /**
     * Picture base URLs built on the inherited serverUrl. setDishplay appends a word's PicNo to
     * the second one on tablets and to the first one otherwise.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture_2016/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture_2013/";

    /**
     * Directory for the learner's recordings. Recording writes RECORDED_FILE plus mFileName and
     * RecordPlay reads the same path, so both depend on the mFileName that setDishplay sets for
     * the current word.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";

    // View:::::::::
    private ImageView imgSingle;
    private TextView txtEnglish, txtKorean, txtInfo, txtTime;
    TextView title;

    private ImageButton mList, mOption, mHome, btnPrev, btnNext, mPlay;

    // Data:::::::::
    private List<Voca> mVocaList;
    /**
     * iCurrentSeq indexes mVocaList for the word on screen. iCorrect counts words where a
     * recording started and becomes the numerator of the score in showEndDialog.
     */
    private int iCurrentSeq = 0, iCorrect=0;

    PrefManager prefMan;

    private static final int SEND_THREAD_INFOMATION = 0;
    private static final int SEND_THREAD_STOP_MESSAGE = 1;

    private SendMassgeHandler mMainHandler = null;
    private CountThread mCountThread = null;
    /**
     * iCount is the seconds left in the recording countdown. iAudioplay is the step of the
     * per-second cycle (0 to 6) run by SendMassgeHandler. iRunning is the recording length read
     * from getLen1.
     */
    private int iCount = 3, iAudioplay = 0,  iRunning = 0;
    private String mSound = null, mEng = null, mFileName = null;

    MediaPlayer mPlayer;
    MediaRecorder recorder;

    boolean isPlaying = false, isRestart = false;
    boolean isRecord = false;
    private boolean isFirst=true;
    int pos;

    ViewFlipper mViewSwitcher;
    Context context;
    Animation slide_in_left, slide_out_right;

    /**
     * Formats whole seconds as a clock label by prefixing a zero, e.g. 3 gives "03:00" and 0 gives
     * "00:00".
     */
    private void setTxtTime(int time){
        String mTime = "0"+ time + ":00";
        txtTime.setText(mTime);
    }
    
    /**
     * Plays back the current word's recording and reveals the English word at the same time. If no
     * file exists yet for mFileName, it only shows a toast asking the learner to record first. Any
     * earlier player is released first, so only one plays at a time.
     */
    private void RecordPlay() {
        killMediaPlayer();

        File files = new File(RECORDED_FILE+mFileName);

        if(!files.exists()){
            Toast.makeText(getApplicationContext(),"먼저 녹음을 하세요.",Toast.LENGTH_LONG).show();
        } else{
            txtEnglish.setVisibility(View.VISIBLE);
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE+mFileName);
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        stopPlay();
                    }
                });
                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                // prepare() is synchronous here because the source is a local file, so start() can
                // follow directly. An IOException from an unreadable file is only printed.
                mPlayer.prepare();
                mPlayer.start();
                isPlaying = true;
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures microphone audio as AAC in an MPEG-4 container into the current word's file. Any
     * recorder still open is stopped and released first, so a new take replaces the old one.
     */
    private void Recording() {
        // The English text stays hidden while recording; RecordPlay shows it again.
        txtEnglish.setVisibility(View.INVISIBLE);

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(RECORDED_FILE+mFileName);
        Log.d("SampleAudioRecorder",RECORDED_FILE+mFileName);
        try {
            recorder.prepare();
            recorder.start();
            // isRecord unlocks the Next button. isFirst makes only the first successful take per
            // display of a word count toward iCorrect, since setDishplay sets it back to true.
            isRecord = true;
            if(isFirst){
                iCorrect++;
                isFirst = false;
            }
        } catch (Exception ex) {
            Log.e("SampleAudioRecorder", "Exception : ", ex);
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Ends a take: stops and releases the recorder, stops the count thread and re-enables the
     * navigation buttons. All of it is skipped when no recorder is open.
     */
    private void RecordEnd() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            if(mCountThread != null){
                mCountThread.stopThread();
                mCountThread = null;
            }
            setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tablets are held in landscape and phones in portrait. bTablet also picks the picture
        // folder in setDishplay.
        if(bTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_voca4);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);
        // Step 4 is stored so that onStudySave reports the score under it.
        prefMan.setCurrentStep(4);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The word list loads asynchronously, and Retrofit delivers the callback on the main
        // thread after onCreate returns. The views found below are therefore set by the time
        // setDishplay uses them.
        onSelect(prefMan.getProgramNo(),prefMan.getLessonNo());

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

        mPlay = findViewById(R.id.btnRecording);
        // setEnabled leaves the record button active, so it can restart the cycle at any time.
        mPlay.setOnClickListener(onPlayCliked);

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);
        // Prev starts hidden because the first word is shown first; setDishplay shows it from the
        // second word on.
        btnPrev.setVisibility(View.INVISIBLE);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);

        txtEnglish = findViewById(R.id.txtEnglish);
        txtKorean = findViewById(R.id.txtKorean);
        imgSingle = findViewById(R.id.imgSingle);
        txtInfo = findViewById(R.id.txtInfo);
        txtTime = findViewById(R.id.txtTime);

        // Created on the main thread, so messages from CountThread are handled on that thread and
        // may update views.
        mMainHandler = new SendMassgeHandler();

    }

    /**
     * Going back stops the current cycle and shows the previous word with its recording state
     * reset. No new cycle starts, so the learner must press record.
     */
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCountThread!=null)  mCountThread.stopThread();
            if(iCurrentSeq > 0){
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    /**
     * Moving on needs isRecord, which only a successful Recording sets. setDishplay resets the
     * countdown and step for the new word. Unless the list has ended, a fresh CountThread then
     * begins that word's cycle without a press of record.
     */
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isRecord){
                Toast.makeText(getApplicationContext(),"녹음을 한 후 다음으로 가세요.",Toast.LENGTH_LONG).show();
            }else{
                iCurrentSeq++;
                setDishplay(iCurrentSeq);
                if(mCountThread!=null)  mCountThread.stopThread();
                if(iCurrentSeq >= mVocaList.size()) return;   // the end dialog is shown: no new cycle

                mCountThread = new CountThread();
                mCountThread.start();
            }
        }
    };

    /**
     * Restarts the cycle for the current word from step 0. The thread's first message is only
     * handled after this click handler returns, because both run on the main thread, so iCount is
     * already reset when the countdown reads it.
     */
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCountThread != null) mCountThread.stopThread();
            iAudioplay = 0;
            mCountThread = new CountThread();
            mCountThread.start();
            iRunning = prefMan.getLen1();
            iCount = iRunning;
            setTxtTime(iRunning);
            setEnabled(false);
        }
    };

    private void onSelect(int ProgramNo, int PageNo) {
        // The second child is shown while the list loads, and the first again once it arrives. On
        // failure the screen tells the network message and closes.
        if(mViewSwitcher.getDisplayedChild()==0) mViewSwitcher.showNext();
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // Asks for the "Group" list of the given program and lesson ordered by "OrderNo3". PageNo
        // receives the lesson number from onCreate.
        Call<VocasResponse> call = apiService.getVocasList("Group", ProgramNo, PageNo, "OrderNo3");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // A reply that arrives after the screen began closing is dropped.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A non-2xx reply takes the same path as a network failure: a toast and
                    // finish().
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                // With an empty list, setDishplay(0) goes straight to the end dialog.
                setDishplay(0);

                if(mViewSwitcher.getDisplayedChild()==1) mViewSwitcher.showPrevious();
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
     * Sends the score with the book, program, lesson, user and step numbers from PrefManager. The
     * reply is only logged, so the learner sees nothing if saving fails.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(),prefMan.getUserNo(),prefMan.getCurrentStep(),score);

        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();

                // Only a 200 reply reads the body message; other codes are logged.
                if (statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: "+ msg);
                } else {
                    Log.d(TAG, "##############Number of user ERROR: "+ statusCode);
                }
            }

            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Shows word arg, or finishes the lesson when arg is past the end of the list. For a word, it
     * loads the picture, fills the texts, hides the English and resets the per-word values:
     * isFirst, isRecord, iAudioplay, the countdown from getLen1 and the recording file name. The
     * counter label uses iCurrentSeq rather than arg; callers pass iCurrentSeq, or 0 while it is
     * 0.
     */
    private void setDishplay(int arg) {
        if(mVocaList.size() > arg){
            String Word = mVocaList.get(arg).getWord();
            String Korean = mVocaList.get(arg).getKorean();
            mSound = mVocaList.get(arg).getSound();
            String PicNo = mVocaList.get(arg).getPicNo();
            int OrderNo = mVocaList.get(arg).getOrderNo();

            if(bTablet()){
                PicNo =  PIC_NO_T + PicNo;
            }else{
                PicNo =  PIC_NO + PicNo;
            }
            Glide.with(this).load(PicNo).into(imgSingle);

            txtKorean.setText(Korean);
            txtEnglish.setText(Word);
            txtEnglish.setVisibility(View.INVISIBLE);
            mEng = Word;

            isFirst = true;
            iRunning = prefMan.getLen1();
            setTxtTime(iRunning);

            txtInfo.setText(iCurrentSeq+1 + " of "+mVocaList.size());

            // One recording per user, program, lesson and word order number. For example, user 12,
            // program 3, lesson 5 and order 7 give "12-kids-3-5-V-7.mp3". Recording the same word
            // again overwrites it.
            mFileName = prefMan.getUserNo()+"-kids-"+prefMan.getProgramNo()+"-"+prefMan.getLessonNo()+"-V-"+OrderNo+".mp3";
            isRecord = false;
            iAudioplay = 0;
            iCount = iRunning;

            if(iCurrentSeq > 0){
                btnPrev.setVisibility(View.VISIBLE);
            }
            else{
                btnPrev.setVisibility(View.INVISIBLE);
            }
        }else{
            // Past the last word, the closing song plays and the score is computed and saved.
            playAudio( R.raw.finishsong );
            showEndDialog();
        }
    }

    private void showOptionDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("speaking", 0);

        OptionDialogFragment newFragment = new OptionDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    /**
     * The score is the percentage of words counted in iCorrect, rounded up: 7 of 10 gives 70, and
     * 2 of 3 gives ceil(66.67) = 67. Dividing by a double keeps the fraction. An empty list
     * divides 0 by 0.0, giving NaN, which the int cast turns into 0.
     */
    private void showEndDialog(){
        double iTotal = mVocaList.size();

        int score =  (int) Math.ceil(iCorrect / iTotal * 100);

        // Prev resets isFirst, so recording a word again after going back counts it again and
        // iCorrect can exceed the list size. The cap keeps the score at most 100.
        if(score >100) score = 100;
        onStudySave(score);

        Bundle bundle = new Bundle();
        bundle.putInt("score", score);

        GroupDialogFragment newFragment = new GroupDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "end-dialog");
    }

//    ================================ Thread ========================================
    class CountThread extends Thread implements Runnable {

        /**
         * isPlay keeps the loop in run going. It is read by the worker thread and changed from the
         * main thread.
         */
        private boolean isPlay = false;

        public CountThread(){
            this.isPlay = true;
        }
        public void isThreadState(boolean isPlay){
            this.isPlay = isPlay;
        }
        /**
         * Flips isPlay rather than clearing it; on a running thread this ends the loop after the
         * current sleep. It also sets the activity's mCountThread field to null.
         */
        public void stopThread(){
            isPlay = !isPlay;

            if(mCountThread != null){
                mCountThread =null;
            }

        }

        /**
         * Posts one message per second while isPlay holds. Once iAudioplay has reached 6, the
         * message becomes a stop message. This happens when the thread is still running after
         * playback starts, for example when recording failed and RecordEnd stopped nothing.
         */
        @Override
        public void run() {
            super.run();

            while(isPlay)
            {

                Message msg = mMainHandler.obtainMessage();
                msg.what = SEND_THREAD_INFOMATION;

                if(iAudioplay==6) msg.what = SEND_THREAD_STOP_MESSAGE;
                mMainHandler.sendMessage(msg);

                try {
                    //sleep for 1000 ms
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    //======================================Handler ============================
    class SendMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("handleMessage", "null");

            switch (msg.what) {
                case SEND_THREAD_INFOMATION:
                    // per tick: prompt, wait, start recording, count down, then play back the recording
                    if(iAudioplay==0){
                        Toast.makeText(getApplicationContext(),"녹음하세요.",Toast.LENGTH_LONG).show();

                        playAudio( R.raw.talk );
                        setEnabled(false);
                        iAudioplay++;
                    }

                    // Trace with getLen1 = 3: tick 1 goes from 0 to 2 and plays the prompt. Tick 2
                    // goes from 2 to 4, starting the recording and showing 03:00. Ticks 3 and 4
                    // show 02:00 and 01:00. Tick 5 finds iCount at 0, ends the take, shows 00:00
                    // and plays it back, leaving iAudioplay at 6, so a take lasts about getLen1
                    // seconds.
                    if(iAudioplay==1 || iAudioplay==2){
                        iAudioplay++ ;
                    }

                    if(iAudioplay==3){

                        Recording();
                        iAudioplay++;
                    }

                    if(iAudioplay==4){
                        if(iCount <= 0) {
                            RecordEnd();
                            iAudioplay++;
                        }
                        setTxtTime(iCount);
                        iCount--;

                    }

                    if(iAudioplay==5){
                        RecordPlay();
                        iAudioplay++;
                    }

                    Log.d("===============>",String.valueOf(iAudioplay));
                    break;
                case SEND_THREAD_STOP_MESSAGE:
                    // Stops the thread and resets the step and countdown, so the next cycle starts
                    // from step 0 with a full countdown.
                    mCountThread.stopThread();

                    iAudioplay = 0;
                    iCount = iRunning;
                    break;
            }
        }
    }

//    ====================== MediaPlayer ========================

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

        }
    };

    /**
     * Locks or unlocks the option, Prev and Next buttons during a cycle; the list and record
     * buttons stay active.
     */
    private void setEnabled(boolean type){
        mOption.setEnabled(type);
        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
    }

    /**
     * Plays a sound from a path or URL. It prepares asynchronously and starts from onPrepared, so
     * the main thread is not blocked while the sound loads.
     */
    private void beginPlay(String Sound) {
        killMediaPlayer();

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    stopPlay();
                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the playing flags; the player stays allocated until killMediaPlayer releases it.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;

    }

    /**
     * Releases the current player before a new one is made or the screen closes, and clears the
     * playing flags.
     */
    private void killMediaPlayer() {
        if(mPlayer!=null) {
            try {
                mPlayer.release();

                isPlaying = false;
                isRestart = false;
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    //====================== MediaPlayer ========================

    @Override
    protected void onDestroy() {
        // Releases what the screen holds: the player, the count thread and any recorder still
        // open.
        super.onDestroy();
        killMediaPlayer();
        if (mCountThread != null) {
            mCountThread.stopThread();
            mCountThread = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

}
