/*
 * Runs a picture quiz for one lesson, showing one item at a time as four images with a sound and
 * checking which of four boxes the child taps. onSelect fetches the item list for the stored
 * program and lesson, then calls setDishplay(0). setDishplay loads an item's images and sound and
 * sets the expected box number. Each box tap sets CheckNo and calls fnCheck, which credits
 * iCorrect at most once per item and moves to the next item after a short delay. Past the last
 * item, setDishplay works out a percentage score, sends it through onStudySave and shows an end
 * dialog.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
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
import retrofit2.HttpException;
import retrofit2.Response;

public class Alphabet3Activity extends BaseActivity {
    private static final String TAG = Alphabet3Activity.class.getSimpleName();
    /**
     * Intent extra key whose string value is shown as the screen title.
     */
    public static final String EXTRA_NAME = "TITLE";

    private static final String API_KEY = "11111";

    /**
     * Base URL for item images; setDishplay appends a word field and ".jpg", so the word "cat"
     * gives serverUrl + "/Alphabet/cat.jpg".
     */
    private static final String PIC_NO = serverUrl + "/Alphabet/";

    /**
     * Items of the lesson in server order. The field is null until onSelect's response arrives,
     * and the Next and Play handlers check for that before using it.
     */
    private List<Voca> mVocaList;
    private ImageView img1, img2, img3, img4;
    private TextView txtInfo;

    private ImageButton mHome, mList;
    private ImageButton btnPrev, btnNext, mPlay;

    /**
     * Highlight flags for the four answer boxes. Each tap handler clears the other three, so at
     * most one is true once a handler finishes.
     */
    private boolean box1Selected = false;
    private boolean box2Selected = false;
    private boolean box3Selected = false;
    private boolean box4Selected = false;
    /**
     * CorrectNo is the box number expected for the shown item, taken from getAnswerNo and set back
     * to 0 after a match. CheckNo is the number of the box most recently turned on.
     */
    private int CorrectNo = 0;
    private int CheckNo = 0;

    int pos;
    /**
     * isFirst stays true until a wrong tap on the current item. iCorrect therefore counts only
     * items matched with no wrong tap first, and iCurrentSeq is the index of the shown item.
     */
    private boolean isFirst = true;
    private int iCurrentSeq = 0;
    private int iCorrect = 0;
    // Items already counted in iCorrect, so an item answered again after Prev counts once.
    private Set<Integer> mCredited = new HashSet<Integer>();

    /**
     * Sound source of the current item, started by setDishplay and started again by the Play
     * button.
     */
    private String mSound = null;

    TextView title;
    PrefManager prefMan;
    Context context;

    ViewSwitcher mViewSwitcher;
    Animation slide_in_left, slide_out_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removing Title Bar and Set Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Orientation (Portrait/Landscape)
        if(bTablet() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_alphabet3);

        Intent intent = getIntent();
        String TitleName = intent.getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // Step 3 is stored here, and onStudySave later reads it back through getCurrentStep when
        // it saves the score.
        prefMan.setCurrentStep(3);

        title = findViewById(R.id.title);
        title.setText(TitleName);
        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // enqueue returns at once and Retrofit delivers the callback on the main thread after
        // onCreate has finished. That means img1 to img4 and txtInfo, assigned further down, are
        // set before setDishplay uses them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The list button closes this screen and goes back to the previous one.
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
        // With box 2 lit and box 1 tapped, box 1 turns orange, CheckNo becomes 1, fnCheck runs,
        // and then box 2 is painted white and its flag cleared.
        btnBox1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // CheckNo changes only when a box becomes selected. fnCheck still runs on every
                // tap, including one that deselects.
                if (box1Selected == true) {
                    btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box1Selected = false;
                }
                else {
                    btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    box1Selected = true;
                    CheckNo = 1;
                }
                // A match makes fnCheck post setDishplay for the next item. The clearing below
                // runs right away, before that delayed call repaints every box white.
                fnCheck();
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected = false;
                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected = false;
                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected = false;
            }
        });

        btnBox2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (box2Selected == true) {
                    btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box2Selected = false;
                }
                else {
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

        btnBox3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (box3Selected == true) {
                    btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box3Selected = false;
                }
                else {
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
        btnBox4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (box4Selected == true) {
                    btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box4Selected = false;
                }
                else {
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
     * Compares the tapped box with the expected one. For example, with CorrectNo 3, tapping box 3
     * first adds 1 to iCorrect and shows the next item 500 ms later. Tapping box 1 and then box 3
     * plays the wrong sound and then still advances, but gives no credit.
     */
    private void fnCheck() {
        // No item is shown between a right answer and the next item (CorrectNo 0).
        if(CorrectNo == 0) return;
        if(CorrectNo == CheckNo) {
            // Because of the && short-circuit, an item first answered wrongly is not added to
            // mCredited. After Prev it can still earn credit with a clean first try.
            if(isFirst == true && mCredited.add(iCurrentSeq)) {
                iCorrect = iCorrect + 1;
                isFirst = false;
            }

            playAudio(R.raw.correct);
            iCurrentSeq = iCurrentSeq + 1;
            // A CorrectNo of 0 makes the guard above ignore taps during the 500 ms wait, so one
            // item cannot advance twice.
            CorrectNo = 0;

             final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                     // If the screen is closing, no further item is shown and no sound is started.
                     if (isFinishing()) return;
                     setDishplay(iCurrentSeq);
                }
            }, 500);
        }
        else {
            // Any wrong tap gives up credit for this item, even if the right box is tapped
            // afterwards.
            isFirst = false;

            playAudio(R.raw.wrongit);
        }
    }

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prev stops at the first item. The item it reloads gets isFirst set again, so it can
            // be answered once more.
            if(iCurrentSeq > 0) {
                iCurrentSeq = iCurrentSeq - 1;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
               // Next moves on without credit. From the last item it reaches index size, where
               // setDishplay takes its end branch.
               if (mVocaList == null) return;
               iCurrentSeq = iCurrentSeq + 1;
               setDishplay(iCurrentSeq);
        }
    };

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            // The sound plays again from the start through a new player made by beginPlay.
            isPlaying = true;
            beginPlay(mSound);
        }
    };

    MediaPlayer mPlayer;
    boolean isPlaying = false;
    boolean isRestart = false;

    /**
     * Releases the player made by beginPlay. A release exception is only printed, so teardown or
     * the next playback carries on.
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

    private void onSelect(int ProgramNo, int PageNo) {
        // The second child of the switcher stays visible while the request is in flight.
        // onResponse switches back to the first child; a failure shows the network message and
        // closes the screen.
        if (mViewSwitcher.getDisplayedChild() == 0) {
            mViewSwitcher.showNext();
        }

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);
        // The request names the quiz "alphabet3", passes the lesson number as PageNo and asks for
        // items ordered by "OrderNo".
        Call<VocasResponse> call = apiService.getAlphabetList("alphabet3", ProgramNo, PageNo, "OrderNo");

        call.enqueue(new retrofit2.Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // A response that arrives after the screen started closing is dropped without
                // touching its views.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // A non-2xx status goes down the same failure path, so the user sees the
                    // message and the screen closes.
                    onFailure(call, new HttpException(response));
                    return;
                }

                // Showing index 0 matches iCurrentSeq, which is still 0 when the list first
                // arrives.
                mVocaList = response.body().getResults();
                setDishplay(0);

                if (mViewSwitcher.getDisplayedChild() == 1) {
                    mViewSwitcher.showPrevious();
                }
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

    private void setDishplay(int arg) {
        // Indices 0 to size-1 show an item, and any higher index goes to the end branch. With 10
        // items, matching the 10th sets iCurrentSeq to 10 and ends the lesson.
        if (mVocaList.size() > arg) {
            mSound = mVocaList.get(arg).getSound();
            CorrectNo = mVocaList.get(arg).getAnswerNo();

            // The boxes are looked up again because onCreate keeps them only in locals. Painting
            // them white removes the previous highlight.
            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);

            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // The first three images come from word1 to word3 and the fourth from getKWord1, each
            // turned into a URL under PIC_NO.
            String img1url = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
            String img2url = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
            String img3url = PIC_NO + mVocaList.get(arg).getWord3() + ".jpg";
            String img4url = PIC_NO + mVocaList.get(arg).getKWord1() + ".jpg";

            Glide.with(this).load(img1url).into(img1);
            Glide.with(this).load(img2url).into(img2);
            Glide.with(this).load(img3url).into(img3);
            Glide.with(this).load(img4url).into(img4);

            // Reset for every item shown, including one reached again through Prev.
            isFirst = true;
            // The counter is 1-based, so the third of ten items shows "3 of 10". In every call
            // made here, iCurrentSeq equals arg.
            txtInfo.setText((iCurrentSeq + 1) + " of " + mVocaList.size());

            // The item's sound starts on its own as soon as the item is shown.
            beginPlay(mSound);
        }
        else {
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    /**
     * Gets buffering percentages while a source streams; nothing is done with them.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * Each call drops the previous player and builds a new one, so only one item sound is held in
     * mPlayer at a time.
     */
    public void beginPlay(String Sound) {
        killMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    // Completion only resets the flags. The player is kept until the next
                    // beginPlay or onDestroy releases it.
                    stopPlay();
                }
            });

            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            // The source is prepared off the main thread and the player starts once it is ready.
            // Any exception is only printed, so that item plays no sound.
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
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Sends the score along with book, program, lesson, user and step numbers from PrefManager.
     * The result is only logged and the screen does not wait for it.
     */
    private void onStudySave(int score) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(),
                prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);

        call.enqueue(new retrofit2.Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();

                // The message body is read only for status 200; any other status is just logged
                // with its code.
                if(statusCode == 200) {
                    String msg = response.body().getMessage();
                    Log.d(TAG,"##############Number of user received: " + msg);
                }
                else {
                    Log.d(TAG,"##############Number of user ERROR: " + statusCode);
                }
            }

            @Override
            public void onFailure(Call<SaveData> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    private void showEndDialog() {
        // A double divisor avoids integer division. For 7 correct out of 9, 7/9.0*100 is 77.8 and
        // ceil gives 78. An empty list reaches here from setDishplay(0), where 0/0.0 is NaN and
        // the int cast gives 0.
        final double iTotal = mVocaList.size();
        final int score = (int) Math.ceil(iCorrect / iTotal * 100);
        // The save runs on its own while the dialog shows, and neither waits for the other.
        onStudySave(score);

        Bundle b = new Bundle();
        // The dialog receives the score in its arguments bundle under the key "score".
        b.putInt("score", score);

        AlphabetDialogFragment alDialog = new AlphabetDialogFragment();
        alDialog.setArguments(b);
        alDialog.show(getSupportFragmentManager(), "end-dialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the last player, including one still preparing, once the screen is destroyed.
        killMediaPlayer();
     }
}
