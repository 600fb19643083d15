/*
 * Runs a timed speaking exercise: it loads a word list for the current program and lesson from the
 * server, shows each word's picture and Korean meaning with the English word hidden, and lets the
 * learner record themselves and hear the recording. Pressing record starts CountThread, which
 * posts a message to SendMassgeHandler about once a second; the handler, on the main thread, steps
 * a small state machine in iAudioplay through prompt, recording, countdown, stop and playback.
 * setDishplay resets the per-word state whenever the index changes, and Next is refused until a
 * recording has begun. Past the last word it plays a closing sound, scores the share of words
 * recorded, saves that score and shows the end dialog.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.welsavio.sudakids.models.Voca;
import com.welsavio.sudakids.models.VocasResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Voca4Activity extends BaseActivity {

    private static final String TAG = Voca4Activity.class.getSimpleName();
    public static final String EXTRA_NAME = "TITLE";
    private static final String API_KEY = "11111";
    /**
     * Picture base URL for phones; setDishplay appends the word's picture number to it, and
     * PIC_NO_T replaces it on tablets.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture_2016/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture_2013/";

    private List<Voca> mVocaList;
    /**
     * Index of the word on screen; it may reach the list size, which makes setDishplay end the
     * lesson.
     */
    private int iCurrentSeq = 0;
    /**
     * Number of words for which a recording was started, counted once per word display and divided
     * by the list size for the score.
     */
    private int iCorrect = 0;
    /**
     * True until the current word's first recording, so repeated recordings of one word add to
     * iCorrect only once; setDishplay sets it back to true.
     */
    private boolean isFirst = true;
    private SendMassgeHandler mMainHandler = null;
    private CountThread mCountThread = null;
    /**
     * Seconds left in the recording countdown; the handler decrements it each tick and ends the
     * recording once it is zero or below.
     */
    private int iCount = 3;
    /**
     * Step of the record cycle, 0 through 6; CountThread sends the stop message when it sees 6.
     */
    private int iAudioplay = 0;
    /**
     * Recording length read from PrefManager.getLen1, kept so the countdown can be reset.
     */
    private int iRunning = 0;
    private String mSound = null;
    private String mEng = null;
    private String mFileName = null;
    TextView title;

    private ImageButton mPlay;
    private ImageButton mList;
    private ImageButton mHome;
    private ImageButton mOption;

    private ImageButton btnPrev;
    private ImageButton btnNext;

    private TextView txtEnglish;
    private TextView txtKorean;
    private ImageView imgSingle;
    private TextView txtInfo;
    private TextView txtTime;

    Context context;
    ViewFlipper mViewSwitcher;

    MediaPlayer mPlayer;
    boolean isPlaying = false;
    boolean isRestart = false;
    /**
     * Set once a recording starts for the current word; Next refuses to advance while it is false.
     */
    boolean isRecord = false;
    int pos;
    Animation slide_in_left, slide_out_right;
    PrefManager prefMan;

    MediaRecorder recorder;
    /**
     * Recordings are written to and read from this directory; mFileName is appended directly, so
     * the trailing slash is needed.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";
    private static final int SEND_THREAD_INFOMATION = 0;
    private static final int SEND_THREAD_STOP_MESSAGE = 1;

    /**
     * Puts a zero in front and ":00" after the value, so 3 gives "03:00".
     */
    private void setTxtTime(int time) {
        String mTime = "0" + time + ":00";
        txtTime.setText(mTime);
    }

    /**
     * Plays the current word's recording and reveals the English word for comparison. A missing
     * file only shows a toast. The local file is prepared synchronously; an exception is printed
     * and start is skipped.
     */
    private void RecordPlay() {
        killMediaPlayer();

        File files = new File(RECORDED_FILE + mFileName);
        if (!files.exists()) {
            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        } else {

            txtEnglish.setVisibility(View.VISIBLE);

            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE + mFileName);
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        stopPlay();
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
     * Records the microphone into the current word's file as AAC in an MPEG-4 container, hiding
     * the English word first. A recorder left from an earlier attempt is stopped and released so
     * only one is open. On failure the recorder is released and isRecord is not set.
     */
    private void Recording() {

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

        recorder.setOutputFile(RECORDED_FILE + mFileName);

        Log.d("SampleAudioRecorder", RECORDED_FILE + mFileName);

        try {
            recorder.prepare();
            recorder.start();
            isRecord = true;

            if (isFirst) {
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
     * Stops and releases the recorder, ends the counting thread and re-enables the buttons. With
     * no recorder open, as after a failed start, none of this happens.
     */
    private void RecordEnd() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;

            if (mCountThread != null) {
                mCountThread.stopThread();
                mCountThread = null;
            }

            setEnabled(true);
        }
    }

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
        setContentView(R.layout.activity_voca4);

        Intent intent = getIntent();
        String TitleName = intent.getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // onStudySave reads this step number back when it reports the score.
        prefMan.setCurrentStep(4);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        //------------- ViewFlipper
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // setting animation for ViewFlipper
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request completes on the main thread after onCreate returns, so the views found
        // below are already set when setDishplay uses them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mOption = findViewById(R.id.btnOption);
        mOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionDialog();
            }
        });


        mPlay = findViewById(R.id.btnRecording);
        mPlay.setOnClickListener(onPlayCliked);

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);
        // Hidden on the first word; setDishplay shows it when iCurrentSeq is above zero.
        btnPrev.setVisibility(View.INVISIBLE);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);

        txtEnglish = findViewById(R.id.txtEnglish);
        txtKorean = findViewById(R.id.txtKorean);
        imgSingle = findViewById(R.id.imgSingle);
        txtInfo = findViewById(R.id.txtInfo);
        txtTime = findViewById(R.id.txtTime);

        // Created on the main thread, so messages from CountThread are handled there and may
        // update views.
        mMainHandler = new SendMassgeHandler();

    }

    private void onSelect(int ProgramNo, int PageNo) {
        // Shows the second child while the list loads. The response switches back to the first. On
        // failure the screen closes with a message.
        if (mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        // Programs 42, 43 and 44 choose the list mode; any other program sends an empty mode.
        String mode = "";
        if (prefMan.getProgramNo() == 42) mode = "Vowel";
        if (prefMan.getProgramNo() == 43) mode = "Blend";
        if (prefMan.getProgramNo() == 44) mode = "Consonant";

        Call<VocasResponse> call = apiService.getVocasList(mode, ProgramNo, PageNo, "OrderNo3");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Ignores a response that arrives after the screen started closing.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // Sends an unsuccessful status down the network-failure path, which shows a
                    // toast and closes the screen.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();

                // Shows the first word; iCurrentSeq is still 0 here.
                setDishplay(0);

                if (mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
            }

            @Override
            public void onFailure(Call<VocasResponse> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Reports the score for the current book, program, lesson, user and step; the result is only
     * logged and nothing waits for it.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setStudySave(
                prefMan.getBookNo(),
                prefMan.getProgramNo(),
                prefMan.getLessonNo(),
                prefMan.getUserNo(),
                prefMan.getCurrentStep(),
                score);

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
                // Log error here since request failed
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Shows word arg and resets every per-word value: English text hidden, countdown from getLen1,
     * new file name, isRecord false and step 0. With arg at or past the list size it plays the
     * closing sound and shows the end dialog instead.
     */
    private void setDishplay(int arg) {
        if (mVocaList.size() > arg) {

            String Word = mVocaList.get(arg).getWord();
            String Korean = mVocaList.get(arg).getKorean();
            mSound = mVocaList.get(arg).getSound();
            String PicNo = mVocaList.get(arg).getPicNo();
            int OrderNo = mVocaList.get(arg).getOrderNo();

            if (bTablet()) {
                PicNo = PIC_NO_T + PicNo;
            } else {
                PicNo = PIC_NO + PicNo;
            }

            Glide.with(this).load(PicNo).into(imgSingle);

            txtKorean.setText(Korean);
            txtEnglish.setText(Word);
            txtEnglish.setVisibility(View.INVISIBLE);

            mEng = Word;
            isFirst = true;

            iRunning = prefMan.getLen1();

            setTxtTime(iRunning);

            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            // One file per user, program, lesson and word order, so recording a word again
            // overwrites the earlier take; user 7, program 42, lesson 3, order 5 gives
            // 7-kids-42-3-V-5.mp3.
            mFileName = prefMan.getUserNo() + "-kids-" + prefMan.getProgramNo() + "-" + prefMan.getLessonNo() + "-V-" + OrderNo + ".mp3";

            isRecord = false;
            iAudioplay = 0;
            iCount = iRunning;

            if (iCurrentSeq > 0) {
                btnPrev.setVisibility(View.VISIBLE);
            } else {
                btnPrev.setVisibility(View.INVISIBLE);
            }

        } else {
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    private void showOptionDialog() {
        Bundle args = new Bundle();
        args.putInt("speaking", 0);

        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    /**
     * Score is the share of words recorded, rounded up: 3 words with 1 recorded gives 1 / 3.0 *
     * 100 = 33.3, then 34. iTotal is a double so the division is not integer division.
     */
    private void showEndDialog() {
        double iTotal = mVocaList.size();
        int score = (int) Math.ceil(iCorrect / iTotal * 100);
        // Going back with Prev resets isFirst, so a word can be counted again and iCorrect can
        // exceed the list size; the cap keeps the score at 100.
        if (score > 100) score = 100;

        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);

        EndDialogFragment dialogFragment = new EndDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    /**
     * Toggles the option, previous and next buttons together; they are disabled while a record
     * cycle runs.
     */
    private void setEnabled(boolean type) {
        mOption.setEnabled(type);
        btnPrev.setEnabled(type);
        btnNext.setEnabled(type);
    }

    /**
     * Streams the given sound, preparing asynchronously and starting once prepared; any current
     * player is released first.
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

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Only clears the playback flags; the player itself is released by killMediaPlayer.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Moves back one word and stops any running cycle without starting a new one; going back needs
     * no recording.
     */
    private View.OnClickListener onPrevCliked = new OnClickListener() {
        @Override
        public void onClick(View view) {

            if (mCountThread != null) {
                mCountThread.stopThread();
            }

            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }

        }
    };

    /**
     * Advances only after a recording started for this word, then starts a fresh record cycle for
     * the new word.
     */
    private View.OnClickListener onNextCliked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mVocaList == null) return;
            if (!isRecord) {
                Toast.makeText(getApplicationContext(), "녹음을 한 후 다음으로 가세요.", Toast.LENGTH_LONG).show();
                return;
            }

            iCurrentSeq++;
            setDishplay(iCurrentSeq);

            if (mCountThread != null) {
                mCountThread.stopThread();
            }
            if (iCurrentSeq >= mVocaList.size()) return;   // the end dialog is shown: no new cycle
            // stopThread above already set mCountThread to null, so a new thread is created each
            // time.
            mCountThread = new CountThread();
            mCountThread.start();
        }
    };

    /**
     * Restarts the record cycle for the current word from step 0 and keeps the buttons disabled
     * until RecordEnd enables them.
     */
    private View.OnClickListener onPlayCliked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCountThread != null) {
                mCountThread.stopThread();
            }

            iAudioplay = 0;

            mCountThread = new CountThread();
            mCountThread.start();


            // Resetting iCount after the start is fine: the thread's first message is handled on
            // the main thread only after this handler returns.
            iRunning = prefMan.getLen1();
            iCount = iRunning;

            setTxtTime(iRunning);

            setEnabled(false);
        }
    };

    /**
     * Releases the player and clears the playback flags; mPlayer keeps its reference.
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
        super.onDestroy();
        // Releases the player, the counting thread and the recorder so none keep running after the
        // screen is gone.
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

    /**
     * Runs each tick of the record cycle on the main thread, advancing iAudioplay and updating the
     * timer text.
     */
    class SendMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("handleMessage", "null");

            switch (msg.what) {
                case SEND_THREAD_INFOMATION:
                    // Steps per tick: 0 prompt, 1-2 wait, 3 start recording, 4 count down, 5 play back

                    if (iAudioplay == 0) {
                        Toast.makeText(getApplicationContext(), "녹음하세요.", Toast.LENGTH_LONG).show();
                        playAudio(R.raw.talk);
                        setEnabled(false);
                        iAudioplay++;
                    }

                    if (iAudioplay == 1 || iAudioplay == 2) {
                        iAudioplay++;
                    }

                    if (iAudioplay == 3) {
                        Recording();
                        iAudioplay++;
                    }

                    if (iAudioplay == 4) {
                        // iCount reaches zero after the last shown second; the recording ends here
                        // and the timer still shows 00:00.
                        if (iCount <= 0) {
                            RecordEnd();
                            iAudioplay++;
                        }
                        setTxtTime(iCount);
                        iCount--;
                    }

                    if (iAudioplay == 5) {
                        RecordPlay();
                        iAudioplay++;
                    }

                    Log.d("===============>", String.valueOf(iAudioplay));
                    break;

                // Sent by CountThread once step 6 is reached; resets the cycle so the next press
                // starts again from the prompt.
                case SEND_THREAD_STOP_MESSAGE:
                    mCountThread.stopThread();
                    iAudioplay = 0;
                    iCount = iRunning;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Background ticker: while isPlay holds it posts one message to mMainHandler and sleeps a
     * second, leaving all the work to the handler.
     */
    class CountThread extends Thread implements Runnable {
        private boolean isPlay = false;
        public CountThread() {
            isPlay = true;
        }

        public void isThreadState(boolean arg) {
            isPlay = arg;
        }

        /**
         * Flips isPlay rather than clearing it, so one call ends the loop after its current sleep.
         * It also clears the activity's mCountThread whichever instance it is called on.
         */
        public void stopThread() {
            isPlay = !isPlay;
            if (mCountThread != null) {
                mCountThread = null;
            }
        }

        @Override
        public void run() {
            super.run();
            while (isPlay) {
                Message msg = mMainHandler.obtainMessage();
                msg.what = SEND_THREAD_INFOMATION;

                // After playback the step counter is 6, so this tick asks the handler to reset
                // instead of advancing.
                if (iAudioplay == 6) {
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

    /**
     * Buffering progress is received and ignored.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        }
    };

}
