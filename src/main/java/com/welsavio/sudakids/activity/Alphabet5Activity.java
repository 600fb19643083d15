/*
 * Runs one multiple-choice quiz screen: it fetches a list of items from the server, shows four
 * pictures and words for each item, plays the item's sound, and checks the tapped box against the
 * item's answer number. onCreate starts onSelect, whose callback stores the list and calls
 * setDishplay(0). Box taps call fnCheck, which on a right answer advances iCurrentSeq and shows
 * the next item after 500 ms. Prev and Next move iCurrentSeq directly. When the index passes the
 * last item, setDishplay plays the finish sound and showEndDialog turns iCorrect into a
 * percentage, posts it through onStudySave and opens the end dialog.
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

public class Alphabet5Activity extends BaseActivity {

    private static final String TAG = Alphabet5Activity.class.getSimpleName();

    private static final String API_KEY = "11111";

    // images
    private static final String PIC_NO = serverUrl + "/Alphabet/";
    /**
     * Intent extra key whose string becomes the title text in onCreate.
     */
    public static final String EXTRA_NAME = "TITLE";
    private List<Voca> mVocaList;
    private ImageView img1, img2, img3, img4;
    private TextView txt1, txt2, txt3, txt4;
    private boolean box1Selected = false;
    private boolean box2Selected = false;
    private boolean box3Selected = false;
    private boolean box4Selected = false;
    private ImageButton btnNext;
    private ImageButton btnPrev;
    private ImageButton mHome;
    private ImageButton mList;
    private ImageButton mPlay;
    Context context;
    private TextView txtInfo;
    /**
     * CorrectNo holds the answer number from getAnswerNo(), and CheckNo holds the box last
     * selected, as a number from 1 to 4.
     */
    private int CorrectNo = 0;
    private int CheckNo = 0;
    /**
     * True from the moment an item is shown until the first wrong tap on it; a right answer earns
     * credit only while it is still true.
     */
    private boolean isFirst = true;
    /**
     * Index into mVocaList of the item on screen; it can reach mVocaList.size(), which setDishplay
     * treats as the end of the lesson.
     */
    private int iCurrentSeq = 0;  // screen seq
    /**
     * Count of items answered right on the first try; showEndDialog divides it by the list size to
     * get the score.
     */
    private int iCorrect = 0;
    /**
     * Items already counted in iCorrect, so an item answered again after Prev counts once.
     */
    private Set<Integer> mCredited = new HashSet<Integer>();

    //음성 재생
    MediaPlayer mPlayer;
    /**
     * Sound source of the item on screen, passed to beginPlay when the item appears and again by
     * the Play button.
     */
    private String mSound = null;

    boolean isPlaying = false;
    boolean isRestart = false;
    PrefManager prefMan;
    int pos;

    TextView title;

    ViewSwitcher mViewSwitcher;
    Animation slide_in_left, slide_out_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Orientation comes from bTablet(): landscape when it returns true, portrait otherwise.
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_alphabet5);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);

        // Step 5 is stored here and read back through getCurrentStep() in onStudySave, so the
        // saved score is filed under this step.
        prefMan.setCurrentStep(5);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request starts before the buttons and views below are looked up; Retrofit delivers
        // its callback on the main thread after onCreate returns, so setDishplay finds those views
        // assigned.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        txt1 = findViewById(R.id.text1);
        txt2 = findViewById(R.id.text2);
        txt3 = findViewById(R.id.text3);
        txt4 = findViewById(R.id.text4);

        txtInfo = findViewById(R.id.txtInfo);

        // 이미지 클릭 이벤트 발생..
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);

        // Tapping a box toggles its highlight. CheckNo is set only when the box becomes selected,
        // but fnCheck runs on every tap. The other three boxes are cleared after the check runs.
        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (box1Selected) {
                    btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box1Selected = false;
                } else {
                    btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    box1Selected = true;
                    CheckNo = 1;
                }
                fnCheck();

                // unCheck all others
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

                // unCheck all others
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

                // unCheck all others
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

                // unCheck all others
                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected = false;
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected = false;
                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected = false;
            }
        });
    }


    private void fnCheck() {
        // No item is shown between a right answer and the next item (CorrectNo 0).
        if(CorrectNo == 0) return;
        // Credit needs both a first try and an item not yet in mCredited, and the add runs only
        // when isFirst holds. Example: a wrong tap and then a right one leaves iCorrect unchanged,
        // and going back with Prev to an item already credited adds nothing.
        if(CorrectNo == CheckNo) {

            if(isFirst && mCredited.add(iCurrentSeq)) {
                iCorrect++;
                isFirst = false;
            }
            playAudio(R.raw.correct);
            // The index advances here rather than inside the delayed task, so the Runnable reads
            // the new index when it runs.
            iCurrentSeq++;
            CorrectNo = 0;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the update if the screen began closing during the 500 ms delay.
                    if (isFinishing()) return;
                    // show the next item after 500ms
                    setDishplay(iCurrentSeq);
                }
            }, 500);
        }
        else {
            // A wrong tap removes the chance of credit for this item, but CorrectNo stays set, so
            // the child can keep tapping until the right box.
            isFirst = false;
            playAudio(R.raw.wrongit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the sound player once the screen is torn down.
        killMediaPlayer();
    }

    private void killMediaPlayer() {
        if(mPlayer!=null) {
            // Release errors are only printed, so teardown carries on.
            try {
                mPlayer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onSelect(int ProgramNo, int PageNo){

        // Child 1 of the switcher stays on screen while the list loads. onResponse switches back
        // to child 0; onFailure shows the network message and closes the screen.
        if(mViewSwitcher.getDisplayedChild()==0) mViewSwitcher.showNext();

        // Passes "alphabet5", the stored program and lesson numbers and "OrderNo" to
        // getAlphabetList; the order of items on screen is the order of the returned list.
        Call<VocasResponse> call = ApiClient.getClient().create(ApiService.class)
                .getAlphabetList("alphabet5", ProgramNo, PageNo, "OrderNo");

        call.enqueue(new Callback<VocasResponse>() {

            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Ignores a response that arrives after the screen began closing.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                // Non-2xx codes go through onFailure as an HttpException, so every kind of failure
                // shows the same message and closes the screen.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                // Shows the first item; an empty list goes straight to the end branch of
                // setDishplay.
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

    private void setDishplay(int arg){
        // An index below the list size shows that item; an index equal to or past the size ends
        // the lesson instead.
        if(mVocaList.size() > arg) {
            mSound = mVocaList.get(arg).getSound();
            CorrectNo = mVocaList.get(arg).getAnswerNo();

            // The boxes are looked up again because onCreate kept them only as local variables.
            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);

            // unCheck all
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Each picture URL is PIC_NO plus the word plus ".jpg"; for a word "cat" it becomes
            // serverUrl + "/Alphabet/cat.jpg".
            String img1url = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
            String img2url = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
            String img3url = PIC_NO + mVocaList.get(arg).getWord3() + ".jpg";
            String img4url = PIC_NO + mVocaList.get(arg).getWord4() + ".jpg";

            Glide.with(this).load(img1url).into(img1);
            Glide.with(this).load(img2url).into(img2);
            Glide.with(this).load(img3url).into(img3);
            Glide.with(this).load(img4url).into(img4);

            String W1 = mVocaList.get(arg).getWord1();
            String W2 = mVocaList.get(arg).getWord2();
            String W3 = mVocaList.get(arg).getWord3();
            String W4 = mVocaList.get(arg).getWord4();

            txt1.setText(W1);
            txt2.setText(W2);
            txt3.setText(W3);
            txt4.setText(W4);

            // A newly shown item gets a fresh first-try chance, including one reached through Prev
            // or Next.
            isFirst = true;

            // Every caller passes iCurrentSeq as arg, so this counter matches the item shown;
            // index 2 of a 10-item list shows "3 of 10".
            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            // The item's sound starts as soon as the item appears, replacing any sound still
            // playing.
            beginPlay(mSound);
        }
        else {
            // End of list: reached after the last right answer, by Next past the last item, or at
            // once for an empty list.
            playAudio(R.raw.finishsong);

            // Call Dialog popup
            showEndDialog();

        }
    }

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Prev stops at the first item, so iCurrentSeq never goes below 0.
            if(iCurrentSeq>0){
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Next does nothing until the list has loaded; it has no upper limit, so stepping past
            // the last item goes to the end branch of setDishplay.
            if (mVocaList == null) return;
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Replays the current item's sound; isPlaying stays true until stopPlay runs on
            // completion.
            if (mVocaList == null) return;
            isPlaying = true;
            beginPlay(mSound);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate( MediaPlayer mp, int percent) {
        }
    };


    /**
     * The previous player is released before a new one is made, so only one sound plays at a time.
     * The source is prepared off the main thread and the player starts once it is ready. Any
     * exception is only logged, and the new player is left unstarted.
     */
    public void beginPlay(String Sound) {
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

    /**
     * Called from the completion listener set in beginPlay; it clears both play flags when a sound
     * ends.
     */
    public void stopPlay(){
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Sends the score along with the stored book, program, lesson, user and step numbers. The
     * reply is only logged and nothing is retried, so the end dialog never waits on it.
     */
    private void onStudySave(int score){

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setStudySave(
                prefMan.getBookNo(),
                prefMan.getProgramNo(),
                prefMan.getLessonNo(),
                prefMan.getUserNo(),
                prefMan.getCurrentStep(),
                score
        );

        call.enqueue(new Callback<SaveData>() {

            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                // Only status 200 reads the message from the body; any other code logs just the
                // status.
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

    // saves the score and shows the end dialog
    private  void showEndDialog() {
        // iTotal is a double so the division is done in floating point; with two ints, any result
        // below a full score would come out as 0. Example: 1 of 3 gives 33.33…, and ceil makes it
        // 34; 3 of 4 gives exactly 75. For an empty list, 0 / 0.0 is NaN, and the int cast turns
        // it into 0.
        double iTotal = mVocaList.size();
        int score = (int) Math.ceil((iCorrect / iTotal) * 100);
        // The save runs in the background, and the dialog opens at once whatever its result.
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);

        AlphabetDialogFragment dialogFragment = new AlphabetDialogFragment ();
        // Supply the score as an argument.
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }
}
