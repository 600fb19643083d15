/*
 * Runs a sentence listening quiz. It loads a list of Sentence items for the stored program and
 * lesson from the server, shows each item as six picture-and-word boxes, and plays the learner's
 * own recording for that item from external storage. The learner toggles boxes, then Check
 * compares the chosen box numbers with the boxes whose word equals the item's answer field.
 * Per-item state (iCurrentSeq, iseq, isFirst, the six selection flags) is shared by the listeners,
 * and setDishplay resets it for every item. After the last item it computes a percentage score
 * from first-try correct answers, posts it to the server and opens the end dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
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
import com.welsavio.sudakids.dialogs.EndDialogUploadFragment;
import com.welsavio.sudakids.dialogs.OptionDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.Sentence;
import com.welsavio.sudakids.models.SentenceResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Sentence4Activity extends BaseActivity {
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Sentence4Activity.class.getSimpleName();
    /**
     * Base URL prefix for the six item pictures; setDishplay appends each picture name from the
     * Sentence item to it.
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture_2013/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture_2013/";
    private static final String API_KEY = "11111";

    TextView title;

    private ImageView img1, img2, img3, img4, img5, img6;
    private TextView txt1, txt2, txt3, txt4, txt5, txt6;

    /**
     * Items of the current lesson, filled only by the list request in onSelect and null until that
     * response arrives.
     */
    private List<Sentence> mVocaList;

    ViewFlipper mViewSwitcher;
    Animation slide_in_left, slide_out_right;

    private String mFileName = null;
    /**
     * Index into mVocaList of the item on screen. It may run one past the last index, which
     * setDishplay treats as the end of the lesson.
     */
    private int iCurrentSeq = 0;
    private int iDuration = 0;
    /**
     * Wrong checks on the current item. Once it passes 2, the correct boxes are revealed and Next
     * is accepted; setDishplay and Reset put it back to 0.
     */
    private int iseq = 0;
    /**
     * Items answered correctly on their first check; the numerator of the final score.
     */
    private int iCorrect = 0;
    /**
     * Box numbers in ascending order whose word equals its answer field, e.g. "25". CheckStr is
     * built the same way from the selected boxes, so a plain string compare decides the answer.
     */
    private String CorrectStr = null;
    private String CheckStr = null;
    private String mSound = null;

    /**
     * One flag per box, mirrored by the box background: orange when set, white when clear.
     */
    private boolean isBox1Selected = false;
    private boolean isBox2Selected = false;
    private boolean isBox3Selected = false;
    private boolean isBox4Selected = false;
    private boolean isBox5Selected = false;
    private boolean isBox6Selected = false;
    /**
     * True until the first check on the current item, so only a first-try success adds to
     * iCorrect.
     */
    private boolean isFirst = true;

    /**
     * Folder on external storage where the learner's recordings are looked up; mFileName is
     * appended to it.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";
    /**
     * Player for the recording. The box listeners treat a non-null value as a sign that beginPlay
     * has created a player on this screen.
     */
    MediaPlayer mPlayer;

    private ImageButton mList;
    private ImageButton mReset;
    private ImageButton mHome;

    private ImageButton mOption;
    private ImageButton mClose;

    private ImageButton btnCheck;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnPlay;
    private ImageButton btnSetting;
    private TextView txtInfo;

    boolean isRecord = false;
    /**
     * Set once playback starts and cleared on completion or release. setDishplay and Play do not
     * start a second playback while it is true.
     */
    boolean isPlaying = false;
    boolean isRestart = false;

    PrefManager prefMan;

    Context context;

    int pos;

    /**
     * Builds the full-screen quiz screen, stores step 9, starts the list request and wires the
     * buttons and the six answer boxes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_sentence4);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);

        // The step is stored before onSelect runs, because the list request sends
        // prefMan.getCurrentStep(), and so does onStudySave with the score.
        prefMan.setCurrentStep(9);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        // Close the list screen
        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request is asynchronous and Retrofit delivers its callback on the main thread after
        // onCreate returns, so the views found below are set by the time setDishplay uses them.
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

        // Each box is a ViewGroup whose background shows its selection state; the same ids are
        // looked up again in Reset, setDishplay and fnInCorrect.
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);
        final ViewGroup btnBox5 = findViewById(R.id.box5);
        final ViewGroup btnBox6 = findViewById(R.id.box6);

        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is refused with a toast until a MediaPlayer exists, that is, until
                // beginPlay has got past its file check once on this screen.
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_LONG).show();
                } else {
                    // Tapping toggles the box: white to orange selects it, orange to white clears
                    // it.
                    if (isBox1Selected) {
                        btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        isBox1Selected = false;
                    } else {
                        btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                        isBox1Selected = true;
                    }
                }
            }
        });

        // Same toggle as box 1, here for box 2; boxes 3 to 6 below follow the same pattern, each
        // with its own flag.
        btnBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_LONG).show();
                } else {
                    if (isBox2Selected) {
                        btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        isBox2Selected = false;
                    } else {
                        btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
                        isBox2Selected = true;
                    }
                }
            }
        });

        btnBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_LONG).show();
                } else {
                    if (isBox3Selected) {
                        btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        isBox3Selected = false;
                    } else {
                        btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
                        isBox3Selected = true;
                    }
                }
            }
        });
        btnBox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_LONG).show();
                } else {
                    if (isBox4Selected) {
                        btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        isBox4Selected = false;
                    } else {
                        btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
                        isBox4Selected = true;
                    }
                }
            }
        });
        btnBox5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_LONG).show();
                } else {
                    if (isBox5Selected) {
                        btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        isBox5Selected = false;
                    } else {
                        btnBox5.setBackgroundColor(Color.parseColor("#FF8000"));
                        isBox5Selected = true;
                    }
                }
            }
        });
        btnBox6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    Toast.makeText(getApplicationContext(), "먼저 오디오를 듣고 선택하세요.", Toast.LENGTH_LONG).show();
                } else {
                    if (isBox6Selected) {
                        btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        isBox6Selected = false;
                    } else {
                        btnBox6.setBackgroundColor(Color.parseColor("#FF8000"));
                        isBox6Selected = true;
                    }
                }
            }
        });

    }

    // Reset
    private View.OnClickListener onResetCliked = new View.OnClickListener() {
        // Clears every selection and its orange background without changing the item shown.
        public void onClick(View v) {

            CheckStr = "";
            isBox1Selected = false;
            isBox2Selected = false;
            isBox3Selected = false;
            isBox4Selected = false;
            isBox5Selected = false;
            isBox6Selected = false;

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

            // Zeroing iseq also means Next is refused again until three more wrong checks on this
            // item.
            iseq = 0;
        }
    };

    // Previous item
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    // Next item, only allowed after three wrong answers
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        public void onClick(View v) {
            if (iseq > 2) {
                // Skipping this way adds nothing to iCorrect. When iCurrentSeq passes the last
                // index, setDishplay shows the end dialog instead of an item.
                iCurrentSeq++;
                setDishplay(iCurrentSeq);
            }
        }
    };

    // Play
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        public void onClick(View v) {
            // Play only replays the recording for the current item. Without the file it just shows
            // a toast, and while a playback is running it does nothing.
            File files = new File(RECORDED_FILE + mFileName);
            if(!files.exists()) {
                Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
            } else {
                if(!isPlaying) {
                    beginPlay(mSound);
                }
            }
        }
    };

    // Check
    private View.OnClickListener onCheckCliked = new View.OnClickListener() {
        public void onClick(View v) {
            // CheckStr is rebuilt in box order, so selecting box 5 and then box 2 still gives
            // "25", matching how setDishplay builds CorrectStr.
            CheckStr = "";

            if (isBox1Selected) {
                CheckStr = "1";
            }
            if (isBox2Selected) {
                CheckStr = CheckStr + "2";
            }
            if (isBox3Selected) {
                CheckStr = CheckStr + "3";
            }
            if (isBox4Selected) {
                CheckStr = CheckStr + "4";
            }
            if (isBox5Selected) {
                CheckStr = CheckStr + "5";
            }
            if (isBox6Selected) {
                CheckStr = CheckStr + "6";
            }

            isRecord = true;
            // An exact match is needed, so a missing or extra box gives a different string. If no
            // word matches its answer field, CorrectStr is empty and only an empty selection
            // passes.
            if(CorrectStr.equals(CheckStr)) {
                // Only a correct first check counts. After a wrong check isFirst is false, so a
                // later correct check advances without scoring.
                if(isFirst) {
                    iCorrect++;
                    iseq = 0;
                    isFirst = false;
                }

                playAudio(R.raw.correct);
                // A correct check always advances, also after earlier wrong checks; setDishplay
                // then resets the per-item state.
                iCurrentSeq++;
                setDishplay(iCurrentSeq);
            } else {
                // Any wrong check uses up the first try for this item.
                isFirst = false;
                iseq++;
                playAudio(R.raw.wrongit);
            }

            // On the third wrong check (iseq 3) the correct boxes are painted; each later wrong
            // check paints them again.
            if(iseq > 2) {
                fnInCorrect();
            }
        }
    };

    // Record
    private View.OnClickListener onRecordingCliked = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    /**
     * Requests the sentence list for the given program and lesson, then shows the first item.
     */
    private void onSelect(int ProgramNo, int PageNo) {
        // While the request runs, the flipper shows its second child. It returns to the first
        // child when the list arrives. On failure the screen closes.
        if(mViewSwitcher.getDisplayedChild()==0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        String mode = "";

        // The mode text follows the stored program number: 42 gives Vowel, 43 gives Blend, 44
        // gives Consonant, and any other number sends an empty mode. The ProgramNo argument is
        // sent separately.
        if(prefMan.getProgramNo() == 42) {
            mode = "Vowel";
        }
        if(prefMan.getProgramNo() == 43) {
            mode = "Blend";
        }
        if(prefMan.getProgramNo() == 44) {
            mode = "Consonant";
        }

        Call<SentenceResponse> call = apiService.getSentenceList(mode, ProgramNo, PageNo, "OrderNo2", prefMan.getCurrentStep());

        call.enqueue(new Callback<SentenceResponse>() {
            @Override
            public void onResponse(Call<SentenceResponse> call, Response<SentenceResponse> response) {
                // A response that arrives after the screen has started closing is dropped, so no
                // views are touched.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // Non-2xx answers take the same path as network errors: a toast, then the
                    // screen closes.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();

                // Child 1 is the loading view shown before the request; switching back to child 0
                // reveals the quiz.
                if(mViewSwitcher.getDisplayedChild()==1) {
                    mViewSwitcher.showPrevious();
                }

                // Index 0 matches iCurrentSeq, which is still 0 here, so the counter reads 1 /
                // size. With an empty list setDishplay goes straight to the end dialog.
                setDishplay(0);
            }

             @Override
            public void onFailure(Call<SentenceResponse> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                // The screen cannot work without the list, so it closes.
                finish();
            }
        });
    }


    /**
     * Posts the final score together with the stored book, program, lesson, user and step numbers.
     * The result only reaches the log; the end dialog opens regardless.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);

        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();

                // Only status 200 reads the body message; any other code is logged by its number.
                if(statusCode == 200) {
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
     * Shows item arg, or ends the lesson when arg is at or past the list size. For an item it
     * loads the pictures and words, derives CorrectStr, resets all per-item state and plays the
     * recording if the file is present.
     */
    private void setDishplay(int arg) {
        if( mVocaList.size() > arg) {

            mSound = mVocaList.get(arg).getSoundNo();
            // Picture names are appended to PIC_NO as they are, and Glide loads each one into its
            // box asynchronously.
            String P1 = PIC_NO + mVocaList.get(arg).getP1();
            String P2 = PIC_NO + mVocaList.get(arg).getP2();
            String P3 = PIC_NO + mVocaList.get(arg).getP3();
            String P4 = PIC_NO + mVocaList.get(arg).getP4();
            String P5 = PIC_NO + mVocaList.get(arg).getP5();
            String P6 = PIC_NO + mVocaList.get(arg).getP6();

            int OrderNo = mVocaList.get(arg).getOrderNo();

            Glide.with(this)
                    .load(P1)
                    .into(img1);

            Glide.with(this)
                    .load(P2)
                    .into(img2);

            Glide.with(this)
                    .load(P3)
                    .into(img3);

            Glide.with(this)
                    .load(P4)
                    .into(img4);

            Glide.with(this)
                    .load(P5)
                    .into(img5);

            Glide.with(this)
                    .load(P6)
                    .into(img6);

            String W1 = mVocaList.get(arg).getW1();
            String W2 = mVocaList.get(arg).getW2();
            String W3 = mVocaList.get(arg).getW3();
            String W4 = mVocaList.get(arg).getW4();
            String W5 = mVocaList.get(arg).getW5();
            String W6 = mVocaList.get(arg).getW6();

            // Box i belongs to the answer when its word Wi equals the item's Ai. For example, if
            // only W2 and W5 match, CorrectStr is "25".
            CorrectStr = "";
            if(W1.equals(mVocaList.get(arg).getA1())) {
                CorrectStr = "1";
            }
            if(W2.equals(mVocaList.get(arg).getA2())) {
                CorrectStr = CorrectStr + "2";
            }
            if(W3.equals(mVocaList.get(arg).getA3())) {
                CorrectStr = CorrectStr + "3";
            }
            if(W4.equals(mVocaList.get(arg).getA4())) {
                CorrectStr = CorrectStr + "4";
            }
            if(W5.equals(mVocaList.get(arg).getA5())) {
                CorrectStr = CorrectStr + "5";
            }
            if(W6.equals(mVocaList.get(arg).getA6())) {
                CorrectStr = CorrectStr + "6";
            }

            txt1.setText(W1);
            txt2.setText(W2);
            txt3.setText(W3);
            txt4.setText(W4);
            txt5.setText(W5);
            txt6.setText(W6);

            // The counter is 1-based: iCurrentSeq 0 with 9 items reads "1 / 9".
            txtInfo.setText(iCurrentSeq + 1 + " / " + mVocaList.size());

            // The recording name combines user, program, lesson and item order. For example, user
            // 15, program 42, lesson 3 and OrderNo 7 give "15-kids-42-3-S-7.mp3".
            mFileName = prefMan.getUserNo() + "-kids-" + prefMan.getProgramNo() + "-" + prefMan.getLessonNo() + "-S-" + OrderNo + ".mp3";

            // Every new item starts with a fresh first try, no selection and white boxes.
            isFirst = true;

            CheckStr = "";
            isBox1Selected = false;
            isBox2Selected = false;
            isBox3Selected = false;
            isBox4Selected = false;
            isBox5Selected = false;
            isBox6Selected = false;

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

            // From the second item on, playback starts here. beginPlay itself checks the file and
            // shows a toast when it is missing.
            if(iCurrentSeq > 0) {
                beginPlay(mSound);
            }

            isRecord = false;
            iseq = 0;

            // For the first item this is the only start. For later items a successful beginPlay
            // above has already set isPlaying, so playback is not started twice.
            File files = new File(RECORDED_FILE + mFileName);
            if(!files.exists()) {
                Toast.makeText(getApplicationContext(), "녹음 파일이 없습니다. 녹음을 한 후 퀴즈를 진행하세요.", Toast.LENGTH_LONG).show();
            } else {
                if(!isPlaying) {
                    beginPlay(mSound);
                }
            }

        } else {
            // iCurrentSeq past the last item ends the lesson.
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

    private void showEndDialog() {
        // The score is the percentage of first-try correct items, rounded up: 7 of 9 gives 77.8,
        // reported as 78. Dividing by a double keeps the fraction; with an empty list 0/0.0 is
        // NaN, and the int cast gives 0.
        double iTotal = mVocaList.size();
        int score = (int)Math.ceil(iCorrect / iTotal * 100);

        // The save request runs in the background while the dialog opens with the same score.
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);

        EndDialogUploadFragment dialogFragment = new EndDialogUploadFragment();

        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    /**
     * Reveals the answer by painting orange exactly the boxes whose number appears in CorrectStr
     * and white the rest. The selection flags are not changed.
     */
    private void fnInCorrect() {
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);
        final ViewGroup btnBox5 = findViewById(R.id.box5);
        final ViewGroup btnBox6 = findViewById(R.id.box6);

        if(CorrectStr.contains("1")) btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
        else  btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));

        if(CorrectStr.contains("2")) btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
        else  btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));

        if(CorrectStr.contains("3")) btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
        else  btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));

        if(CorrectStr.contains("4")) btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
        else  btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

        if(CorrectStr.contains("5")) btnBox5.setBackgroundColor(Color.parseColor("#FF8000"));
        else  btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));

        if(CorrectStr.contains("6")) btnBox6.setBackgroundColor(Color.parseColor("#FF8000"));
        else  btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Releases any previous player, then plays the current item's recording found at RECORDED_FILE
     * plus mFileName.
     */
    public void beginPlay(String Sound) {
        killMediaPlayer();

        File files = new File(RECORDED_FILE + mFileName);
        // Without the file it returns after the toast. No new player is started, and isPlaying
        // stays false after the release above.
        if(!files.exists()) {
            Toast.makeText(getApplicationContext(), "먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
            return;
        }

        mPlayer = new MediaPlayer();

        try {
            mPlayer.setDataSource(RECORDED_FILE + mFileName);
            mPlayer.setLooping(false);
            // When playback ends, the flags are cleared and Check is made visible.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    Log.v("iPlaySeq" , "::");
                    stopPlay();
                    btnCheck.setVisibility(View.VISIBLE);
                }
            });

            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

            // prepare() is synchronous, which suits a local file, and getDuration is only valid
            // after it.
            mPlayer.prepare();
            mPlayer.start();
            iDuration = mPlayer.getDuration();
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

    /**
     * Clears the playback flags without releasing the player; the next beginPlay or onDestroy
     * releases it.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Releases the player and clears the flags. The mPlayer reference itself is not set to null.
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
     * Releases the player so that audio does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
    }

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        }
    };
}
