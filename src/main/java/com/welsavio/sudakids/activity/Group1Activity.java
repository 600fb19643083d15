/*
 * Runs a vocabulary drill screen: it fetches the word list for the stored program and lesson,
 * shows each word with its picture, Korean and English text, and plays its sound. A one-second
 * CountThread posts ticks to a main-thread handler, and the handler advances the shared step
 * counter iAudioplay. Steps 0 to 2 play the word clip and step 3 stops. After the record button,
 * step 4 prompts, 5 starts capture, 6 counts down, 7 checks and 8 stops. Depending on
 * prefMan.getLen3(), capture either uses the speech recognizer and sends the heard text to the
 * server, or records to a file and then plays the word followed by the recording; moving past the
 * last word posts a score and shows the end dialog.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * serverUrl and bTablet() come from BaseActivity; the bTablet() branches throughout choose between
 * tablet handling and phone handling, and the phone path also drives the flipper and the ...1 text
 * views.
 */
public class Group1Activity extends BaseActivity {
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Group1Activity.class.getSimpleName();
    /**
     * Stays null until the list request succeeds; the click listeners return early while it is
     * null.
     */
    private List<Voca> mVocaList;
    private ImageButton mList, mOption, btnNext, btnPrev, btnPlay, btnRecording;
    TextView title;
    private TextView txtEnglish, txtEnglish1, txtKorean, txtKorean1, txtSpeech, txtInfo, txtTime;
    private ImageView img1;
    ProgressBar pBar;
    private String mSound = null;
    /**
     * A picture URL is this prefix, then the word's picture name, then .jpg, built in setDishplay.
     */
    private static final String PIC_NO = serverUrl+"/ABCPicture/";
    private static final String PIC_NO_T = serverUrl+"/ABCPicture/";
    ViewFlipper mViewSwitcher;
    Animation slide_in_left, slide_out_right;
    /**
     * Index of the word on screen; it can reach mVocaList.size(), which makes setDishplay show the
     * end dialog instead of a word.
     */
    private int iCurrentSeq = 0;
    /**
     * Count of words credited in recognizer mode; it is the numerator of the final score.
     */
    private int iCorrect = 0;
    /**
     * Seconds left in the step-6 countdown; decremented once per tick and reset to iRunning.
     */
    private int iCount = 3;
    /**
     * Step of the tick-driven sequence; it is read by both the handler and CountThread and is
     * advanced by the handler and by RecordPlay's completion listener.
     */
    private int iAudioplay = 0;
    /**
     * Recording length in seconds, loaded from prefMan.getLen1() when a recording starts; it stays
     * 0 until the first recording.
     */
    private int iRunning = 0;
    Context context;
    boolean isRecord = false;
    /**
     * Set to true on each word display and cleared after one credit, so a word is credited at most
     * once per display.
     */
    private boolean isFirst = true;
    private HashSet<Integer> mCredited = new HashSet<Integer>();   // words already counted in iCorrect
    /**
     * Both are set up in onCreate or on each restart; the handler receives the thread's ticks.
     */
    private SendMassgeHandler mMainHandler = null;
    private CountThread mCountThread = null;
    private static final int SEND_THREAD_INFOMATION = 0;
    private static final int SEND_THREAD_STOP_MESSAGE = 1;
    PrefManager prefMan;

    //음성인식 객체
    SpeechRecognizer mRecognizer;
    /**
     * Built once in onCreate and reused for every startListening call.
     */
    Intent recognizerIntent;
    //speech Recognizer 외에 오디오 녹음파일 만들기 -소리를 직접 녹음하려면 다음 클래스를 사용
    MediaRecorder recorder;

    //녹음된 파일 저장하기 위한 변수
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";

