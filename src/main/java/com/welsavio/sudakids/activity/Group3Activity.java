/*
 * Runs a picture quiz. It loads a list of items from the server for the program and lesson stored
 * in preferences, then shows each item as four pictures with words and plays the item's sound. The
 * player taps the box they think is right. A right pick on the first try scores the item, and
 * after a short pause the next item is drawn. Once the index runs past the list, a percentage
 * score is posted back to the server and shown in a dialog. The quiz flow is driven by fields
 * shared between the click handlers and the display code: the current index, the open answer
 * number, the first-try flag and the set of credited items.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class Group3Activity extends BaseActivity {
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Group3Activity.class.getSimpleName();
    private static final String PIC_NO = serverUrl + "/ABCPicture/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture/";

    private List<Voca> mVocaList;
    private ImageButton btnPrev, btnNext, mList, mHome;
    private ImageButton mPlay;
    private ImageView img1, img2, img3, img4;
    private TextView txt1, txt2, txt3, txt4;
    private TextView txtInfo;
    private boolean box1Selected = false;
    private boolean box2Selected = false;
    private boolean box3Selected = false;
    private boolean box4Selected = false;
    /**
     * CorrectNo holds the answer number of the shown item, and 0 means no question is open.
     * CheckNo holds the number of the box the player last turned on.
     */
    private int CorrectNo = 0, CheckNo = 0;
    /**
     * True from the moment an item is drawn until its first pick, right or wrong. Only a right
     * pick made while it is still true can score.
     */
    private boolean isFirst = true;
    private HashSet<Integer> mCredited = new HashSet<Integer>();   // items already counted in iCorrect
    /**
     * iCurrentSeq is the index into mVocaList. It may equal or pass the list size, which sends
     * setDishplay to the end branch. iCorrect counts first-try right answers and is the numerator
     * of the final score.
     */
    private int iCurrentSeq = 0, iCorrect = 0;
    private String mSound = null;
    MediaPlayer mPlayer;
    PrefManager prefMan;
    ViewSwitcher mViewSwitcher;
    Animation slide_in_left, slide_out_right;
    TextView title;

    boolean isPlaying = false;
    boolean isRestart = false;
    Context context;
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // bTablet comes from the superclass. Tablets are locked to landscape and other devices to
        // portrait.
        if(bTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_voca21);

        String TitleName = getIntent().getStringExtra(EXTRA_NAME);
        prefMan = new PrefManager(this);
        // The step stored here is read back in onStudySave as the step the score is saved under.
        prefMan.setCurrentStep(3);

        title = findViewById(R.id.title);
        title.setText(TitleName);


        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request runs asynchronously and its callback reaches the main thread only after
        // onCreate returns. So the image and text views found below are set before setDishplay
        // first uses them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new OnClickListener() {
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
        txt1 = findViewById(R.id.text1);
        txt2 = findViewById(R.id.text2);
        txt3 = findViewById(R.id.text3);
        txt4 = findViewById(R.id.text4);
        txtInfo = findViewById(R.id.txtInfo);


        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);


        // Each box toggles between orange (chosen) and white. Clearing an orange box leaves
        // CheckNo unchanged, so fnCheck runs again with the same number. The other three boxes are
        // then turned white, so at most one box stays orange. setDishplay repaints the boxes but
        // leaves the boxNSelected flags as they were.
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
     * CheckNo keeps the number of the last box turned orange; a click that clears a box still
     * runs this check with that number.
     */
    private void fnCheck() {
        if (CorrectNo == 0) return;    // answered: no question shown until the next is drawn
        // Example: the answer is 3. A tap on box 2 clears isFirst and plays the wrong sound. A
        // later tap on box 3 advances the quiz but adds nothing to iCorrect.
        if (CorrectNo == CheckNo) {
            // Only a right answer on the first try counts toward the score
            if (isFirst == true && mCredited.add(iCurrentSeq)) {
                iCorrect += 1;
                isFirst = false;
            }

            playAudio(R.raw.correct);

            // Closing the question at once stops further taps during the 500 ms wait from scoring
            // or advancing again.
            CorrectNo = 0;
            // The index moves now, and the delayed runnable draws whatever iCurrentSeq holds when
            // it runs.
            iCurrentSeq++;
            // The no-argument Handler binds to the looper of the calling thread, here the main
            // thread that runs click listeners.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips drawing if the screen is already closing during the delay.
                    if (isFinishing()) return;
                    setDishplay(iCurrentSeq);
                }
            }, 500);

        } else {
            // Any wrong pick loses the item's credit, even if the right box is chosen afterwards.
            isFirst = false;
            playAudio(R.raw.wrongit);
        }
    }

    /**
     * Releases the previous player before a new one is made. Errors from release are printed and
     * ignored, and the field is then replaced by beginPlay.
     */
    private void killMediaPlayer() {
        if(mPlayer!=null) {
            try {
                mPlayer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the second child of the switcher while the list loads and goes back to the first when
     * the response arrives; on failure it tells the network message and closes the screen.
     */
    private void onSelect(int ProgramNo, int PageNo) {
        // Switches only from the first child, so a repeated call does not move the switcher past
        // the loading view.
        if(mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);
        // Asks for the "Group" list of this program and page, ordered by "OrderNo".
        Call<VocasResponse> call = apiService.getVocasList("Group", ProgramNo, PageNo, "OrderNo");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // A response arriving after the screen started closing is dropped.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                if (!response.isSuccessful()) {
                    // Any non-2xx status goes down the same path as a network failure: it logs,
                    // shows the message and closes the screen.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // mVocaList is only ever set here, and setDishplay needs it set before it runs.
                mVocaList = response.body().getResults();
                setDishplay(0);
                if(mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();

            }

            @Override
            public void onFailure(Call<VocasResponse> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
                // Shows a short message asking the user to check the internet connection, then
                // closes the activity.
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Example: with 10 items, arg 0 to 9 shows an item. Arg 10 or more plays the finish song and
     * runs showEndDialog, which posts the score and opens the dialog each time this branch is
     * reached.
     */
    private void setDishplay(int arg) {
        if(mVocaList.size()>arg) {
            mSound = mVocaList.get(arg).getSound();
            // Opens the question: from here fnCheck compares picks against this answer number.
            CorrectNo = mVocaList.get(arg).getAnswerNo();

            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);

            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Each picture URL is the shared picture folder plus the item's word and ".jpg". Glide
            // loads the pictures into the four image views asynchronously.
            String img1url = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
            String img2url = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
            String img3url = PIC_NO + mVocaList.get(arg).getWord3() + ".jpg";
            String img4url = PIC_NO + mVocaList.get(arg).getWord4() + ".jpg";

            Glide.with(this).load(img1url).into(img1);
            Glide.with(this).load(img2url).into(img2);
            Glide.with(this).load(img3url).into(img3);
            Glide.with(this).load(img4url).into(img4);

            String W1 = mVocaList.get(arg).getKWord1();
            String W2 = mVocaList.get(arg).getKWord2();
            String W3 = mVocaList.get(arg).getKWord3();
            String W4 = mVocaList.get(arg).getKWord4();

            txt1.setText(W1);
            txt2.setText(W2);
            txt3.setText(W3);
            txt4.setText(W4);

            // Redrawing an item through Prev resets the first-try flag too, but mCredited stops
            // that item from being counted twice.
            isFirst = true;
            // Shows a 1-based position built from iCurrentSeq, for example index 0 of 12 shows "1
            // of 12".
            txtInfo.setText((iCurrentSeq+1) + " of " + mVocaList.size());

            // The item's sound starts on its own each time an item is drawn.
            beginPlay(mSound);
        } else {
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    private OnClickListener onPrevCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at the first item, so the index never goes below 0.
            if(iCurrentSeq>0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private OnClickListener onNextCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Has no upper bound. Skipping an item scores nothing, and passing the last item ends
            // the quiz.
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    private OnClickListener onPlayCliked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Replays the current item's sound. isPlaying is set here and cleared when playback
            // completes.
            isPlaying = true;
            beginPlay(mSound);
        }
    };

    public void beginPlay(String Sound) {
        // Releasing first keeps a single player alive, so a replay or a new item cuts off the
        // sound still playing.
        killMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            // The sound string from the server is used directly as the data source. A bad value
            // throws here and is caught below, so no sound plays.
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    // Completion only resets the play flags. The player is kept until the next
                    // beginPlay releases it.
                    stopPlay();
                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            // The sound starts once it is ready, without holding the screen meanwhile; any error
            // is only logged and no sound plays.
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
     * Buffering progress is received but not used.
     */
    private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * Called from the completion listener, after a sound has played to the end.
     */
    public void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    /**
     * Posts the score with the book, program, lesson, user and step numbers from preferences. The
     * outcome is only logged, and neither success nor failure changes the screen.
     */
    private void onStudySave(int score) {
        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);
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

                // The message body is read only for status 200. Any other status logs just the
                // code.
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

    private void showEndDialog() {
        // iTotal is a double so the division is not truncated: 7 right out of 9 gives
        // 77.7..., ceil makes it 78. With an empty list, 0/0 is NaN and the int cast turns it into
        // 0.
        final double iTotal = mVocaList.size();
        int result = (int)Math.ceil(iCorrect/iTotal*100);
        // The save is queued asynchronously, so the dialog opens without waiting for the server.
        onStudySave(result);

        Bundle args = new Bundle();
        // The dialog receives the percentage under the "score" key.
        args.putInt("score", result);

        GroupDialogFragment dlg = new GroupDialogFragment();
        dlg.setArguments(args);
        // The tag "end-dialog" identifies the dialog within the fragment manager.
        dlg.show(getSupportFragmentManager(), "end-dialog");
    }

    @Override
    protected void onDestroy() {
        // Only the base-class teardown runs here.
        super.onDestroy();
    }
}
