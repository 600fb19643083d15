/*
 * Runs a vocabulary speaking drill: it fetches a word list for the current program and lesson,
 * then shows each word with its picture (and, for program 42, a video) and plays the word's sound
 * three times. It can then record the learner for a set number of seconds and credit the word. A
 * background CountThread posts a message to SendMassgeHandler once a second, and the handler
 * advances the iAudioplay state, so all playback, recording and checking happen on the main thread
 * in one-second steps. PrefManager.getLen3() decides whether speech is captured with
 * SpeechRecognizer, whose partial results fill txtSpeech, or with MediaRecorder into a file that
 * is played back after the model sound. Each word shown by setDishplay restarts the cycle, and
 * moving past the last word computes a score from the credited words, saves it and opens the end
 * dialog.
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
import com.welsavio.sudakids.dialogs.EndDialogFragment;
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
 * serverUrl and bTablet() are not declared here and are inherited from BaseActivity.
 */
public class Voca1Activity extends BaseActivity {
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Voca1Activity.class.getSimpleName();
    private static final String API_KEY = "11111";
    /**
     * Pictures are addressed as this prefix plus the word's PicWord plus .jpg in setDishplay.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture/";
    /**
     * Videos are addressed as this prefix plus the word's movie file name plus .mp4.
     */
    private final String VIDEO_URL = serverUrl + "/App_Movie/Phonics_video/";
    /**
     * The recorder writes, and RecordPlay reads, the single file speaking.mp3 in this directory,
     * so each recording replaces the one before.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";
    private ImageButton mClose;
    private ImageButton mList, mOption;
    private TextView txtEnglish, txtEnglish1;
    private TextView txtKorean, txtKorean1;
    TextView title, title2;
    private ImageView img1, img2;
    ViewFlipper mViewSwitcher;
    Animation slide_in_left, slide_out_right;
    private TextView txtInfo, txtTime, txtSpeech;
    ProgressBar pBar;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnPlay;
    /**
     * Data source of the current word's sound, passed to MediaPlayer.setDataSource by beginPlay
     * and beginPlayRe.
     */
    private String mSound = null;
    private ImageButton btnRecording;
    /**
     * Index of the word on screen. Next can push it up to mVocaList.size(), which setDishplay
     * treats as the end of the lesson.
     */
    private int iCurrentSeq = 0;
    /**
     * Number of words credited by fnCheck, used as the numerator of the score in showEndDialog.
     */
    private int iCorrect = 0;
    /**
     * Seconds left in the recording countdown, shown by setTxtTime and decremented once per tick
     * in state 6.
     */
    private int iCount = 3;
    /**
     * Step of the per-word cycle driven by the handler; values 3 and 8 make CountThread send the
     * stop message.
     */
    private int iAudioplay = 0;
    /**
     * Recording length from PrefManager.getLen1(), read on each Speaking click. It stays 0 until
     * the first click, so setDishplay and Play copy 0 into iCount before then.
     */
    private int iRunning = 0;
    private List<Voca> mVocaList;
    // positions of the words already credited, so going back with Prev credits none twice
    private HashSet<Integer> mCredited = new HashSet<Integer>();
    /**
     * Set when a MediaRecorder capture starts or when fnCheck gets past its empty-text check, and
     * cleared for each new word.
     */
    boolean isRecord = false;
    /**
     * True once per display of a word; fnCheck clears it when it gives credit.
     */
    private boolean isFirst = true;
    MediaPlayer mPlayer;
    MediaRecorder recorder;//녹음
    SpeechRecognizer mRecognizer;//녹음
    private SendMassgeHandler mMainHandler = null;
    private CountThread mCountThread = null;
    private VideoView videoView;
    int pos;
    Context context;
    PrefManager prefMan;
    /**
     * Built once in onCreate and reused by every startListening call.
     */
    Intent recognizerIntent;
    /**
     * Message codes: the information code advances the state machine, the stop code ends the
     * current cycle.
     */
    private static final int SEND_THREAD_INFOMATION = 0;
    private static final int SEND_THREAD_STOP_MESSAGE = 1;



