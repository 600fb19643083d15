/*
 * Runs a sentence-speaking lesson screen. It fetches a list of sentences for the stored program
 * and lesson, shows each one with its picture and plays its model sound, then has the learner
 * speak, either through the platform speech recognizer or by recording the microphone to a file,
 * depending on prefMan.getLen3(). A background CountThread posts a message about once per second
 * to SendMassgeHandler, which moves iAudioplay through play, prompt, capture, countdown and check
 * states on the main thread. Button handlers and setDishplay restart that sequence by setting
 * iAudioplay and iCount and starting a new CountThread. Each sentence can add one to iCorrect, and
 * after the last one the percentage score is sent to the server and shown in an end dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Lesson state lives in plain fields shared by the click handlers, SendMassgeHandler, and the
 * media, recognizer and network callbacks; CountThread itself reads only iAudioplay and
 * mMainHandler.
 */
public class Sentence1Activity extends BaseActivity {
    private static final String TAG = Sentence1Activity.class.getSimpleName();
    private static final String API_KEY = "11111";

    /**
     * Prefixes joined to each item's picture number in setDishplay; the tablet branch uses
     * PIC_NO_T and the phone branch uses PIC_NO.
     */
    private static final String PIC_NO = serverUrl+"/ABCPicture_2013/";
    private static final String PIC_NO_T = serverUrl+"/ABCPicture_2013/";


    /**
     * Filled from the server response in onSelect and null until then, which is why Next, Play and
     * Record return early while it is null.
     */
    private List<Sentence> mVocaList;
    /**
     * Built once in onCreate for en-US with partial results enabled; Recording passes it to every
     * newly created recognizer.
     */
    Intent recognizerIntent;
    private ImageButton mList, mOption, mHome, mClose;
    private ImageButton btnPlay, btnRecording, btn1, btn2, btn3, btnPrev, btnNext;
    private ImageView imgSingle;
    private TextView txtEnglish, txtEnglish1, txtKorean, txtKorean1, txtInfo, txtTime;
    TextView title;
    private LinearLayout linearLayout;
    private String mSound = null;

    /**
     * Index of the shown sentence, used by setDishplay and the position text; it equals
     * mVocaList.size() once Next moves past the last item.
     */
    private int iCurrentSeq = 0;
    /**
     * Count of credited sentences, at most one per position through mCredited; showEndDialog
     * divides it by the list size.
     */
    private int iCorrect = 0;
    /**
     * iCount is the countdown in seconds shown while capturing, reset to iRunning before each run;
     * iAudioplay is the sequence state read by both CountThread and SendMassgeHandler.
     */
    private int iCount = 3, iAudioplay = 0;
    /**
     * iRunning is the capture window in whole seconds from fnDuration, never below 4; iDuration is
     * the model sound length in milliseconds from the last successful prepare.
     */
    private int iRunning = 0, iDuration = 0;

    /**
     * onCreate reads the screen title from the intent extra with this key.
     */
    public static final String EXTRA_NAME = "TITLE";

    /**
     * Set true for each newly shown sentence in setDishplay and cleared by the first credit in
     * fnCheck.
     */
    private boolean isFirst = true;
    // The positions already credited, so that a sentence shown again after Prev counts once.
    private HashSet<Integer> mCredited = new HashSet<>();

    /**
     * setDishplay builds each of these as the English text followed by "\n\n" and the Korean line;
     * fnCheck later rewrites Sentence in place.
     */
    private String Sentence = null;
    private String Sentence1 = null;
    private String Sentence2 = null;
    private String Sentence3 = null;
    /**
     * SpeakingS is the text shown before the learner speaks; onRecordingCliked shows it again.
     */
    private String SpeakingS = null;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main thread even
     * though CountThread posts them.
     */
    private SendMassgeHandler mMainHandler = null;
    /**
     * The ticking thread, or null. stopThread clears this field, so code that still needs the
     * thread after stopping it must keep its own reference.
     */
    private CountThread mCountThread = null;

    PrefManager prefMan;
    private TextView txtSpeech;
    SpeechRecognizer mRecognizer;
    ProgressBar pBar;

    ViewFlipper mViewSwitcher;
    Context context;
    Animation slide_in_left, slide_out_right;

    int pos;

