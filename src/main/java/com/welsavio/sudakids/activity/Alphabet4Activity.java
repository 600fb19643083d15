/*
 * Runs a sequencing exercise: six pictures are loaded from a server list, and the child must tap
 * their boxes in the order given by each entry's OrderNo. onCreate sets up the full-screen layout,
 * records step 4 in PrefManager and calls onSelect. The Retrofit callback in onSelect stores
 * mVocaList and calls setDishplay, which fills the six images and the Order array. Each box tap
 * goes to fnCheck, which compares that box's Order value with iOrderNo, plays the correct or wrong
 * sound, and advances. Finishing the sequence, or paging past the list with Next, leads to
 * showEndDialog, which posts a score of 100 and opens the end dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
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
import android.widget.ViewFlipper;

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
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Alphabet4Activity extends BaseActivity {

    Context context;

    /**
     * Intent extra key whose string value becomes the header title.
     */
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Alphabet4Activity.class.getSimpleName();
    PrefManager prefMan;
    /**
     * Base path for picture URLs: setDishplay appends each entry's Word1 to it. It is built once
     * when the class loads, from serverUrl.
     */
    private static final String PIC_NO = serverUrl + "/Alphabet/";
    /**
     * Server entries for this lesson. It stays null until onSelect's response arrives, which is
     * why Next and Reset return early while it is null.
     */
    private List<Voca> mVocaList;
    /**
     * Page index moved by Prev and Next. setDishplay only uses it to decide whether to show a
     * round or the end dialog.
     */
    private int iCurrentSeq = 0;
    /**
     * Counts finished rounds. fnCheck raises it at most once per round, because isFirst is cleared
     * after the increment and only setDishplay sets it again.
     */
    private int iCorrect = 0;

    private String CorrectStr = null;
    private String CheckStr = null;
    private String mSound = null;
    private boolean isBox1Done = false;
    private boolean isBox2Done = false;
    private boolean isBox3Done = false;
    private boolean isBox4Done = false;
    private boolean isBox5Done = false;
    private boolean isBox6Done = false;
    private boolean isFirst = true;

    boolean isRecord = false;

    TextView title;
    int pos;

    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private ImageView img5;
    private ImageView img6;

    private TextView txtInfo;


    private ImageButton mHome;
    private ImageButton mOption;
    private ImageButton mList;
    private ImageButton mClose;

    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnCheck;
    private ImageButton btnPlay;
    private ImageButton mReset;


    ViewFlipper mViewSwitcher;
    Animation slide_in_left, slide_out_right;

    MediaPlayer mPlayer;
    /**
     * Next OrderNo the child must tap. setDishplay sets it to 1 and each correct tap adds 1, so it
     * reads 7 once six correct taps are made.
     */
    private int iOrderNo = 0;
    /**
     * OrderNo of each box: index 0 to 5 matches box1 to box6, filled from the first six list
     * entries.
     */
    private int[] Order = new int[6];

    /**
     * Set as soon as beginPlay starts preparing, before any sound is heard. It is cleared by
     * stopPlay or killMediaPlayer.
     */
    boolean isPlaying = false;
    boolean isRestart = false;


    /**
     * Screen orientation follows bTablet from the base activity: landscape when it is true,
     * portrait otherwise. onSelect runs before img1 to img6 and txtInfo are looked up below. Its
     * response handling writes to those views, so it relies on the callback running after onCreate
     * has assigned them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_alphabet4);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // Step 4 is the value onStudySave later sends as the current step.
        prefMan.setCurrentStep(4);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        // The list button just closes this screen.
        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mViewSwitcher = this.findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The lesson number from preferences is passed as the page number of the request.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);
        txtInfo = findViewById(R.id.txtInfo);
        mReset = findViewById(R.id.btnReset);
        mReset.setOnClickListener(onResetCliked);

        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);
        img4 = findViewById(R.id.img4);
        img5 = findViewById(R.id.img5);
        img6 = findViewById(R.id.img6);

        txtInfo = findViewById(R.id.txtInfo);

        ViewGroup btnBox1 = findViewById(R.id.box1);
        ViewGroup btnBox2 = findViewById(R.id.box2);
        ViewGroup btnBox3 = findViewById(R.id.box3);
        ViewGroup btnBox4 = findViewById(R.id.box4);
        ViewGroup btnBox5 = findViewById(R.id.box5);
        ViewGroup btnBox6 = findViewById(R.id.box6);

        // Each box passes its zero-based index, which fnCheck uses both to look up Order and to
        // choose which box to color.
        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCheck(0);

            }
        });

        btnBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCheck(1);
            }
        });

        btnBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCheck(2);
            }
        });

        btnBox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCheck(3);
            }
        });

        btnBox5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCheck(4);
            }
        });

        btnBox6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCheck(5);
            }
        });
    }

    // Boxes must be tapped in ascending OrderNo; after all six are correct the lesson ends
    private void fnCheck(int iSelected){
        ViewGroup btnBox1 = findViewById(R.id.box1);
        ViewGroup btnBox2 = findViewById(R.id.box2);
        ViewGroup btnBox3 = findViewById(R.id.box3);
        ViewGroup btnBox4 = findViewById(R.id.box4);
        ViewGroup btnBox5 = findViewById(R.id.box5);
        ViewGroup btnBox6 = findViewById(R.id.box6);

        // A tap matches only when the box's OrderNo equals the expected one. Example: with Order =
        // {3,1,2,6,4,5}, the first correct tap is box2 (Order[1] = 1), then box3, then box1.
        // Tapping an already colored box again plays the wrong sound, because its value is now
        // below iOrderNo.
        if(iOrderNo == Order[iSelected]){
            // Releasing the previous clip first stops it and frees its player before the next
            // sound starts.
            killMediaPlayer();
            mPlayer = MediaPlayer.create(Alphabet4Activity.this, R.raw.correct);
            mPlayer.start();


            iOrderNo++;

            // Orange marks a box as done; setDishplay paints all six back to black.
            if(iSelected == 0)btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
            if(iSelected == 1)btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
            if(iSelected == 2)btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
            if(iSelected == 3)btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
            if(iSelected == 4)btnBox5.setBackgroundColor(Color.parseColor("#FF8000"));
            if(iSelected == 5)btnBox6.setBackgroundColor(Color.parseColor("#FF8000"));

            // 7 means the values 1 through 6 have all been matched in sequence. If the data lacks
            // one of those values, the count cannot reach 7.
            if(7 == iOrderNo){
                if(isFirst){
                    iCorrect++;
                    isFirst = false;
                }
                // The 500 ms delay lets the correct sound start before the finish song and dialog.
                // The isFinishing check skips them if the screen is already closing.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        playAudio(R.raw.finishsong);
                        showEndDialog();
                    }
                }, 500L);

            }

        }else{
            killMediaPlayer();
            mPlayer = MediaPlayer.create(Alphabet4Activity.this, R.raw.wrongit);
            mPlayer.start();
        }

    }

    private void onSelect(int ProgramNo, int PageNo) {
        // Child 1 stays on screen while the request is pending, and onResponse switches back to
        // child 0. On failure the screen shows the network message and closes.
        if ( mViewSwitcher.getDisplayedChild()==0 ) {
            mViewSwitcher.showNext();
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // The request names the "alphabet4" exercise and passes "OrderNo" as its last argument.
        Call<VocasResponse> call = apiService.getAlphabetList("alphabet4",ProgramNo,PageNo,"OrderNo");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Responses that arrive after the screen started closing are ignored, so no views
                // are touched on a finishing activity.
                if (isFinishing()) return;
                int statusCode = response.code();
                if (statusCode == 200) {
                    Log.d(TAG, String.valueOf(statusCode));
                }else{
                    Log.d(TAG, String.valueOf(statusCode));
                }
                // Non-2xx responses are wrapped in HttpException and sent through onFailure. They
                // get the same toast-and-close handling as network errors.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                if ( mViewSwitcher.getDisplayedChild()==1 ) {
                    mViewSwitcher.showPrevious();
                }
                // Each load starts at round 0, which resets iOrderNo and the box colors.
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
     * Records the result on the server, using book, program, lesson and user from preferences plus
     * the step set in onCreate. The outcome is only logged; nothing on screen waits for it, and a
     * failure does not stop the end dialog.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // On status 200, the message from the body is logged.
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg);
                }else{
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
     * Shows a fresh round while arg is below the list size; otherwise it ends the lesson. The six
     * pictures and orders always come from entries 0 to 5, whatever arg is, so the list needs at
     * least six entries and arg only decides which branch runs. Example: with six entries, Next
     * moves arg through 1 to 5, each time redrawing the same six pictures and resetting the round;
     * at 6 the end branch runs.
     */
    private void setDishplay(int arg) {

        if (mVocaList.size() > arg) {

            String P1 = PIC_NO + mVocaList.get(0).getWord1();
            String P2 = PIC_NO + mVocaList.get(1).getWord1();
            String P3 = PIC_NO + mVocaList.get(2).getWord1();
            String P4 = PIC_NO + mVocaList.get(3).getWord1();
            String P5 = PIC_NO + mVocaList.get(4).getWord1();
            String P6 = PIC_NO + mVocaList.get(5).getWord1();

            Glide.with(this).load(P1).into(img1);
            Glide.with(this).load(P2).into(img2);
            Glide.with(this).load(P3).into(img3);
            Glide.with(this).load(P4).into(img4);
            Glide.with(this).load(P5).into(img5);
            Glide.with(this).load(P6).into(img6);


            // Resetting iOrderNo, isFirst and the black backgrounds starts the round over. Reset,
            // Prev and Next therefore also discard any partial progress.
            iOrderNo = 1;
            Order[0] = mVocaList.get(0).getOrderNo();
            Order[1] = mVocaList.get(1).getOrderNo();
            Order[2] = mVocaList.get(2).getOrderNo();
            Order[3] = mVocaList.get(3).getOrderNo();
            Order[4] = mVocaList.get(4).getOrderNo();
            Order[5] = mVocaList.get(5).getOrderNo();

            txtInfo.setText("1 / 1");
            isFirst = true;

            ViewGroup btnBox1 = findViewById(R.id.box1);
            ViewGroup btnBox2 = findViewById(R.id.box2);
            ViewGroup btnBox3 = findViewById(R.id.box3);
            ViewGroup btnBox4 = findViewById(R.id.box4);
            ViewGroup btnBox5 = findViewById(R.id.box5);
            ViewGroup btnBox6 = findViewById(R.id.box6);

            btnBox1.setBackgroundColor(Color.parseColor("#000000"));
            btnBox2.setBackgroundColor(Color.parseColor("#000000"));
            btnBox3.setBackgroundColor(Color.parseColor("#000000"));
            btnBox4.setBackgroundColor(Color.parseColor("#000000"));
            btnBox5.setBackgroundColor(Color.parseColor("#000000"));
            btnBox6.setBackgroundColor(Color.parseColor("#000000"));

        } else {
            // Reached when Next moves past the list. Each further Next tap lands here again and
            // shows the end dialog again.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    private void showEndDialog() {
        // The score is fixed at 100 regardless of wrong taps. It is both saved and passed to the
        // dialog under the "score" key.
        int score = 100;
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);
        AlphabetDialogFragment dialog = new AlphabetDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "end-dialog");
    }

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Prev needs no null check: iCurrentSeq rises above 0 only through Next, which returns
            // early until mVocaList is loaded.
            if (iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (mVocaList == null) return;
            // iCurrentSeq has no upper bound; setDishplay turns any value at or beyond the list
            // size into the end dialog.
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    private View.OnClickListener onResetCliked = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (mVocaList == null) return;
            // Reset restarts the round from entry 0 but leaves iCurrentSeq unchanged.
            setDishplay(0);
        }
    };

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Taps during preparation or playback are ignored, because isPlaying is set as soon as
            // preparation begins.
            if (!isPlaying) {
                beginPlay(mSound);
            }
        }
    };

    /**
     * Streams Sound from the given path or URL. The player is prepared asynchronously and
     * onPrepared starts it, so this method returns before any sound plays. When playback ends,
     * stopPlay clears the flags. If setDataSource or prepareAsync throws, the trace is printed and
     * isPlaying is not set, so the next tap tries again.
     */
    private void beginPlay(String Sound) {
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

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

        }
    };

    /**
     * Clears the flags but keeps the player; it is released only by killMediaPlayer.
     */
    private void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Releases the current player. Afterwards mPlayer still refers to the released object, so each
     * caller here assigns a fresh player before playing again. If release throws, the trace is
     * printed and the flags are left as they were.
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
     * Releases the player so a clip cannot keep playing after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
    }

}
