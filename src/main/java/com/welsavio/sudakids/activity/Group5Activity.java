/*
 * Runs a four-choice picture quiz for the lesson stored in PrefManager. onCreate asks the server
 * for the items through onSelect, and setDishplay then shows one item at a time with four images
 * and captions and plays the learner's recording for it. Tapping a box stores its number in
 * CheckNo and calls fnCheck, which compares it with CorrectNo, counts first-try hits in iCorrect
 * and, after a right answer, advances iCurrentSeq and shows the next item half a second later.
 * When the index passes the end of the list, showEndDialog turns iCorrect into a percent, sends it
 * through onStudySave and shows GroupDialogFragment. iCurrentSeq, CorrectNo and isFirst are shared
 * by the box, Prev/Next and grading code, so mVocaList must be loaded before any of them runs.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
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
import com.welsavio.sudakids.dialogs.GroupDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.Voca;
import com.welsavio.sudakids.models.VocasResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Group5Activity extends BaseActivity {

    /**
     * Intent extra key whose value onCreate shows as the screen title.
     */
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Group5Activity.class.getSimpleName();
    private static final String API_KEY = "11111";

    Animation slide_in_left, slide_out_right;
    ViewSwitcher mViewSwitcher;

    TextView title;

    private ImageButton mHome;
    private ImageButton mList;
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

    private TextView txtEnglish;
    private TextView txtKorean;

    private boolean box1Selected = false;
    private boolean box2Selected = false;
    private boolean box3Selected = false;
    private boolean box4Selected = false;

    private TextView txtInfo;

    /**
     * Box number (1 to 4) of the right answer for the shown item, taken from getAnswerNo. A value
     * of 0 means the item was already answered right, and fnCheck then ignores taps.
     */
    private int CorrectNo = 0;
    /**
     * Number of the box selected most recently. It is kept when that box is deselected.
     */
    private int CheckNo = 0;
    /**
     * True until the first answer on the shown item. A right answer adds to iCorrect only while
     * this is still true.
     */
    private boolean isFirst = true;
    private HashSet<Integer> mCredited = new HashSet<Integer>();   // items already counted in iCorrect

    /**
     * Index into mVocaList of the shown item. It also drives the "n of total" label and is the key
     * stored in mCredited.
     */
    private int iCurrentSeq = 0;
    /**
     * Count of items answered right on the first try. mCredited limits each item to one point, so
     * going back with Prev cannot count an item twice.
     */
    private int iCorrect = 0;

    private String mSound = null;
    private String mEng = null;
    /**
     * Name of the current item's recording under RECORDED_FILE. setDishplay builds it, and
     * beginPlay and the Play button read it.
     */
    private String mFileName = null;

    private List<Voca> mVocaList;

    MediaPlayer mPlayer;

    boolean isPlaying = false;
    boolean isRestart = false;

    int pos;
    PrefManager prefMan;

    Context context;

    /**
     * Folder on external storage where the per-item recordings are looked up. mFileName is
     * appended to it directly, so it keeps its trailing slash.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";

    /**
     * Prefix for the choice images. setDishplay appends a word and ".jpg" to it.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Screen orientation
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_voca5);

        String TitleName= getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // Marks this as step 5. onStudySave later sends getCurrentStep() together with the score.
        prefMan.setCurrentStep(5);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);
        // These animations run each time the switcher moves between the content (child 0) and the
        // loading view (child 1).
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request only queues here. Retrofit delivers its callback on the main thread after
        // onCreate returns, so the views looked up below are already assigned when setDishplay
        // first runs.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the quiz without saving a score.
                finish();
            }
        });

        mPlay = findViewById(R.id.btnPlay);
        mPlay.setOnClickListener(onPlayCliked);

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);

        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);
        img4 = findViewById(R.id.img4);

        txt1 = findViewById(R.id.text1);
        txt2 = findViewById(R.id.text2);
        txt3 = findViewById(R.id.text3);
        txt4 = findViewById(R.id.text4);

        txtInfo = findViewById(R.id.txtInfo);

        // Declared final so each box listener can reset the other three boxes.
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);

        // Each box is a single-choice toggle. Selecting a box records its number in CheckNo, and
        // fnCheck then grades it. The other three boxes are cleared after grading.
        btnBox1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Deselecting leaves CheckNo at the last selected number. fnCheck therefore
                // grades that earlier choice again.
                if (box1Selected) {
                    btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box1Selected = false;
                } else {
                    btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    box1Selected = true;
                    CheckNo = 1;
                }

                // Grading runs before the other boxes are reset. The clicked box therefore keeps
                // its orange highlight while the correct or wrong sound plays.
                fnCheck();

                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected = false;

                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected = false;

                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected = false;

            }
        });

        btnBox2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (box2Selected) {
                    btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box2Selected = false;
                } else {
                    btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
                    box2Selected = true;
                    CheckNo = 2;
                }

                fnCheck();

                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected = false;

                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected = false;

                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected = false;
            }
        });

        btnBox3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (box3Selected) {
                    btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box3Selected = false;
                } else {
                    btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
                    box3Selected = true;
                    CheckNo = 3;
                }

                fnCheck();

                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected = false;

                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected = false;

                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected = false;

            }
        });

        btnBox4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (box4Selected) {
                    btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box4Selected = false;
                } else {
                    btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
                    box4Selected = true;
                    CheckNo = 4;
                }

                fnCheck();

                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected = false;

                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected = false;

                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected = false;

            }
        });
    }

    /**
     * CheckNo is compared with the answer number for the current item, so box numbers 1 to 4 must
     * match getAnswerNo(). A point is counted only when the first answer for an item is right. Any
     * wrong answer clears isFirst, and setDishplay sets it back to true for the next item.
     */
    private void fnCheck() {
        if (CorrectNo == 0) return;    // answered: no question shown until the next is drawn
        if (CorrectNo == CheckNo) {
            // mCredited.add returns false for an item that already scored. For example, item 0
            // answered right first try gives iCorrect 1; after Prev back to item 0, isFirst is
            // true again but add(0) fails, so iCorrect stays 1.
            if (isFirst && mCredited.add(iCurrentSeq)) {
                iCorrect++;
                isFirst = false;
            }
            playAudio(R.raw.correct);
            // Cleared before the delay so taps during the 500 ms wait hit the early return at the
            // top.
            CorrectNo = 0;
            // The Runnable reads the field when it runs, so it shows whatever index is current
            // after the delay.
            iCurrentSeq++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the redraw if the screen is closing during the delay.
                    if (isFinishing()) return;
                    setDishplay(iCurrentSeq);
                }
            }, 500);
        } else {
            // After a wrong tap, the item can no longer score even if the next tap is right.
            isFirst = false;
            playAudio(R.raw.wrongit);
        }
    }

    /**
     * While the request is pending, child 1 of the switcher is shown. A successful response
     * switches back to child 0. On failure the screen tells the network message and closes.
     */
    private void onSelect(int ProgramNo, int PageNo) {

        // Switches to the loading view while the request is in flight.
        if (mViewSwitcher.getDisplayedChild() == 0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // The program and lesson numbers come from PrefManager in onCreate. The order of the items
        // is whatever the server returns.
        Call<VocasResponse> call = apiService.getVocasList("Group",ProgramNo, PageNo, "OrderNo2");
        call.enqueue(new Callback<VocasResponse>() {

            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Ignores a response that arrives while the screen is closing.
                if (isFinishing()) return;

                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A non-2xx code takes the same path as a network error: log, toast and close.
                    onFailure(call, new HttpException(response));
                    return;
                }

                mVocaList = response.body().getResults();

                // Shows the first item. An empty list goes straight to the end branch of
                // setDishplay and to the score dialog.
                setDishplay(0);

                if (mViewSwitcher.getDisplayedChild() == 1) {
                    mViewSwitcher.showPrevious();
                }
            }

            @Override
            public void onFailure(Call<VocasResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                // Closes the screen, since the quiz cannot run without the item list.
                finish();
            }
        });
    }

    /**
     * Sends the final score with the book, program, lesson, user and step numbers from
     * PrefManager. The result is only logged, and nothing on screen waits for it or retries.
     */
    private void onStudySave(int score) {

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(
                prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);
        call.enqueue(new Callback<SaveData>() {

            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {

                int statusCode = response.code();

                // Only status 200 reads the body's message. Every other code, including other 2xx
                // codes, is logged as an error.
                if (statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG,"##############Number of user received: " + msg);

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
     * Shows the item at position or, once position reaches the list size, ends the quiz. With 10
     * items, position 9 is the last question and position 10 plays the finish sound and opens the
     * dialog.
     */
    private void setDishplay(int position) {

        if (mVocaList.size() > position) {

            String Word = mVocaList.get(position).getWord();
            mSound= mVocaList.get(position).getSound();
            mEng = Word;

            int OrderNo = mVocaList.get(position).getOrderNo();

            // The correct box number for this item, compared with CheckNo in fnCheck.
            CorrectNo = mVocaList.get(position).getAnswerNo();

            ViewGroup btnBox1 = findViewById(R.id.box1);
            ViewGroup btnBox2 = findViewById(R.id.box2);
            ViewGroup btnBox3 = findViewById(R.id.box3);
            ViewGroup btnBox4 = findViewById(R.id.box4);

            // Clears the orange highlight left over from the previous item.
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Each image URL is the choice word plus ".jpg"; for example, a Word1 of "cat" loads
            // PIC_NO + "cat.jpg". The same four words are shown as captions below.
            String img1url = PIC_NO + mVocaList.get(position).getWord1() + ".jpg";
            String img2url = PIC_NO + mVocaList.get(position).getWord2() + ".jpg";
            String img3url = PIC_NO + mVocaList.get(position).getWord3() + ".jpg";
            String img4url = PIC_NO + mVocaList.get(position).getWord4() + ".jpg";

            Glide.with(this).load(img1url).into(img1);
            Glide.with(this).load(img2url).into(img2);
            Glide.with(this).load(img3url).into(img3);
            Glide.with(this).load(img4url).into(img4);

            String W1 = mVocaList.get(position).getWord1();
            String W2 = mVocaList.get(position).getWord2();
            String W3 = mVocaList.get(position).getWord3();
            String W4 = mVocaList.get(position).getWord4();

            txt1.setText(W1);
            txt2.setText(W2);
            txt3.setText(W3);
            txt4.setText(W4);

            // Reset on every display, including when Prev returns to an earlier item. mCredited
            // still stops a second point.
            isFirst = true;
            // The label is 1-based: iCurrentSeq 0 with 10 items shows "1 of 10".
            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            // This builds the learner's recording name. User 7, program 2, lesson 3 and order 5
            // give "7-kids-2-3-V-5.mp3" under RECORDED_FILE. beginPlay then plays it automatically for
            // each item.
            mFileName = prefMan.getUserNo() + "-kids-" + prefMan.getProgramNo() + "-" + prefMan.getLessonNo()
                    + "-V-" + OrderNo + ".mp3";

            beginPlay();

        } else {
            playAudio(R.raw.finishsong);
            showEndDialog();
        }

    }

    /**
     * Replays the current item's recording, after first checking that the file exists.
     */
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            File file = new File(RECORDED_FILE + mFileName);
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), "녹음파일 없습니다. 먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
            } else {
                beginPlay();
            }
        }
    };

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Prev stops at the first item.
            if(iCurrentSeq > 0){
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Next skips ahead without grading, so the skipped item scores nothing. Stepping past
            // the last item ends the quiz through setDishplay.
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    private void showEndDialog() {

        // Divides as a double and rounds up. For example, 7 right out of 9 gives 77.78, which
        // becomes 78. With 0 items, 0/0 is NaN and the int cast turns it into 0.
        double iTotal = mVocaList.size();
        int score = (int) Math.ceil(iCorrect / iTotal * 100);
        // The save runs in the background while the dialog opens. The dialog does not wait for it.
        onStudySave(score);

        Bundle args = new Bundle();
        // GroupDialogFragment receives the score under the "score" key.
        args.putInt("score", score);

        GroupDialogFragment dialogFragment = new GroupDialogFragment();
        dialogFragment.setArguments(args);

        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mPlayer, int percent) {
        }
    };

    /*
    Helper functions to manage MediaPlayer
     */
    private void beginPlay() {
        // Releases any earlier player first, so only one recording plays at a time.
        killMediaPlayer();
        File file = new File(RECORDED_FILE + mFileName);
        if (!file.exists()) {
            Toast.makeText(getApplicationContext(), "녹음파일이 없습니다. 먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        } else {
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
                // The synchronous prepare blocks the main thread until the local file is ready.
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
     * Called when a recording finishes. It only resets the flags; the player itself is released
     * later by killMediaPlayer.
     */
    public void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Frees the player's native resources. It runs before each new playback and when the screen is
     * destroyed.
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
        // Stops any recording still playing when the screen goes away.
        killMediaPlayer();
    }
}