    /**
     * INFOMATION advances the sequence by one tick; STOP_MESSAGE ends the run and shows the Play
     * and Record buttons again.
     */
    private static final int SEND_THREAD_INFOMATION     = 0;
    private static final int SEND_THREAD_STOP_MESSAGE   = 1;


    /**
     * Folder under the external storage root; Recording writes the file "speaking.mp3" inside it
     * and RecordPlay reads that file.
     */
    final static String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";
    MediaRecorder recorder;
    /**
     * Set true when a recorder starts or when fnCheck runs in recognizer mode, and reset to false
     * for each new sentence in setDishplay.
     */
    boolean isRecord = false;

    /**
     * Writes the count as two digits followed by ":00"; for example 4 gives "04:00" and 12 gives
     * "12:00".
     */
    private void setTxtTime(int time) {
        String mTime = null;
        if (time > 9) {
            mTime = time + ":00";
        } else {
            mTime = "0" + time + ":00";
        }
        txtTime.setText(mTime);
    }

    /**
     * Scores the learner's speech for the current sentence, and the handler calls it on every tick
     * while iAudioplay is 7. In recognizer mode it stops the count thread, uploads the sentence
     * and the recognized text, and returns without any credit when nothing was recognized. In
     * recording mode only the credit step at the end runs.
     */
    private void fnCheck() {
        // txtSpeech holds the newest partial recognition result, written by onPartialResults.
        String SentenceR = txtSpeech.getText().toString();
        if(prefMan.getLen3()==1) {
            if (mCountThread != null) {
                mCountThread.stopThread();
                mCountThread = null;
            }
            isRecord = true;

            // The upload runs before the empty check, so an empty result is still saved; OrderNo
            // is the 1-based position.
            onVoiceSave(Sentence,SentenceR,iCurrentSeq+1);

            if (SentenceR.equals("")) {
                txtSpeech.setText("Not recognized. Try again.");
                return;
            }
            // These replacements change the Sentence field itself, so RecordEnd shows the text
            // without this punctuation until setDishplay rebuilds it; for example "Is it red?"
            // becomes "Is it red".
            Sentence = Sentence.replace(".","");
            Sentence = Sentence.replace(",","");
            Sentence = Sentence.replace("?","");
            Sentence = Sentence.replace("!","");
            Sentence = Sentence.replace("  "," ");

            Log.e("음성인식=======>",SentenceR.toLowerCase());

            String[] Sarr1 = Sentence.toLowerCase().split(" ");
            String[] Sarr2 = SentenceR.toLowerCase().split(" ");

            List<String> au1 = new ArrayList(Arrays.asList(Sarr1));

            ArrayList<String> matchedWords = new ArrayList();

            // A sentence word is added once for every recognized word equal to it, so the sentence
            // "go go now" with speech "go" gives matchedWords [go, go].
            for(int i=0;i<Sarr1.length;i++){
                for(int j=0;j<Sarr2.length;j++){
                    if(Sarr1[i].equalsIgnoreCase(Sarr2[j])){
                        matchedWords.add(Sarr1[i]);
                    }
                }
            }

            // Words of the sentence that were not recognized remain in au1
            for(String st:matchedWords){
                // List.remove drops one occurrence per call, so repeated entries in matchedWords
                // clear repeated words in au1.
                au1.remove(st);
            }
        }
        // isFirst is reset in setDishplay, and mCredited keeps each position once, so iCorrect rises
        // at most once per sentence however often this runs or the sentence is shown again.
        if (isFirst && mCredited.add(iCurrentSeq)) {
            iCorrect = iCorrect+1;
            isFirst = false;
        }
    }

