/*
 * Runs a four-picture listening quiz: each question's sound plays and the learner taps one of four
 * boxes, with pictures and answer numbers taken from a list fetched from the server. onCreate
 * records step 2, wires the views and calls onSelect, whose response stores mVocaList and shows
 * question 0 through setDishplay. A box click sets CheckNo and calls fnCheck, which on a match
 * credits a first-try answer, advances iCurrentSeq and schedules the next setDishplay, while Prev
 * and Next move the index directly. Once the index passes the end of the list, setDishplay calls
 * showEndDialog, which computes the percentage score, posts it with onStudySave and opens the end
 * dialog.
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

public class Alphabet2Activity extends BaseActivity {

    private static final String TAG = Alphabet2Activity.class.getSimpleName();
    public static final String EXTRA_NAME = "TITLE";
    private static final String API_KEY = "11111";
    /**
     * Base address for the question pictures; setDishplay appends a word field and ".jpg", so a
     * word value "cat" gives PIC_NO + "cat.jpg".
     */
    private static final String PIC_NO = serverUrl + "/Alphabet/";

    /**
     * Null until onSelect's response arrives; Play and Next return early while it is null.
     */
    private List<Voca> mVocaList;

    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton mList;
    private ImageButton mPlay;
    private ImageButton mHome;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private TextView txtInfo;

    ViewSwitcher mViewSwitcher;
    Animation slide_in_left;
    Animation slide_out_right;

    /**
     * Highlight flags for the four boxes; after any box click at most one of them, the clicked
     * box's, can be true.
     */
    private boolean isBox1Selected = false;
    private boolean isBox2Selected = false;
    private boolean isBox3Selected = false;
    private boolean isBox4Selected = false;
    /**
     * CorrectNo is the answer box of the shown question, set by setDishplay and reset to 0 after a
     * right answer; CheckNo is the box that last became selected.
     */
    private int CorrectNo = 0;
    private int CheckNo = 0;
    /**
     * True from the moment a question is shown until its first tap; only a right answer while it
     * is still true can score.
     */
    private boolean isFirst = true;

    /**
     * iCurrentSeq is the index of the shown question and also drives the "n of total" counter;
     * iCorrect counts questions answered right on the first try and feeds the score.
     */
    private int iCurrentSeq = 0;
    private int iCorrect = 0;
    // Questions already counted in iCorrect, so a question answered again after Prev counts once.
    private Set<Integer> mCredited = new HashSet<Integer>();

    /**
     * Sound source of the shown question, which setDishplay and the Play button pass to beginPlay.
     */
    private String mSound = null;

    MediaPlayer mPlayer;
    /**
     * isPlaying is set by the Play button and cleared, along with isRestart, by stopPlay when
     * playback completes.
     */
    boolean isPlaying = false;
    boolean isRestart = false;

    TextView title;
    Context context;
    PrefManager prefMan;
    int pos;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, so these window calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When bTablet() is true the screen is locked to landscape, otherwise to portrait.
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Setting layout xml for this activity
        setContentView(R.layout.activity_alphabet2);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // Step 2 is stored here and later read back by onStudySave, which sends it along with the
        // score.
        prefMan.setCurrentStep(2);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);
        // The incoming switcher child slides in from the left and the outgoing child slides out to
        // the right.
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The fetch starts before the buttons and images are looked up, but its callback is
        // delivered later on the main thread, so those views are set by the time setDishplay uses
        // them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

        txtInfo = findViewById(R.id.txtInfo);

        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);

        // Each box handler runs fnCheck before clearing the other three boxes, so the check sees
        // the CheckNo set by this click. Afterwards only the clicked box can stay highlighted.
        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBox1Selected == true) {
                    btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    isBox1Selected = false;
                }else {
                    btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    isBox1Selected = true;

                    // CheckNo changes only when a box becomes selected. Clicking a selected box
                    // clears its highlight and leaves CheckNo as it was.
                    CheckNo = 1;
                }

                fnCheck();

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
                if (isBox2Selected == true) {
                    btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    isBox2Selected = false;
                }else {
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
                if (isBox3Selected == true) {
                    btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    isBox3Selected = false;
                }else {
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
                if (isBox4Selected == true) {
                    btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    isBox4Selected = false;
                }else {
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
     * Compares the selected box with the answer. Example: with answer 3, a first tap on box 3 adds
     * 1 to iCorrect and moves on; a tap on box 1 followed by box 3 still moves on but adds
     * nothing. A click that only clears a highlight leaves CheckNo unchanged, so the previous
     * choice is checked again.
     */
    private void fnCheck() {
        // No question is shown between a right answer and the next question (CorrectNo 0).
        if (CorrectNo == 0) return;
        // CheckNo holds the box number (1 to 4) of the last box that became selected, and is
        // compared with the question's answer number.
        if (CorrectNo == CheckNo) {
            // mCredited.add returns false for an index already credited, so returning with Prev
            // and answering again adds nothing. Because && short-circuits, an index is recorded
            // only when isFirst is true, so a question first missed can still score later if it is
            // shown again and answered right first.
            if (isFirst == true && mCredited.add(iCurrentSeq)) {
                iCorrect++;
                isFirst = false;
            }

            playAudio(R.raw.correct);

            // The index advances now, and CorrectNo set to 0 makes fnCheck return early, so taps
            // during the 500 ms gap do nothing.
            iCurrentSeq++;
            CorrectNo = 0;

            // Show the next question after a short delay
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                public void run() {
                    // Skips the update when the activity is closing, because the delayed post can
                    // run after finish.
                    if (isFinishing()) return;
                    setDishplay(iCurrentSeq);

                }

            }, 500);

        } else {

            // A wrong tap removes the chance to score on this question until setDishplay shows it
            // again.
            isFirst = false;

            playAudio(R.raw.wrongit);
        }
    }

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Prev stops at the first question and leaves any credit already given in place.
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            // Next skips the shown question without scoring; moving past the last index makes
            // setDishplay end the quiz.
            if (mVocaList == null) return;

            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    /**
     * Releases the current player; beginPlay calls this before creating each new player, and
     * onDestroy calls it on close.
     */
    private void killMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
    }

    /**
     * Child 1 of the switcher stays on screen until the list arrives. After a response it flips
     * back to child 0. On failure the screen shows the network message and closes.
     */
    private void onSelect(int ProgramNo, int PageNo) {

        // Shows child 1 while the list loads; the check avoids a flip when child 1 is already on
        // screen.
        if (mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        // onCreate passes the program and lesson numbers stored in PrefManager.
        Call<VocasResponse> call = ApiClient.getClient().create(ApiService.class).getAlphabetList("alphabet2", ProgramNo, PageNo, "OrderNo");
        call.enqueue(new Callback<VocasResponse>() {

            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Ignores a late response once the screen is closing.
                if (isFinishing()) return;

                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A non-success reply takes the same path as a network failure, so the message
                    // appears and the screen closes.
                    onFailure(call, new HttpException(response));
                    return;
                }

                // The body is read only after isSuccessful, and its results become the question
                // list.
                mVocaList = response.body().getResults();

                // The first question is filled in before switching back to child 0, so it is
                // populated when it appears.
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

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Replays the shown question's sound through a fresh player.
            if (mVocaList == null) return;
            isPlaying = true;

            beginPlay(mSound);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

        }

    };

    /**
     * Shows the question at index: it whitens the four boxes, loads the four pictures, resets
     * isFirst, updates the counter and plays the sound. An index at or past the list size ends the
     * quiz instead. Example: with 10 questions, index 9 shows "10 of 10" and index 10 ends the
     * quiz.
     */
    private void setDishplay(int index) {

        if (mVocaList.size() > index) {
            mSound = mVocaList.get(index).getSound();
            CorrectNo = mVocaList.get(index).getAnswerNo();

            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);

            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));

            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));

            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));

            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Picture addresses are PIC_NO plus a word field and ".jpg"; the fourth uses
            // getKWord1, while the first three use getWord1 to getWord3.
            String img1url = PIC_NO + mVocaList.get(index).getWord1() + ".jpg";
            String img2url = PIC_NO + mVocaList.get(index).getWord2() + ".jpg";
            String img3url = PIC_NO + mVocaList.get(index).getWord3() + ".jpg";
            String img4url = PIC_NO + mVocaList.get(index).getKWord1() + ".jpg";

            Glide.with(this).load(img1url).into(img1);
            Glide.with(this).load(img2url).into(img2);
            Glide.with(this).load(img3url).into(img3);
            Glide.with(this).load(img4url).into(img4);

            // Every newly shown question may score on its first answer, once per question.
            isFirst = true;

            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            beginPlay(mSound);

        } else {
            //Finish Page
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    /**
     * Releases any current player and builds a new one for Sound, so only one question sound plays
     * at a time.
     */
    public void beginPlay(String Sound) {
        killMediaPlayer();

		mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);

            // On completion only the flags are reset; the player stays allocated until the next
            // beginPlay or onDestroy.
            mPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {

                    stopPlay();


                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            // The source is prepared off the main thread and the player starts once it is ready.
            // A bad source or an I/O error plays nothing.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mPlayer) {
                    mPlayer.start();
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

    public void stopPlay() {
        // Marks playback as ended for both flags.
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Posts the score along with the book, program, lesson, user and step values from PrefManager.
     * The reply is only logged, and showEndDialog opens the dialog without waiting for it.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(),
                prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);

        call.enqueue(new Callback<SaveData>() {

            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();

                // Only status 200 reads the body message; any other code is logged as an error.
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

    private void showEndDialog() {

        double iTotal = mVocaList.size();
        // iTotal is a double, so the division is not integer division, and ceil rounds up.
        // Example: 7 of 9 gives 77.7, so the score is 78. An empty list reaches here straight from
        // setDishplay(0); 0 / 0.0 is NaN, and the int cast turns it into 0.
        int score = (int)Math.ceil(( iCorrect / iTotal ) * 100);

        onStudySave(score);

        Bundle args = new Bundle();
        // The score travels to the dialog in its arguments under the key "score".
        args.putInt("score", score);

        AlphabetDialogFragment dialogFragment = new AlphabetDialogFragment();
        dialogFragment.setArguments(args);

        // The dialog is added under the tag "end-dialog" in the support fragment manager.
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

}
