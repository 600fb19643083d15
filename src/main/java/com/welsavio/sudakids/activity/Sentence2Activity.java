/*
 * Runs a listening exercise over a sentence list fetched from the server: each item shows six
 * pictures with words and plays a clip, and the learner marks the matching boxes. onCreate calls
 * onSelect, whose callback stores mVocaList and calls setDishplay(0), which fills the boxes,
 * builds the expected answer in CorrectStr, starts audio through beginPlay and clears the
 * selection. Box taps set flags that onCheckCliked turns into CheckStr and compares with
 * CorrectStr; a correct check or an allowed Next advances iCurrentSeq. Past the last item,
 * showEndDialog turns the first-try count iCorrect into a percentage, saves it and shows the end
 * dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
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

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Screen state lives in fields that the click listeners below read and write; together,
 * iCurrentSeq, iseq and iCorrect decide which item shows, when Next is allowed and what the final
 * score is.
 */
public class Sentence2Activity extends BaseActivity {


    /**
     * Intent extra key whose string onCreate shows as the screen title.
     */
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Sentence2Activity.class.getSimpleName();
    /**
     * Base URL for the pictures; setDishplay appends each item's P1 to P6 file names to it.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture_2013/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture_2013/";
    private static final String API_KEY = "11111";

    /**
     * Index into mVocaList of the item on screen; it also drives the counter text, e.g. index 0 of
     * 5 items shows 1 / 5.
     */
    private int iCurrentSeq = 0;
    private int iDuration = 0;
    /**
     * Count of wrong checks on the current item since it was shown or reset; at 3 or more the
     * answer is revealed and Next is allowed.
     */
    private int iseq = 0;
    /**
     * Number of items answered correctly on their first check, used for the final score.
     */
    private int iCorrect = 0;
    /**
     * Box numbers of the expected answer in ascending order, such as "25"; CheckStr holds the
     * learner's selection in the same form, so the two can be compared as strings.
     */
    private String CorrectStr = null;
    private String CheckStr = null;
    /**
     * Sound value of the current item, passed to MediaPlayer.setDataSource and replayed by the
     * Play button.
     */
    private String mSound = null;
    /**
     * Selection flags for the six boxes, toggled by the box listeners and cleared by setDishplay
     * and Reset.
     */
    private boolean box1Selected = false;
    private boolean box2Selected = false;
    private boolean box3Selected = false;
    private boolean box4Selected = false;
    private boolean box5Selected = false;
    private boolean box6Selected = false;
    /**
     * True until the first check on the current item; only a correct first check adds to iCorrect.
     */
    private boolean isFirst = true;
    private List<Sentence> mVocaList;
    Context context;
    int pos;
    PrefManager prefMan;
    Animation slide_out_right, slide_in_left;
    ViewFlipper mViewSwitcher;
    TextView title;
    boolean isRecord = false;
    /**
     * Set once playback is requested in beginPlay and cleared on completion or release; while it
     * is true the Play button does nothing.
     */
    boolean isPlaying = false;
    boolean isRestart = false;
    private ImageButton mList,mOption;
    private ImageButton mReset;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnCheck;
    private ImageButton btnPlay;

    private ImageButton mHome, mClose;

    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private ImageView img5;
    private ImageView img6;

    MediaPlayer mPlayer;