    //음성인식 결과를 받는 리스너
    private RecognitionListener recognitionListener = new RecognitionListener() {
        /**
         * The user has started to speak.
         */
        @Override
        public void onBeginningOfSpeech() {

        }

        /**
         * The sound level in the audio stream has changed. There is no
         * guarantee that this method will be called.
         *
         * @param rmsdB the new RMS dB value
         */
        @Override
        public void onRmsChanged(float rmsdB) {
            // The progress bar mirrors the input level truncated to an int; for example 6.8 dB
            // shows 6.
            pBar.setProgress((int) rmsdB);
            Log.d(TAG,"^^^^^^^^^^^^^^"+String.valueOf(rmsdB));
        }

        /**
         * More sound has been received. The purpose of this function is to allow
         * giving feedback to the user regarding the captured audio. There is no
         * guarantee that this method will be called.
         *
         * @param buffer a buffer containing a sequence of big-endian 16-bit integers representing a
         *               single channel audio stream. The sample rate is implementation dependent.
         */
        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        /**
         * Called after the user stops speaking.
         */
        @Override
        public void onEndOfSpeech() {

        }

        /**
         * Called when a network or recognition error occurred.
         *
         * @param error code is defined in {@link SpeechRecognizer}
         */
        @Override
        public void onError(int error) {
            //네트워크 또는 인식 오류가 발생했을 때 호출된다. 매개변수로 에러 내용이 전달된다.
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    Toast.makeText(Group1Activity.this, "에러발생 : 다른 녹음기능이 켜져있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_NETWORK:
                    Toast.makeText(Group1Activity.this, "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                    break;
                // No-match and speech timeout stay silent; if no partial result arrived, txtSpeech
                // remains empty and fnCheck then reports it as not recognized.
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    break;
                default:
                    Toast.makeText(Group1Activity.this,"에러발생 에러코드 : "+error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Called when recognition results are ready.
         *
         * @param results the recognition results
         */
        @Override
        public void onResults(Bundle results) {

        }

        /**
         * Called when partial recognition results are available. The callback might be called at any
         * time during recognition.
         */
        @Override
        public void onPartialResults(Bundle partialResults) {
            String key= "";
            key = SpeechRecognizer.RESULTS_RECOGNITION;
            // Only partial results are used, and onResults is empty, so the last partial
            // hypothesis left in txtSpeech is what fnCheck reads.
            ArrayList<String> mResult = partialResults.getStringArrayList(key);
            String[] rs = new String[mResult.size()];
            mResult.toArray(rs);
            // Index 0 is the recognizer's top hypothesis.
            txtSpeech.setText(rs[0]+"");
            Log.d("===============>", rs[0]);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {

        }

        /**
         * Reserved for adding future events.
         *
         * @param eventType the type of the occurred event
         * @param params    a Bundle containing the passed parameters
         */
        @Override
        public void onEvent(int eventType, Bundle params) {

        }

    };


    boolean isPlaying = false;
    boolean isRestart = false;
    MediaPlayer mPlayer;

    /**
     * Stops at the first word; setDishplay hides this button again at index 0.
     */
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    /**
     * Formats the countdown; for example 5 gives 05:00.
     */
    private void setTxtTime(int time) {
        String mTime = "0"+time+":00";
        txtTime.setText(mTime);
    }

    /**
     * Called on every step-7 tick, but it acts only in recognizer mode (getLen3() == 1). Stopping
     * the thread there ends the ticks, so the save and the credit happen once per recording.
     */
    private void fnCheck() {
        String eng1 =txtEnglish.getText().toString();
        String eng2 = txtSpeech.getText().toString();
        if(prefMan.getLen3() == 1) {
            if (mCountThread != null) {
                mCountThread.stopThread();
                mCountThread = null;
            }


            // Sends the shown word and the heard text to the server, even when nothing was heard.
            onVoiceSave(eng1, eng2);
            if (eng2.equals("")) {
                txtSpeech.setText("Not recognized. Try again.");
            } else {
                isRecord = true;
                // Credit needs only non-empty recognized text. add() both tests and records the
                // index, so a word revisited later through prev or next is not counted twice.
                if (isFirst == true && mCredited.add(iCurrentSeq)) {
                    iCorrect++;
                    isFirst = false;
                }
                if (eng1.toLowerCase().equals(eng2.toLowerCase())) {

                }
            }
        }
    }


    /**
     * Step 5: hides the English text and starts capture in the mode chosen by getLen3().
     */
    private void Recording() {
        if (!bTablet()) {
            txtEnglish1.setVisibility(View.INVISIBLE);
        } else {
            txtEnglish.setVisibility(View.INVISIBLE);
        }

        if (prefMan.getLen3() == 1) {
            // Any existing recognizer is destroyed and replaced, so each recording gets a fresh
            // instance with the listener attached.
            if (mRecognizer != null) {
                mRecognizer.destroy();
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(recognitionListener);
                mRecognizer.startListening(recognizerIntent);
            } else {
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(recognitionListener);
                mRecognizer.startListening(recognizerIntent);
            }
        } else {
            //녹음입니다
            if (recorder != null) {
                // A recorder left over from an earlier run is stopped and released before a new
                // one takes the microphone.
                recorder.stop();
                recorder.release();
                recorder = null;
            }

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MPEG-4 container with AAC audio, written to RECORDED_FILE plus speaking.mp3, so each
            // recording overwrites the last.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(RECORDED_FILE + "speaking.mp3");

            try {
                recorder.prepare();
                recorder.start();
                isRecord = true;
            } catch (Exception ex) {
                Log.e("SampleAudioRecorder", "Exception : ", ex);
                // On failure recorder is left null, which RecordEnd checks so it can skip stop()
                // and playback.
                recorder.release();
                recorder = null;
            }
        }
    }
    /**
     * End of step 6: restores the English text, ends capture and re-enables the buttons disabled
     * by onRecordingCliked.
     */
    private void RecordEnd() {
        if (!bTablet()) {
            txtEnglish1.setVisibility(View.VISIBLE);
        } else {
            txtEnglish.setVisibility(View.VISIBLE);
        }

        if(prefMan.getLen3() == 1){
            if(mRecognizer != null) {
                // Destroying the recognizer ends listening; the text already shown in txtSpeech is
                // what fnCheck reads on the next tick.
                mRecognizer.destroy();
                mRecognizer = null;
            }
        } else {
            if (recorder == null) {
                setEnabled(true);   // the recording did not start
                return;
            }
            recorder.stop();
            recorder.release();
            recorder = null;
            // Plays the model word, then from its completion listener the learner's recording
            // (beginPlayRe, then RecordPlay).
            beginPlayRe(mSound);
        }
        setEnabled(true);
    }

    /**
     * There is no upper bound here: moving past the last word makes setDishplay show the end
     * dialog.
     */
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if (isRecord == false) {

            }
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {


        }
    };

    /**
     * Restarts the sequence at step 0 so the clip is heard again, and resets iCount to iRunning.
     */
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if (iCurrentSeq == 0) {
            }

            if (mCountThread != null) {
                mCountThread.stopThread();
            }

            iAudioplay = 0; //0:beginPlay(mSound); call

            iCount = iRunning;
            mCountThread = new CountThread();
            mCountThread.start();

            // On phone, moves the flipper back two children from the recording view shown by
            // onRecordingCliked.
            if (mViewSwitcher.getDisplayedChild() > 0) {
                if (!bTablet()) {
                    mViewSwitcher.showPrevious();
                    mViewSwitcher.showPrevious();
                }
            }

        }
    };

    /**
     * Starts the recording sequence at step 4. The countdown length comes from getLen1() and is
     * kept in iRunning for later resets.
     */
    private View.OnClickListener onRecordingCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            if (iCurrentSeq == 0) {

            }
            txtSpeech.setText("");
            if (mCountThread != null) {
                mCountThread.stopThread();
            }

            iRunning = prefMan.getLen1();
            iAudioplay = 4; //4: "말하세요" 안내 후 녹음 시작
            iCount = iRunning; //녹음 카운트다운 초기값
            setTxtTime(iCount);
            mCountThread = new CountThread();
            mCountThread.start();

            // On phone, moves the flipper forward two children from the first child.
            if (!bTablet()) {
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    mViewSwitcher.showNext();
                    mViewSwitcher.showNext();
                }
            }
            //버튼 사용 정지
            //아래의 버튼들을 비활성화 함
            setEnabled(false);

        }
    };


    /**
     * The window flags, orientation and PrefManager are set before onSelect, because onSelect
     * reads the program and lesson from prefMan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);
        // This step number is later sent with the score in onStudySave.
        prefMan.setCurrentStep(1);
        setContentView(R.layout.activity_voca11);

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

        // Called before the word views are bound. Retrofit queues its callback on the main thread,
        // so it cannot run until onCreate returns, and by then every view field is set.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());
        img1 = findViewById(R.id.img1);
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

        mMainHandler = new SendMassgeHandler();

        // English recognition with partial results, which feed txtSpeech live while the learner
        // speaks.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.getPackageName());
        //인식 언어: 영어(en-US)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"en-US");
        //음성 텍스트 출력을 동적으로.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);

        // Created up front; Recording replaces it, and RecordEnd and the stop message destroy it
        // and set it to null.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);


    }

    /**
     * Shows the flipper's second child while the list loads, then returns to the first child and
     * displays word 0 on success; any failure shows a toast and closes the activity.
     */
    private void onSelect(int ProgramNo, int PageNo) {
        if (mViewSwitcher.getDisplayedChild() == 0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<VocasResponse> call = apiService.getVocasList("Group", ProgramNo, PageNo, "OrderNo");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Skips the update when the activity is already closing.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // Non-2xx responses take the same toast-and-finish path as network errors.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                if(mViewSwitcher.getDisplayedChild() == 1) {
                    mViewSwitcher.showPrevious();
                }
                // An empty list goes straight to the end dialog, because setDishplay(0) finds no
                // word at index 0.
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
     * Fire-and-forget: the result is only logged, and nothing on screen depends on it.
     */
    private void onVoiceSave(String word1, String word2) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setVoiceSave(prefMan.getProgramNo(), prefMan.getLessonNo(),prefMan.getUserNo(),word1,word2);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);
                } else {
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
     * Posts the final score with book, program, lesson, user and the step set in onCreate; the
     * outcome is only logged.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(),prefMan.getUserNo(),prefMan.getCurrentStep(), score);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);
                } else {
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
     * Shows word arg and restarts auto-play from step 0. When arg is past the end, it plays the
     * finish song and shows the score instead.
     */
    private void setDishplay(int arg) {
        if (!bTablet()) {
            if (mViewSwitcher.getDisplayedChild() > 0) {
                mViewSwitcher.showPrevious();
                mViewSwitcher.showPrevious();
            }
        }

        // arg equal to the size, for example 10 for a 10-word list, selects the end branch.
        if (mVocaList.size() > arg) {
            String Word = mVocaList.get(arg).getWord();
            String Korean = mVocaList.get(arg).getKorean();
            mSound = mVocaList.get(arg).getSound();
            String PicNo1 = PIC_NO+mVocaList.get(arg).getPicWord()+".jpg";
            Glide.with(this).load(PicNo1).into(img1);
            // Reopens credit for this display; fnCheck clears it after one credit.
            isFirst = true;
            txtKorean.setText(Korean);
            txtEnglish.setText(Word);
            if (!bTablet()) {
                txtKorean1.setText(Korean);
                txtEnglish1.setText(Word);
            }
            // The counter is 1-based from iCurrentSeq; for example index 0 of 12 words shows 1 of
            // 12.
            txtInfo.setText((iCurrentSeq+1)+" of "+mVocaList.size());

            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            iAudioplay = 0; //0:beginPlay(mSound); call

            // iRunning is 0 before any recording, which only matters once step 6 is reached.
            iCount = iRunning;
            mCountThread = new CountThread();
            mCountThread.start();

            if (iCurrentSeq > 0) {
                btnPrev.setVisibility(View.VISIBLE);
            } else {
                btnPrev.setVisibility(View.INVISIBLE);
            }

            btnPlay.setVisibility(View.VISIBLE);
            txtSpeech.setText("");
            // Cleared for each word; Recording and fnCheck set it again.
            isRecord = false;
        } else {
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    private void showOptionDialog() {
        Bundle args = new Bundle();
        // The dialog receives the value 1 under the key speaking in its arguments.
        args.putInt("speaking", 1);
        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    private void showEndDialog() {
        double iTotal = mVocaList.size();
        // iTotal is a double, so the division keeps fractions: 7 correct of 9 gives 77.7, rounded
        // up to 78. With an empty list, 0 / 0.0 is NaN, Math.ceil keeps NaN, and the int cast
        // turns it into 0.
        int score = (int) Math.ceil(((iCorrect / iTotal) * 100));
        onStudySave(score);
        Bundle args = new Bundle();
        args.putInt("score", score);
        GroupDialogFragment dialogFragment = new GroupDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    /**
     * Locks or unlocks the four navigation and action buttons together; they are disabled during
     * recording.
     */
    private void setEnabled(boolean type) {
        btnRecording.setEnabled(type);
        btnPlay.setEnabled(type);
        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
    }

    /**
     * Prepares the clip asynchronously and starts it when ready. isPlaying is set right after
     * prepareAsync so the handler does not start another clip during preparation, and the
     * completion listener clears it.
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

    private void fnReplayAudio()
    {

    }
    /**
     * Works like beginPlay, but leaves isPlaying untouched and chains to RecordPlay when the word
     * clip finishes.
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
     * Plays speaking.mp3 after a blocking prepare. Its completion moves iAudioplay from 7 to 8,
     * which CountThread turns into the stop message.
     */
    private void RecordPlay() {
        killMediaPlayer();
        File files = new File(RECORDED_FILE + "speaking.mp3");
        if (!files.exists()) {
            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        } else {
            // Shows txtEnglish on both device types while the recording plays.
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
     * Clearing isPlaying lets the next tick start the following clip.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Releases the current player and clears the playing flags; mPlayer keeps pointing at the
     * released instance until a new player is assigned.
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

    /**
     * Stops the tick thread and frees the player, recognizer and recorder, so no playback, ticking
     * or microphone capture continues after the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();

        if (mCountThread != null) {
            mCountThread.stopThread();
            mCountThread = null;
        }

        if(mRecognizer != null) {
            mRecognizer.destroy();
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread, where the
     * views and media objects are used.
     */
    class SendMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("handleMessage", "null");

            switch (msg.what) {
                case SEND_THREAD_INFOMATION:
                    // The word clip is started only when nothing is playing, so the next tick
                    // after a clip ends starts the next one and the clip is heard three times
                    // (0→1→2→3). A clip that fails to load leaves isPlaying false, so the step
                    // still counts.
                    if (iAudioplay < 3) {
                        if (isPlaying == false) {
                            beginPlay(mSound);
                            iAudioplay++;
                        }
                    } else if (iAudioplay == 4) {
                        // Step 4 shows the prompt and plays the talk sound; the next tick moves to
                        // step 5 and starts capture.
                        Toast.makeText(getApplicationContext(), "말하세요.", Toast.LENGTH_LONG).show();
                        iAudioplay++;
                        playAudio(R.raw.talk);
                        break;
                    } else if (iAudioplay == 5) {
                        Recording();
                        iAudioplay++;
                        break;
                    } else if (iAudioplay == 6) {
                        // With iCount 5 the display shows 5, 4, 3, 2, 1, 0 over six ticks; at 0
                        // capture ends, step 7 begins and iCount is left at -1.
                        if (iCount == 0) {
                            RecordEnd();
                            iAudioplay++;

                        }
                        setTxtTime(iCount);
                        iCount--;
                        break;
                    } else if(iAudioplay == 7){
                        // Step 7 calls fnCheck on every tick until the thread stops.
                        fnCheck();
                    }
                    Log.d("===============>", String.valueOf(iAudioplay));
                    break;

                case SEND_THREAD_STOP_MESSAGE:
                    // Ends ticking, resets the countdown and shows both buttons; the recognizer is
                    // released here and recreated by the next recording.
                    mCountThread.stopThread();
                    if (mCountThread != null) {
                        mCountThread = null;
                    }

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

    /**
     * Background ticker: while isPlay holds it sends one message per second, and it sends the stop
     * message instead whenever it reads iAudioplay as 3 or 8.
     */
    class CountThread extends Thread implements Runnable {
        private boolean isPlay = false;

        public CountThread() {
            isPlay = true;
        }

        public void isThreadState(boolean isPlay) {
            this.isPlay = isPlay;
        }

        public void stopThread() {
            // Flips the flag rather than setting it to false, and clears the activity's
            // mCountThread reference.
            isPlay = !isPlay;
            if (mCountThread != null) {
                mCountThread = null;
            }
        }

        @Override
        public void run() {
            super.run();

            while (isPlay) {
                // obtainMessage reuses a pooled Message bound to the main-thread handler.
                Message msg = mMainHandler.obtainMessage();
                msg.what = SEND_THREAD_INFOMATION;

                if (iAudioplay == 3) {
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }
                if (iAudioplay == 8) {
                    msg.what = SEND_THREAD_STOP_MESSAGE;
                }
                mMainHandler.sendMessage(msg);

                try {
                    // This one-second period sets the pace of every step and of the countdown.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