    /**
     * Only level changes, errors and partial results act; the other callbacks are empty.
     */
    private RecognitionListener RListener = new RecognitionListener() {

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {

            // rmsdB is truncated to int, so 4.7 shows as 4; ProgressBar clamps values outside its
            // range.
            pBar.setProgress((int) rmsdB);
            Log.d(TAG, "^^^^^^^^^^^^^^" + String.valueOf(rmsdB));
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {


            // No-match and speech timeout pass silently, leaving txtSpeech as the last partial
            // result left it, or empty, which fnCheck then reports as not recognized.
            switch (error) {

                case SpeechRecognizer.ERROR_AUDIO:

                    Toast.makeText(Voca1Activity.this, "에러발생 : 다른 녹음기능이 켜져있는지 확인하세요.",
                            Toast.LENGTH_SHORT).show();
                    break;

                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    Toast.makeText(Voca1Activity.this, "에러발생 : 인터넷이 연결되어있는지 확인하세요.",
                            Toast.LENGTH_SHORT).show();
                    break;

                case SpeechRecognizer.ERROR_NO_MATCH:
                    break;

                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    break;

                default:
                    Toast.makeText(Voca1Activity.this, "에러발생 에러코드 : " + error,
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        // Final results are not read, so txtSpeech holds only what onPartialResults last wrote.
        @Override
        public void onResults(Bundle results) {


        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            String key = "";

            key = SpeechRecognizer.RESULTS_RECOGNITION;
            // The first entry is the recognizer's best guess; it goes into txtSpeech, where
            // fnCheck later reads it as the spoken text.
            ArrayList<String> mResult = partialResults.getStringArrayList(key);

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
     * Sets up the screen, starts loading the word list and prepares the recognizer intent; the
     * per-word cycle starts only once the list arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Later code also branches on bTablet(): only phones flip the ViewFlipper to the recording
        // view and fill txtEnglish1 and txtKorean1.
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);
        // Step 1 is what onStudySave later sends as the current step.
        prefMan.setCurrentStep(1);

        // Only program 42 loads the layout with the VideoView; for any other program videoView
        // stays null.
        if (prefMan.getProgramNo() == 42) {//fonics
            setContentView(R.layout.activity_voca1);
        } else {
            setContentView(R.layout.activity_voca11);
        }

        title = findViewById(R.id.title);
        title2 = findViewById(R.id.title2);
        title.setText(TitleName);
        if (prefMan.getProgramNo() == 42) {
            title2.setText("발음을 3번 듣고 동영상을 보고 Speaking을 클릭하여 말하기 연습을 하세요.");
        } else {
            title2.setText("단어의 발음을 3번 듣고 Speaking을 클릭하여 말하기 연습을 하세요.");
        }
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

        // view flipper
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request is asynchronous and its callback runs on the main thread after onCreate
        // returns, so the views found below are assigned before setDishplay uses them.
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

        mMainHandler = new SendMassgeHandler();

        //  1. 녹음의 시작을 선언한다.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        //2. 녹음의 결과를 반환해 줄 패키지명을 선언한다.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

        //3. 인식기의 언어를 세팅한다. 디바이스에서 지원되는 언어에 대한 코드값이 있는지 확인하는게 좋다.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        // Partial results are requested because onPartialResults is the only callback that writes
        // recognized text.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // Recording() destroys this recognizer and makes a fresh one before each listening
        // attempt.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);//음성 생성

        if (prefMan.getProgramNo() == 42) {//fonics
            videoView = findViewById(R.id.videoView);
        }
    }

    /**
     * Called only from the delayed task in setDishplay, which runs only for program 42, when
     * videoView is set.
     */
    private void pauseVideo() {
        videoView.pause();
    }

    private void stopVideo() {
        // the video view only exists for the phonics program
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    private void playVideo() {
        videoView.start();
    }

    /**
     * Moves the flipper to child 1 while the list loads and back to child 0 when it arrives, then
     * shows the first word.
     */
    private void onSelect(int ProgramNo, int PageNo) {

        if (mViewSwitcher.getDisplayedChild() == 0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);
        String mode = "";

        // Programs 42, 43 and 44 send the modes Vowel, Blend and Consonant; any other program
        // sends an empty mode.
        if (prefMan.getProgramNo() == 42) mode = "Vowel";//fonics
        if (prefMan.getProgramNo() == 43) mode = "Blend";
        if (prefMan.getProgramNo() == 44) mode = "Consonant";

        Call<VocasResponse> call = apiService.getVocasList(mode, ProgramNo, PageNo, "OrderNo"
        );

        call.enqueue(new Callback<VocasResponse>() {
                         @Override
                         public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                             // A response that arrives after the activity began finishing is
                             // dropped, so no views of a closing screen are touched.
                             if (isFinishing()) return;
                             int statusCode = response.code();

                             Log.d(TAG, String.valueOf(statusCode));
                             if (!response.isSuccessful()) {
                                 // A non-2xx response takes the failure path, which shows a toast
                                 // and closes the activity.
                                 onFailure(call, new HttpException(response));
                                 return;
                             }

                             // mVocaList is null until this point, and the click listeners return
                             // early while it is null.
                             mVocaList = response.body().getResults();

                             if (mViewSwitcher.getDisplayedChild() == 1) {
                                 mViewSwitcher.showPrevious();
                             }
                             setDishplay(0);
                         }

                         @Override
                         public void onFailure(Call<VocasResponse> call, Throwable t) {

                             Log.e(TAG, t.toString());
                             Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                             finish();

                         }
                     }
        );
    }

    /**
     * Sends the expected word and the recognized text with the program, lesson and user numbers.
     * The result is only logged, so a failed save does not affect scoring.
     */
    private void onVoiceSave(String word1, String word2) {

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setVoiceSave(
                prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), word1, word2
        );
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
                     }
        );
    }

    /**
     * Saves the final score with the book, program, lesson and user numbers and the current step;
     * as in onVoiceSave, failures are only logged.
     */
    private void onStudySave(int score) {

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(
                prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score
        );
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
                     }
        );
    }

    /**
     * Shows the word at arg and restarts the three-plays cycle, or, once arg reaches the list
     * size, plays the finish sound and opens the end dialog. Callers always pass iCurrentSeq,
     * which the counter text also uses.
     */
    private void setDishplay(int arg) {

        // On phones, two showPrevious calls undo the two showNext calls made by the Speaking
        // click.
        if (!bTablet()) {
            if (mViewSwitcher.getDisplayedChild() > 0) {
                mViewSwitcher.showPrevious();
                mViewSwitcher.showPrevious();
            }
        }

        if ((mVocaList.size()) > arg) {
            final String Word = mVocaList.get(arg).getWord();
            final String Korean = mVocaList.get(arg).getKorean();
            mSound = mVocaList.get(arg).getSound();
            final String PicWord = mVocaList.get(arg).getPicWord();
            // For example, a PicWord of apple loads PIC_NO + apple.jpg.
            String PIC_NO1 = PIC_NO + PicWord + ".jpg";
            Glide.with(this).load(PIC_NO1).into(img1);

            if (prefMan.getProgramNo() == 42) {//fonics
                final String moviefle = mVocaList.get(arg).getMovie_File();
                String VIDEO_URL1 = VIDEO_URL + moviefle + ".mp4";

                MediaController mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
                Uri uri = Uri.parse(VIDEO_URL1);
                videoView.setVideoURI(uri);

                // Starting and then pausing 100 ms later leaves the video loaded but paused; the
                // attached MediaController lets the learner play it.
                videoView.start();
                videoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pauseVideo();
                    }
                }, 100);

            }


            // Re-arms credit for this display; mCredited still stops a position from counting
            // twice.
            isFirst = true;
            txtKorean.setText(Korean);
            txtEnglish.setText(Word);
            if (!bTablet()) {
                txtKorean1.setText(Korean);
                txtEnglish1.setText(Word);
            }

            // The third of ten words shows 3 of 10.
            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            // State 0 makes the handler play the word three times; iCount is reset to the last
            // recording length.
            iAudioplay = 0;
            iCount = iRunning;
            mCountThread = new CountThread();
            mCountThread.start();

            // Prev is hidden only on the first word, matching onPrevCliked's lower bound.
            if (iCurrentSeq > 0) {
                btnPrev.setVisibility(View.VISIBLE);
            } else {
                btnPrev.setVisibility(View.INVISIBLE);
            }

            btnPlay.setVisibility(View.VISIBLE);

            txtSpeech.setText("");
            isRecord = false;

        } else {

            // Reached when Next moves past the last word.
            playAudio(R.raw.finishsong);
            showEndDialog();

        }
    }

    /**
     * Steps back one word and does nothing at the first word.
     */
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        public void onClick(View v) {

            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }

        }
    };

    /**
     * Advances whether or not the word was recorded; past the last word, setDishplay ends the
     * lesson.
     */
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if (mVocaList == null) return;
            if (!isRecord) {

            }
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    /**
     * Restarts the cycle at state 0 so the word plays three more times, and on phones returns from
     * the recording view.
     */
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if (mVocaList == null) return;

            if (iCurrentSeq == 0) {
            }
            if (mCountThread != null) {
                mCountThread.stopThread();
            }

            iAudioplay = 0;
            iCount = iRunning;
            mCountThread = new CountThread();
            mCountThread.start();

            if (mViewSwitcher.getDisplayedChild() > 0 && !bTablet()) {
                mViewSwitcher.showPrevious();
                mViewSwitcher.showPrevious();
            }
        }
    };

    /**
     * Starts the speaking part at state 4: over the next ticks the handler prompts, starts
     * capture, then counts down iCount seconds. The four navigation buttons stay disabled until
     * RecordEnd enables them again.
     */
    private View.OnClickListener onRecordingCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if (mVocaList == null) return;

            // stopVideo checks for null, so programs without a video pass straight through.
            stopVideo();

            txtSpeech.setText("");

            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            // The length is reread on every click, so a changed preference applies from the next
            // click.
            iRunning = prefMan.getLen1();
            iAudioplay = 4;
            iCount = iRunning;
            setTxtTime(iCount);
            mCountThread = new CountThread();
            mCountThread.start();

            // On phones the recording view is two children ahead of child 0; setDishplay and Play
            // step back by two.
            if (!bTablet()) {
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    mViewSwitcher.showNext();
                    mViewSwitcher.showNext();
                }
            }

            setEnabled(false);

        }
    };

    /**
     * Covers Speaking, Play, Prev and Next together.
     */
    private void setEnabled(boolean type) {
        btnRecording.setEnabled(type);
        btnPlay.setEnabled(type);
        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
    }

    /**
     * The sound is prepared off the main thread and starts once it is ready. isPlaying stays true
     * from here until the completion callback.
     */
    private void beginPlay(String Sound) {

        killMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            // Completion clears isPlaying, which lets the handler's next tick start the next of
            // the three plays.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
            // If setDataSource throws, isPlaying stays false, yet the handler still counts the
            // attempt as one of the three plays.
            isPlaying = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the word once more after a MediaRecorder capture, then plays the recording when it
     * completes. Unlike beginPlay it does not set isPlaying, which state 7 does not read.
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
     * Plays the learner's recording from the local file, prepared synchronously. Its completion
     * raises iAudioplay from 7 to 8, so CountThread sends the stop message on its next tick.
     */
    private void RecordPlay() {

        killMediaPlayer();
        File files = new File(RECORDED_FILE + "speaking" + ".mp3");
        if (!files.exists()) {

            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        } else {

            txtEnglish.setVisibility(View.VISIBLE);

            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE + "speaking" + ".mp3");
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mPlayer) {
                        stopPlay();
                        iAudioplay = iAudioplay + 1;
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
     * Starts capture for state 5: getLen3() == 1 selects SpeechRecognizer, and any other value
     * records the microphone to speaking.mp3 with MediaRecorder.
     */
    private void Recording() {

        // The English word is hidden while capturing; RecordEnd shows it again.
        if (!bTablet()) {
            txtEnglish1.setVisibility(View.INVISIBLE);
        } else {
            txtEnglish.setVisibility(View.INVISIBLE);
        }

        if (prefMan.getLen3() == 1) {//google

            // A new recognizer is made for each attempt, because RecordEnd and the stop message
            // destroy the previous one.
            if (mRecognizer != null) {
                mRecognizer.destroy();
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);//음성 생성
                mRecognizer.setRecognitionListener(RListener);
                mRecognizer.startListening(recognizerIntent);
            } else {
                mRecognizer.setRecognitionListener(RListener);
                mRecognizer.startListening(recognizerIntent);
            }


        } else {

            // A recorder left from an earlier attempt is stopped and released before a new one
            // takes the same file.
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(RECORDED_FILE + "speaking" + ".mp3");
            try {
                recorder.prepare();
                recorder.start();
                isRecord = true;

            } catch (Exception ex) {
                // After a failure recorder is null, so RecordEnd only re-enables the buttons and
                // no playback follows.
                Log.e("SampleAudioRecorder", "Exception : ", ex);
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Runs when the countdown reaches 0. With MediaRecorder it then plays the model sound followed
     * by the recording; with the recognizer, fnCheck reads the recognized text on the next tick.
     */
    private void RecordEnd() {

        if (!bTablet()) {
            txtEnglish1.setVisibility(View.VISIBLE);
        } else {
            txtEnglish.setVisibility(View.VISIBLE);
        }

        // Destroying the recognizer ends listening; text already written to txtSpeech stays.
        if (prefMan.getLen3() == 1) {//google
            if (mRecognizer != null) {
                mRecognizer.destroy();
            }
        } else {

            if (recorder == null) {
                setEnabled(true);
                return;
            }

            recorder.stop();
            recorder.release();

            recorder = null;

            beginPlayRe(mSound);
        }
        setEnabled(true);
    }

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {


        }
    };

    /**
     * Set by beginPlay and RecordPlay and cleared on completion or by killMediaPlayer; only the
     * handler's play states read it.
     */
    boolean isPlaying = false;

    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Also clears both flags, so after a release the handler treats nothing as playing.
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
     * Releases everything that can outlive the screen: the player, the ticking thread, the
     * recognizer and any active recorder.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        killMediaPlayer();

        if (mCountThread != null) {
            mCountThread.stopThread();
            mCountThread = null;
        }

        if (mRecognizer != null) {
            mRecognizer.destroy();
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

    }

    boolean isRestart = false;

    /**
     * Created in onCreate on the main thread, and the no-argument Handler constructor binds to
     * that thread's Looper, so each tick from CountThread runs here on the main thread.
     */
    class SendMassgeHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.v("handleMessage", "null");

            switch (msg.what) {
                case SEND_THREAD_INFOMATION:
                    // 0-2: play the word, 4: prompt, 5: record, 6: count down, 7: check the result
                    if (iAudioplay < 3) {

                        // A tick that finds a play still running does nothing, so a long sound
                        // delays the next play by whole seconds.
                        if (!isPlaying) {
                            beginPlay(mSound);
                            // After the third play iAudioplay is 3, and CountThread's next tick
                            // sends the stop message instead; the third play is not cut off.
                            iAudioplay = iAudioplay + 1;
                        }
                    } else if (iAudioplay == 4) {

                        Toast.makeText(getApplicationContext(), "말하세요.", Toast.LENGTH_LONG).show();
                        iAudioplay = iAudioplay + 1;

                        playAudio(R.raw.talk);
                        break;

                    } else if (iAudioplay == 5) {

                        Recording();

                        iAudioplay = iAudioplay + 1;
                        break;
                    } else if (iAudioplay == 6) {

                        // With a length of 3, the ticks show 3, 2 and 1, and then at 0 RecordEnd
                        // runs and 0 is shown, so capture spans four ticks after the one that
                        // started it.
                        if (iCount == 0) {
                            RecordEnd();

                            iAudioplay = iAudioplay + 1;
                        }
                        setTxtTime(iCount);
                        iCount = iCount - 1;
                        break;

                    } else if (iAudioplay == 7) {

                        // Repeats on every tick in state 7. With the recognizer, fnCheck stops the
                        // thread on its first call; with MediaRecorder, the cycle ends when the
                        // recording's playback raises the state to 8.
                        fnCheck();
                    }
                    Log.d("===============>", String.valueOf(iAudioplay));
                    break;
                // Ends the cycle: shows Play and Speaking again, restores iCount and destroys the
                // recognizer.
                case SEND_THREAD_STOP_MESSAGE:
                    mCountThread.stopThread();
                    if (mCountThread != null) {
                        mCountThread = null;
                    }

                    iCount = iRunning;
                    btnPlay.setVisibility(View.VISIBLE);
                    btnRecording.setVisibility(View.VISIBLE);

                    if (mRecognizer != null) {
                        mRecognizer.destroy();
                    }
                    break;

            }
        }
    }

    /**
     * Ticks once a second, sending the stop message while iAudioplay is 3 or 8 and the information
     * message otherwise.
     */
    class CountThread extends Thread implements Runnable {
        private boolean isPlay = false;

        public CountThread() {
            this.isPlay = true;
        }

        public void isThreadState(boolean isPlay) {
            this.isPlay = isPlay;
        }

        /**
         * Inverts isPlay, so one call on a running thread ends its loop after the current sleep.
         * It also clears the activity's mCountThread, whichever thread that field points to.
         */
        public void stopThread() {
            isPlay = !isPlay;
            if (mCountThread != null) {
                mCountThread = null;
            }
        }

        public void run() {
            super.run();
            //Repeat loop while is CountThread activated
            while (isPlay) {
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
                    Thread.sleep(1000);//1초마다 실행.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Credit is given at most once per word, also when it is shown again after Prev. State 7 runs
     * this on every tick until the thread stops.
     */
    private void fnCheck() {

        // eng1 is the expected word as displayed; eng2 is the recognizer's last partial text, or
        // empty.
        String eng1 = txtEnglish.getText().toString();
        String eng2 = txtSpeech.getText().toString();

        // With the recognizer the check runs once, because the thread is stopped here, so the
        // handler's stop branch does not run for this cycle.
        if (prefMan.getLen3() == 1) {//google

            if (mCountThread != null) {
                mCountThread.stopThread();
                mCountThread = null;
            }
            //일단 저장
            onVoiceSave(eng1, eng2);

            // Every attempt, even one with no text, has already been sent to onVoiceSave. With no
            // text the method returns before isRecord and credit.
            if (eng2.equals("")) {
                txtSpeech.setText("Not recognized. Try again.");
                return;
            }
            if (eng1.toLowerCase().equals(eng2.toLowerCase())) {
            }

        }

        // Reached with MediaRecorder on every state-7 tick, and with the recognizer whenever any
        // text was recognized.
        isRecord = true;

        // With words 0 and 1 already credited, going back to word 0 and speaking again leaves
        // iCorrect at 2, because mCredited already holds 0.
        if (isFirst && mCredited.add(iCurrentSeq)) {
            iCorrect++;
            isFirst = false;
        }

    }

    /**
     * For 5 this gives 05:00.
     */
    private void setTxtTime(int time) {
        String mTime = "0" + time + ":00";
        txtTime.setText(mTime);
    }

    /**
     * Passes speaking = 1 in the dialog's arguments.
     */
    private void showOptionDialog() {
        Bundle args = new Bundle();
        args.putInt("speaking", 1);

        OptionDialogFragment dialog = new OptionDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "option-dialog");
    }

    private void showEndDialog() {

        double iTotal = mVocaList.size();
        // The score is the share of words credited, rounded up and capped at 100. For example, 2
        // correct out of 3 gives 66.67, which becomes 67. With an empty list, 0 / 0 is NaN, which
        // the int cast turns into 0.
        int score = (int) Math.ceil(iCorrect / iTotal * 100.0);
        if (score > 100) score = 100;

        // The score is sent before the dialog opens, and the save result does not change what the
        // dialog shows.
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);

        EndDialogFragment dialog = new EndDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "end-dialog");
    }
}