    /**
     * Only RMS levels, errors and partial results are acted on. The final result callback is
     * empty, so txtSpeech keeps the last partial hypothesis for fnCheck.
     */
    private RecognitionListener RListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle bundle) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float v) {
            // The level is cast to int, dropping any fraction, and used directly as the bar's
            // progress.
            pBar.setProgress((int) v);
            Log.d(TAG, "^^^^^^^^^^^^^^" + String.valueOf(v));
        }

        @Override
        public void onBufferReceived(byte[] bytes) {

        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // No match and speech timeout are ignored silently. Every other code shows a toast.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {

            } else if (error == SpeechRecognizer.ERROR_AUDIO) {
                Toast.makeText(Sentence1Activity.this, "에러발생 : 다른 녹음기능이 켜져있는지 확인하세요.", Toast.LENGTH_SHORT).show();
            } else if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_NETWORK) {
                Toast.makeText(Sentence1Activity.this, "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Sentence1Activity.this, "에러발생 에러코드 : " + error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onResults(Bundle bundle) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // Only the first hypothesis is kept, and each partial result replaces the text shown
            // before it instead of adding to it.
            String resultKey = SpeechRecognizer.RESULTS_RECOGNITION;
            ArrayList<String> mResult = partialResults.getStringArrayList(resultKey);
            String[] rs = new String[mResult.size()];
            mResult.toArray(rs);
            txtSpeech.setText("" + rs[0]);
            Log.d("===============>", rs[0]);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };

    /**
     * Recognizer mode uses the shared recognizerIntent built in onCreate. Otherwise it records
     * from the microphone to RECORDED_FILE.
     */
    private void Recording() {
        // In recognizer mode both branches create a fresh recognizer, attach RListener and start
        // listening with the same intent; any existing one is destroyed first, including the one
        // made in onCreate without a listener.
        if(prefMan.getLen3()==1) {
            if (mRecognizer != null) {
                mRecognizer.destroy();
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(RListener);
                mRecognizer.startListening(recognizerIntent);
            } else {
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(RListener);
                mRecognizer.startListening(recognizerIntent);
            }
        }else{
            // A recorder left from an earlier run is stopped and released before a new one writes
            // the same output file.
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }

            recorder = new MediaRecorder();
            // The setters follow the order MediaRecorder requires: audio source, output format,
            // encoder, output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(RECORDED_FILE + "speaking.mp3");
            try {
                recorder.prepare();
                recorder.start();
                isRecord = true;
            } catch (Exception ex) {
                Log.e("SampleAudioRecorder", "Exception : ", ex);
                // Nothing records: the unstarted recorder is let go, as stop() on it would throw,
                // and the controls come back, as RecordEnd then skips setEnabled(true).
                recorder.release();
                recorder = null;
                setEnabled(true);
            }
        }
    }

    /**
     * Ends the capture phase. It puts the full Sentence text back in the English view used by this
     * layout and tears down the recognizer or finishes the recording. It then re-enables the
     * controls that onRecordingCliked disabled. In recording mode it also starts the model sound,
     * which leads into playback of the learner's own recording.
     */
    private void RecordEnd() {
        if(bTablet()) {
            txtEnglish.setText(Sentence);
        }else{
            txtEnglish1.setText(Sentence);
        }
        if(prefMan.getLen3()==1) {
            if (mRecognizer != null) {
                mRecognizer.destroy();
                mRecognizer = null;
            }
        }else{
            // There is no recorder to stop when the start failed or when Prev or Next is pressed
            // outside a capture.
            if(recorder == null)
                return;

            recorder.stop();
            recorder.release();
            recorder = null;

            // beginPlayRe calls RecordPlay when it completes, so the learner hears the model sound
            // and then their own recording.
            beginPlayRe(mSound);
        }
        setEnabled(true);
    }

    /**
     * Plays Sound asynchronously; unlike beginPlay it does not set isPlaying, and its completion
     * listener hands over to RecordPlay.
     */
    private void beginPlayRe(String Sound) {

        killMediaPlayer();

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    stopPlay();
                    RecordPlay();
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
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the file written by Recording. When the file is missing it only shows a toast. When
     * playback completes, iAudioplay is incremented, which moves the sequence from 7 to 8 so the
     * next tick is a STOP message.
     */
    private void RecordPlay() {
        killMediaPlayer();
        File files = new File(RECORDED_FILE + "speaking.mp3");
        if (!files.exists()) {
            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        } else {
            txtEnglish.setVisibility(View.VISIBLE);
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE + "speaking.mp3");
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        stopPlay();
                        iAudioplay++;
                    }
                });
                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                // The source is a local file, so it is prepared synchronously on the main thread
                // before start.
                mPlayer.prepare();
                mPlayer.start();
                isPlaying = true;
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
     * Posts one message to mMainHandler about once per second while isPlay is true. A message
     * carries SEND_THREAD_STOP_MESSAGE when iAudioplay is 3 or 8, otherwise SEND_THREAD_INFOMATION.
     */
    class CountThread extends Thread implements Runnable {

        /**
         * The loop condition, true from construction.
         */
        private boolean isPlay = false;

        public CountThread() {
            super();
            isPlay = true;
        }

        public void isThreadState(boolean isPlay) {
            this.isPlay = isPlay;
        }

        public void stopThread() {
            // Flips the flag instead of setting it false: a running loop, whose flag is true, ends
            // after its current sleep. It also clears the activity's mCountThread field, whichever
            // thread it is called on.
            isPlay = !isPlay;
            if (mCountThread != null) {
                mCountThread = null;
            }
        }

        @Override
        public void run() {
            super.run();

            // The first message is posted at once and each later one after a 1000 ms sleep, so a
            // tick arrives about once per second; messages already queued when the flag flips are
            // still delivered.
            while (isPlay) {
                Message msg = mMainHandler.obtainMessage();
                msg.what = SEND_THREAD_INFOMATION;
                // States 3 and 8 end the run; 8 is the value RecordPlay's completion reaches from
                // state 7.
                if(iAudioplay==3){
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }
                if(iAudioplay==8){
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }
                mMainHandler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SendMassgeHandler extends Handler {
        // Advances the play / record sequence once per tick of CountThread
        @Override
        public void handleMessage(Message msg) {
            // State table on the main thread: 0 starts the model sound, 1 stops ticking, 4
            // prompts, 5 starts capture, 6 counts down, 7 checks. Other values only log.
            super.handleMessage(msg);
            Log.v("handleMessage", "null");
            switch (msg.what) {
                case SEND_THREAD_INFOMATION:
                    // State 0 starts the model sound only while nothing is marked playing, and
                    // advances only after starting it, so the tick repeats until an earlier sound
                    // has finished or been released.
                    if(iAudioplay == 0) {
                        if(!isPlaying) {
                            beginPlay(mSound);
                            iAudioplay++;
                        }
                    }else if(iAudioplay == 1){
                        // Ticks queued while the main thread was busy can come after the stop.
                        if (mCountThread != null) mCountThread.stopThread();

                    }else if(iAudioplay == 4){
                        Toast.makeText(getApplicationContext(), "말하세요.", Toast.LENGTH_SHORT).show();
                        iAudioplay++;
                        playAudio(R.raw.talk);
                        break;
                    }else if(iAudioplay == 5){
                        // Capture starts one tick after the prompt sound begins.
                        Recording();
                        iAudioplay++;
                        break;
                    }else if(iAudioplay == 6){
                        // The value is shown before it is decremented. With iRunning 4 the screen
                        // shows 04, 03, 02 and 01; then on the tick where iCount is 0, RecordEnd
                        // runs, 00 is shown and the state moves to 7.
                        if(iCount == 0){
                            RecordEnd();
                            iAudioplay++;
                        }
                        setTxtTime(iCount);
                        iCount--;
                        break;
                    }else if(iAudioplay == 7){
                        // State 7 repeats each tick until something leaves it: in recognizer mode
                        // fnCheck stops the thread on its first run, and in recording mode
                        // RecordPlay's completion moves it to 8.
                        fnCheck();
                    }
                    Log.d("===============>", String.valueOf(iAudioplay));
                    break;
                case SEND_THREAD_STOP_MESSAGE:
                    // Ends the run: stops the thread, resets iCount to the full window for the
                    // next run, shows Play and Record, and destroys any recognizer still
                    // listening.
                    mCountThread.stopThread();
                    iCount = iRunning;
                    btnPlay.setVisibility(View.VISIBLE);
                    btnRecording.setVisibility(View.VISIBLE);

                    if (mRecognizer != null) {
                        mRecognizer.destroy();
                        mRecognizer = null;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features are requested before setContentView, which requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(bTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_sentence1);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // The step is stored before onSelect, which sends prefMan.getCurrentStep() with its
        // request, and it is also read later by onStudySave.
        prefMan.setCurrentStep(6);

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
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request is asynchronous and its callback runs on the main thread after onCreate
        // returns, so the views found below are set before setDishplay uses them.
        onSelect(prefMan.getProgramNo(),prefMan.getLessonNo());

        imgSingle = findViewById(R.id.imgSingle);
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

        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        btn1.setOnClickListener(onBtn1Cliked);
        btn2.setOnClickListener(onBtn2Cliked);
        btn3.setOnClickListener(onBtn3Cliked);


        linearLayout = findViewById(R.id.v1_layout);

        mMainHandler = new SendMassgeHandler();

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // This first recognizer gets no listener; Recording destroys it and builds a new one
        // before listening.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    }

    /**
     * Shows the flipper's second child while the sentence list is fetched and returns to the first
     * when it arrives. Both HTTP and network failures show a toast and close the activity.
     */
    private void onSelect(int ProgramNo,int PageNo) {

        if (mViewSwitcher.getDisplayedChild() == 0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        String mode="";
        // Programs 42, 43 and 44 each select a mode name; any other program sends an empty mode.
        if(prefMan.getProgramNo()==42){
            mode="Vowel";
        }
        if(prefMan.getProgramNo()==43){
            mode="Blend";
        }
        if(prefMan.getProgramNo()==44){
            mode="Consonant";
        }

        Call<SentenceResponse> call = apiService.getSentenceList(mode, ProgramNo, PageNo,"OrderNo",prefMan.getCurrentStep());
        call.enqueue(new Callback<SentenceResponse>() {
            @Override
            public void onResponse(Call<SentenceResponse> call, Response<SentenceResponse> response) {
                // A response that arrives after the activity has started finishing is dropped, so
                // no views are touched.
                if (isFinishing()) return;
                int statusCode = response.code();

                Log.d(TAG,String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // Non-success answers go through onFailure and close the activity in the same
                    // way as network errors.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                if (mViewSwitcher.getDisplayedChild() == 1) {
                    mViewSwitcher.showPrevious();
                }
                // iCurrentSeq is still 0 here, so the index matches the position text.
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
     * Sends the expected text and the recognized text for one position; the reply is only logged
     * and does not change the lesson.
     */
    private void onVoiceSave(String word1, String word2,int OrderNo){

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setVoiceSSave(prefMan.getProgramNo(),prefMan.getLessonNo(), prefMan.getUserNo(),
                OrderNo,word1,word2);

        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if(statusCode==200){
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);

                }else{
                    Log.d(TAG, "##############Number of user ERROR: "+statusCode);
                }
            }

            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });


    }

    /**
     * Sends the final score with the book, program, lesson, user and step numbers; the reply is
     * only logged.
     */
    private void onStudySave(int score){

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(),prefMan.getLessonNo(),
                prefMan.getUserNo(), prefMan.getCurrentStep(), score);

        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if(statusCode==200){
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);

                }else{
                    Log.d(TAG, "##############Number of user ERROR: "+statusCode);
                }
            }

            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });

    }

    /**
     * Shows item arg and restarts the tick sequence from state 0, which plays the model sound
     * once. When arg is past the end, it plays the finish sound and opens the end dialog instead.
     * Callers pass iCurrentSeq, or 0 while iCurrentSeq is 0, so the position text matches arg.
     */
    private void setDishplay(int arg) {
        if(bTablet()) {
        }else{
            // On phones the two showPrevious calls undo the two showNext calls made by
            // onRecordingCliked.
            if (mViewSwitcher.getDisplayedChild() > 0) {
                mViewSwitcher.showPrevious();
                mViewSwitcher.showPrevious();
            }
        }


        // Released here because fnDuration assigns a new player to mPlayer.
        killMediaPlayer();

        if (mVocaList.size() > arg) {

            String Korean =  mVocaList.get(arg).getKorean();
            Sentence = mVocaList.get(arg).getSentence()+"\n\n"+Korean;
            SpeakingS = mVocaList.get(arg).getSpeaking_Sentence()+"\n\n"+Korean;
            Sentence1 = mVocaList.get(arg).getS1()+"\n\n"+Korean;
            Sentence2 = mVocaList.get(arg).getS2()+"\n\n"+Korean;
            Sentence3 =  mVocaList.get(arg).getS3()+"\n\n"+Korean;

            mSound =  mVocaList.get(arg).getSoundNo();
            String PicNo = mVocaList.get(arg).getPicNo();

            if(bTablet()){
                PicNo = PIC_NO_T + PicNo;
            }else{
                PicNo = PIC_NO + PicNo;
            }

            Log.d("URL-------->",PicNo);

            txtEnglish.setText(SpeakingS);
            txtEnglish.setMovementMethod(new ScrollingMovementMethod());

            // Sets iRunning from the new sound before iCount is reset to it below.
            fnDuration(mSound);

            isFirst = true;

            btn1.setImageResource(R.drawable.but1);
            btn2.setImageResource(R.drawable.but2);
            btn3.setImageResource(R.drawable.but3);

            if(bTablet()) {
            }else{
                txtEnglish1.setText(SpeakingS);
            }
            Glide.with(this).load(PicNo).into(imgSingle);
            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            // The old thread is stopped before the new one starts, so only one thread posts ticks.
            if (mCountThread != null) {
                mCountThread.stopThread();
            }

            // Starting at state 0 makes the first tick play mSound; the next tick, in state 1,
            // stops the thread while the sound keeps playing.
            iAudioplay = 0;
            iCount = iRunning;
            setTxtTime(iCount);
            mCountThread = new CountThread();
            mCountThread.start();

            if (iCurrentSeq > 0) {
                btnPrev.setVisibility(View.VISIBLE);
            } else {
                btnPrev.setVisibility(View.INVISIBLE);
            }
            btnPlay.setVisibility(View.VISIBLE);

            txtSpeech.setText("");

            isRecord = false;
        } else {
            // Next on the last item steps past it and lands here.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    /**
     * Prepares a player synchronously on Sound only to read its length, then derives iRunning. The
     * duration is multiplied by 1, 1.5 or 2 according to prefMan.getLen2() (1 for any other
     * value), rounded to whole seconds and raised to at least 4. For example, 3200 ms at 1.5 gives
     * 4.8, which rounds to 5; 2000 ms at 1 gives 2, which is raised to 4.
     */
    private void fnDuration(String Sound) {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.prepare();
            // If setDataSource or prepare throws, iDuration keeps its earlier value, so iRunning
            // comes from the last sound that prepared; the prepared player stays in mPlayer until
            // the next killMediaPlayer.
            iDuration = mPlayer.getDuration();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        double len = 1;
        if (prefMan.getLen2() == 1) {
            len = 1;
        }
        if (prefMan.getLen2() == 2) {
            len = 1.5;
        }
        if (prefMan.getLen2() == 3) {
            len = 2;
        }
        double seconds = (iDuration * len / 1000);
        iRunning = (int) Math.round(seconds);


        if (iRunning < 4) {
            iRunning = 4;
        }
    }

    private void showOptionDialog() {
        Bundle args = new Bundle();
        args.putInt("speaking", 1);

        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);

        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    private void showEndDialog() {
        double iTotal = mVocaList.size();
        // The score is the credited share as a percentage, rounded up: 7 of 9 gives 77.7..., which
        // becomes 78. iTotal is a double, so this is not integer division.
        int score = (int) Math.ceil((iCorrect / iTotal) * 100);

        // The upload is started before the dialog opens and the dialog does not wait for it.
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);

        EndDialogFragment dialogFragment = new EndDialogFragment();
        dialogFragment.setArguments(args);

        dialogFragment.show(getSupportFragmentManager(), "end-dialog");

    }

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A run in progress is ended first, so capture stops and the controls come back before
            // the earlier item replaces the screen.
            if (mCountThread != null) {
                RecordEnd();
                mCountThread.stopThread();
            }
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    /**
     * setDishplay handles the index past the end by showing the end dialog; once there, Next does
     * nothing more.
     */
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            // At iCurrentSeq == size the end dialog is already showing, so further presses are
            // ignored; the press that reaches size starts from size - 1.
            if (iCurrentSeq == mVocaList.size()) return;
            if(!isRecord){

            }
            if (mCountThread != null) {
                RecordEnd();
                mCountThread.stopThread();
            }

            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    /**
     * Restarts the current item from state 0 so the model sound plays again; it does not reset
     * isFirst or the shown text.
     */
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if(iCurrentSeq==0){

            }
            if (mCountThread != null) {
                RecordEnd();
                mCountThread.stopThread();
            }
            iAudioplay = 0;
            iCount = iRunning;
            mCountThread = new CountThread();
            mCountThread.start();
            if(bTablet()){

            }else {
                if (mViewSwitcher.getDisplayedChild() > 0) {
                    mViewSwitcher.showPrevious();
                    mViewSwitcher.showPrevious();
                }
            }
        }
    };

    /**
     * Starts a speaking run. It shows SpeakingS and recomputes iRunning from the sound. It then
     * sets state 4, so the ticks go through prompt, capture, countdown and check. The controls
     * stay disabled until RecordEnd or a failed recorder start enables them.
     */
    private View.OnClickListener onRecordingCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if(bTablet()) {
                txtEnglish.setText(SpeakingS);
            }else{
                txtEnglish1.setText(SpeakingS);
            }
            if(iCurrentSeq==0){
            }

            killMediaPlayer();
            fnDuration(mSound);

            txtSpeech.setText("");
            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            iAudioplay = 4;
            iCount = iRunning;
            setTxtTime(iCount);
            mCountThread = new CountThread();
            mCountThread.start();
            if(bTablet()){

            }else {
                // On phones the flipper moves forward two children for capture; setDishplay and
                // Play move it back two.
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    mViewSwitcher.showNext();
                    mViewSwitcher.showNext();

                }
            }
            // This runs after the thread has started, but its first message is handled only after
            // this click returns, so the controls are already off when state 4 runs.
            setEnabled(false);
        }
    };


    /**
     * Each variant button shows its sentence variant, highlights itself and replays mSound from
     * state 0; all three buttons play the same sound.
     */
    private View.OnClickListener onBtn1Cliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            killMediaPlayer();
            btn1.setImageResource(R.drawable.but1_on);
            btn2.setImageResource(R.drawable.but2);
            btn3.setImageResource(R.drawable.but3);
            iAudioplay = 0;
            iCount = iRunning;
            txtEnglish.setText(Sentence1);
            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            mCountThread = new CountThread();
            mCountThread.start();
        }
    };

    private View.OnClickListener onBtn2Cliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            killMediaPlayer();
            txtEnglish.setText(Sentence2);
            btn1.setImageResource(R.drawable.but1);
            btn2.setImageResource(R.drawable.but2_on);
            btn3.setImageResource(R.drawable.but3);
            iAudioplay = 0;
            iCount = iRunning;

            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            mCountThread = new CountThread();
            mCountThread.start();
        }
    };

    private View.OnClickListener onBtn3Cliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            killMediaPlayer();
            txtEnglish.setText(Sentence3);
            btn1.setImageResource(R.drawable.but1);
            btn2.setImageResource(R.drawable.but2);
            btn3.setImageResource(R.drawable.but3_on);
            iAudioplay = 0;
            iCount = iRunning;

            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            mCountThread = new CountThread();
            mCountThread.start();
        }
    };


    /**
     * Turns the seven lesson controls on or off together; mList and mOption are not affected.
     */
    private void setEnabled(boolean type) {
        btnRecording.setEnabled(type);
        btnPlay.setEnabled(type);
        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
        btn1.setEnabled(type);
        btn2.setEnabled(type);
        btn3.setEnabled(type);
    }

    /**
     * mPlayer holds the current playback player or the player fnDuration used to read the length;
     * isPlaying stops state 0 from starting the sound twice.
     */
    MediaPlayer mPlayer;
    boolean isPlaying = false;
    boolean isRestart = false;

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * Starts Sound asynchronously. isPlaying is set at once rather than on prepare, so later ticks
     * in state 0 already see it; completion clears it through stopPlay.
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
            isPlaying = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fnReplayAudio() {
    }

    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Releases the current player and clears the flags; mPlayer still refers to the released
     * player until the next assignment.
     */
    private void killMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
                isPlaying = false;
                isRestart = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tick thread so it no longer posts to mMainHandler, then frees the player, the
        // recognizer and the recorder.
        super.onDestroy();

        killMediaPlayer();
        if (mCountThread != null) {
            mCountThread.stopThread();
        }
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mCountThread = null;
        }

        if(recorder!=null){
            recorder.release();
            recorder = null;
        }

    }
}