    private TextView txt1;
    private TextView txt2;
    private TextView txt3;
    private TextView txt4;
    private TextView txt5;
    private TextView txt6;
    private TextView txtInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws; the flags hide
        // the status bar and keep the screen on during the exercise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // bTablet() picks the fixed orientation: landscape when it returns true, portrait
        // otherwise.
        if (bTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_sentence2);
        final String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);
        // Step 7 is stored before onSelect so that both the list request and the later score save
        // send it as the current step.
        prefMan.setCurrentStep(7);
        title = findViewById(R.id.title);
        title.setText(TitleName);
        mList = findViewById(R.id.btnList);
        // The list button only closes this screen.
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The flipper must be found before onSelect, which flips it to the loading child at once.
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);
        // The request runs asynchronously and Retrofit posts its callback to the main thread, so
        // setDishplay runs only after onCreate returns and the text and image views found below
        // are assigned.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);
        txtInfo = findViewById(R.id.txtInfo);
        btnCheck = findViewById(R.id.btnCheck);
        btnCheck.setOnClickListener(onCheckCliked);
        mReset = findViewById(R.id.btnReset);
        mReset.setOnClickListener(onResetCliked);

        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);
        img4 = findViewById(R.id.img4);
        img5 = findViewById(R.id.img5);
        img6 = findViewById(R.id.img6);

        txt1 = findViewById(R.id.text1);
        txt2 = findViewById(R.id.text2);
        txt3 = findViewById(R.id.text3);
        txt4 = findViewById(R.id.text4);
        txt5 = findViewById(R.id.text5);
        txt6 = findViewById(R.id.text6);
        txtInfo = findViewById(R.id.txtInfo);


        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(onPlayCliked);

        // The six box containers; each listener toggles its flag and colors the box orange when it
        // is selected and white when it is not.
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);
        final ViewGroup btnBox5 = findViewById(R.id.box5);
        final ViewGroup btnBox6 = findViewById(R.id.box6);
        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPlayer is first created when the first item's audio starts in setDishplay, so
                // taps before the list has loaded only show a toast asking to listen first.
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    // Tapping a selected box deselects it; onCheckCliked reads the flag, not the
                    // color, so the two have to be changed together.
                    if (box1Selected) {
                        btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box1Selected = false;
                    } else {

                        btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                        box1Selected = true;
                    }
                }
            }
        });
        btnBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (box2Selected) {

                        btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box2Selected = false;
                    } else {
                        btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
                        box2Selected = true;
                    }
                }
            }
        });
        btnBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (box3Selected) {

                        btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box3Selected = false;
                    } else {
                        btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
                        box3Selected = true;
                    }
                }
            }
        });
        btnBox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (box4Selected) {

                        btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box4Selected = false;
                    } else {
                        btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
                        box4Selected = true;
                    }
                }
            }
        });
        btnBox5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (box5Selected) {

                        btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box5Selected = false;
                    } else {
                        btnBox5.setBackgroundColor(Color.parseColor("#FF8000"));
                        box5Selected = true;
                    }
                }
            }
        });
        btnBox6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (box6Selected) {

                        btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box6Selected = false;
                    } else {
                        btnBox6.setBackgroundColor(Color.parseColor("#FF8000"));
                        box6Selected = true;
                    }
                }
            }
        });

    }

    /**
     * Requests the sentence list for ProgramNo and PageNo; onCreate passes the stored program and
     * lesson numbers.
     */
    private void onSelect(int ProgramNo, int PageNo) {
        // Child 1 of the flipper is shown while the list loads, and onResponse switches back to
        // child 0. On failure the screen closes.
        if (mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();
        final ApiService apiService = ApiClient.getClient().create(ApiService.class);

        // The mode text follows the stored program number: 42 gives Vowel, 43 Blend, 44 Consonant,
        // and any other number an empty string.
        String mode = "";
        if (prefMan.getProgramNo() == 42) {
            mode = "Vowel";
        }
        if (prefMan.getProgramNo() == 43) {
            mode = "Blend";
        }
        if (prefMan.getProgramNo() == 44) {
            mode = "Consonant";
        }
        // The list is requested with the fixed sort key OrderNo2 and the current step, which
        // onCreate set to 7.
        Call<SentenceResponse> call = apiService.getSentenceList(mode, ProgramNo, PageNo, "OrderNo2", prefMan.getCurrentStep());
        call.enqueue(new Callback<SentenceResponse>() {
            @Override
            public void onResponse(Call<SentenceResponse> call, Response<SentenceResponse> response) {
                // If the screen is already closing, the result is dropped so no views are touched.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A non-2xx status goes through the same path as a network failure: a toast,
                    // then the screen closes.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // mVocaList is assigned only here.
                mVocaList = response.body().getResults();
                if (mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
                // Index 0 matches iCurrentSeq, which is still 0, so the counter shows 1 / total.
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
     * Sends the final score with the stored book, program, lesson, user and step numbers; the
     * reply is only logged, and nothing on screen waits for it.
     */
    private void onStudySave(int score) {
        final ApiService apiService = ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                // Only status 200 reads the body message; any other code is logged with its
                // number.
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
     * Shows item arg, or ends the exercise when arg is past the last index; every caller passes
     * iCurrentSeq, or 0 while iCurrentSeq is still 0, so arg and the counter stay in step.
     */
    private void setDishplay(int arg) {
        // With 5 items, indices 0 to 4 are displayed and arg 5 takes the else branch; an empty
        // list goes to the end dialog at once.
        if (mVocaList.size() > arg) {

            mSound = mVocaList.get(arg).getSoundNo();
            // Each picture URL is PIC_NO followed by the item's file name; Glide loads the six
            // into their image views asynchronously.
            String P1 = PIC_NO + mVocaList.get(arg).getP1();
            String P2 = PIC_NO + mVocaList.get(arg).getP2();
            String P3 = PIC_NO + mVocaList.get(arg).getP3();
            String P4 = PIC_NO + mVocaList.get(arg).getP4();
            String P5 = PIC_NO + mVocaList.get(arg).getP5();
            String P6 = PIC_NO + mVocaList.get(arg).getP6();

            Glide.with(this).load(P1).into(img1);
            Glide.with(this).load(P2).into(img2);
            Glide.with(this).load(P3).into(img3);
            Glide.with(this).load(P4).into(img4);
            Glide.with(this).load(P5).into(img5);
            Glide.with(this).load(P6).into(img6);
            String W1 = mVocaList.get(arg).getW1();
            String W2 = mVocaList.get(arg).getW2();
            String W3 = mVocaList.get(arg).getW3();
            String W4 = mVocaList.get(arg).getW4();
            String W5 = mVocaList.get(arg).getW5();
            String W6 = mVocaList.get(arg).getW6();
            // A box belongs to the answer when its word equals the item's matching A value, and
            // digits are appended in box order: W2 and W5 matching give "25". When no word
            // matches, the result is empty, which a check with no box selected satisfies.
            CorrectStr = "";
            if (W1.equals(mVocaList.get(arg).getA1())) {
                CorrectStr = "1";
            }
            if (W2.equals(mVocaList.get(arg).getA2())) {
                CorrectStr = CorrectStr + "2";
            }
            if (W3.equals(mVocaList.get(arg).getA3())) {
                CorrectStr = CorrectStr + "3";
            }
            if (W4.equals(mVocaList.get(arg).getA4())) {
                CorrectStr = CorrectStr + "4";
            }
            if (W5.equals(mVocaList.get(arg).getA5())) {
                CorrectStr = CorrectStr + "5";
            }
            if (W6.equals(mVocaList.get(arg).getA6())) {
                CorrectStr = CorrectStr + "6";
            }
            txt1.setText(W1);
            txt2.setText(W2);
            txt3.setText(W3);
            txt4.setText(W4);
            txt5.setText(W5);
            txt6.setText(W6);

            // Counter text, e.g. index 2 of 5 items gives 3 / 5.
            txtInfo.setText((iCurrentSeq + 1) + " / " + mVocaList.size());

            // beginPlay releases any player still held and streams this item's sound.
            beginPlay(mSound);

            // Per-item state is cleared so each item starts with first-try credit, no selection
            // and, through iseq below, no wrong checks.
            isFirst = true;
            CheckStr = "";
            box1Selected = false;
            box2Selected = false;
            box3Selected = false;
            box4Selected = false;
            box5Selected = false;
            box6Selected = false;

            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);
            final ViewGroup btnBox5 = findViewById(R.id.box5);
            final ViewGroup btnBox6 = findViewById(R.id.box6);

            // Box colors go back to white to match the cleared flags.
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));

            if (iCurrentSeq > 0) {
                beginPlay(mSound);
            }

            isRecord = false;
            iseq = 0;
        } else {
            // Past the end, the finish song plays and showEndDialog computes and saves the score.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }


    /**
     * Opens the option dialog with speaking set to 0 in its arguments.
     */
    private void showOptionDialog() {

        Bundle args = new Bundle();
        args.putInt("speaking", 0);

        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "option-dialog");
    }

    private void showEndDialog() {
        // iTotal is a double, so the division is not integer division: 2 correct of 3 gives 66.67,
        // rounded up to 67, and 7 of 10 gives 70. With an empty list, 0 / 0.0 is NaN, which the
        // int cast turns into 0.
        double iTotal = mVocaList.size();
        int score = (int) Math.ceil((iCorrect / iTotal) * 100);
        // The score is sent before the dialog is shown, and the dialog does not wait for the
        // reply.
        onStudySave(score);
        Bundle args = new Bundle();
        args.putInt("score", score);
        EndDialogFragment dialogFragment = new EndDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    // highlights the boxes that make up the correct answer
    private void fnInCorrect() {
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);
        final ViewGroup btnBox5 = findViewById(R.id.box5);
        final ViewGroup btnBox6 = findViewById(R.id.box6);

        // Each box digit is a single character, so contains tells whether that box is in
        // CorrectStr; boxes outside it turn white even if the learner selected them, while the
        // selection flags are left as they are.
        if (CorrectStr.contains("1")) {
            btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
        } else {
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        if (CorrectStr.contains("2")) {
            btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
        } else {
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        if (CorrectStr.contains("3")) {
            btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
        } else {
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        if (CorrectStr.contains("4")) {
            btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
        } else {
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        if (CorrectStr.contains("5")) {
            btnBox5.setBackgroundColor(Color.parseColor("#FF8000"));
        } else {
            btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        if (CorrectStr.contains("6")) {
            btnBox6.setBackgroundColor(Color.parseColor("#FF8000"));
        } else {
            btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

    }

    /**********************************************
     * Description : Click Events in Btns
     *********************************************/
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps back one item, and does nothing on the first item.
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Next is allowed only after three wrong checks on the current item, once the answer
            // has been revealed; otherwise a toast asks for an answer check. A correct check
            // advances on its own.
            if (iseq > 2) {
                iCurrentSeq++;
                setDishplay(iCurrentSeq);
            } else {
                Toast.makeText(getApplicationContext(), "Click the Answer Check button.", Toast.LENGTH_LONG).show();
            }
        }
    };
    private View.OnClickListener onResetCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clears the selection and the wrong-check count but leaves isFirst false, so an item
            // already answered wrongly does not regain first-try credit, and three more wrong
            // checks are needed before Next.
            CheckStr = "";
            box1Selected = false;
            box2Selected = false;
            box3Selected = false;
            box4Selected = false;
            box5Selected = false;
            box6Selected = false;

            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);
            final ViewGroup btnBox5 = findViewById(R.id.box5);
            final ViewGroup btnBox6 = findViewById(R.id.box6);
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));

            iseq =0;
        }
    };

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Replays the current sound unless a play request is still active; isPlaying clears
            // when the clip completes.
            if (!isPlaying) {
                beginPlay(mSound);
            }
        }
    };

    private View.OnClickListener onCheckCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // CheckStr is rebuilt from the flags in box order, the same order used for CorrectStr,
            // so equal selections give equal strings: boxes 5 and 2 selected give "25".
            CheckStr = "";
            if (box1Selected) {
                CheckStr = "1";
            }
            if (box2Selected) {
                CheckStr = CheckStr + "2";
            }
            if (box3Selected) {
                CheckStr = CheckStr + "3";
            }
            if (box4Selected) {
                CheckStr = CheckStr + "4";
            }
            if (box5Selected) {
                CheckStr = CheckStr + "5";
            }
            if (box6Selected) {
                CheckStr = CheckStr + "6";
            }
            isRecord = true;


            // A correct answer adds to iCorrect only on the first check of the item; the screen
            // then moves to the next item, and setDishplay resets iseq to 0.
            if (CorrectStr.equals(CheckStr)) {
                if (isFirst) {
                    iCorrect++;
                    iseq = 0;
                    isFirst = false;
                }
                playAudio(R.raw.correct);
                iCurrentSeq++;
                setDishplay(iCurrentSeq);
            } else {
                // A wrong check removes first-try credit and adds one to iseq.
                isFirst = false;
                iseq++;
                playAudio(R.raw.wrongit);
            }


            // From the third wrong check on, the expected boxes are highlighted; after a correct
            // check iseq is already 0 here, so nothing is revealed.
            if (iseq > 2) {
                fnInCorrect();
            }
        }

    };
    private View.OnClickListener onRecordingCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            };

    /*****************************
     * Desc. : Audio Streaming
     * Start, Restart, Stop
     *****************************/
    private void beginPlay(String Sound) {
        // The previous player is released first, so a new clip never overlaps the old one.
        killMediaPlayer();

        mPlayer = new MediaPlayer();

        try {
            // setDataSource may throw IOException or IllegalArgumentException for a bad source;
            // both are caught below.
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);

            // On completion the play flags are cleared so the Play button can start the clip
            // again.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    stopPlay();
                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

            // The source is prepared off the main thread and the player starts once it is ready.
            // Any failure below is only printed: isPlaying stays false and mPlayer keeps the
            // unprepared instance.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();
            // isPlaying turns true as soon as preparation is requested, before the clip starts, so
            // Play taps during buffering are ignored.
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
     * Clears the play flags without releasing the player; the next beginPlay releases it.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }


    /**
     * Releases the current player and clears the play flags; the field still refers to the
     * released object, so after the first item mPlayer stays non-null and box taps stay enabled.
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
        // The player is released when the screen is destroyed, so its audio resources are not kept
        // after the screen closes.
        killMediaPlayer();
    }

}
