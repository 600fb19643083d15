/*
 * Runs a four-picture vocabulary quiz. It fetches an ordered item list from the server for the
 * stored program and lesson numbers. It then shows one item at a time: four images and words, plus
 * a sound that plays on its own. The child taps one of four boxes. fnCheck compares that box's
 * number with the item's answer number, plays a correct or wrong sound, and after a right answer
 * moves on half a second later. When the index runs past the end of the list, a percentage score
 * is computed, sent to the server with the stored book, program, lesson, user and step, and shown
 * in a dialog.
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

public class Group2Activity extends BaseActivity {
    public static final String EXTRA_NAME = "TITLE";

    private static final String TAG = Group2Activity.class.getSimpleName();
    /**
     * Stays null until the list request succeeds; every display and scoring step indexes into it.
     */
    private List<Voca> mVocaList;

    /**
     * Image URLs are this prefix plus the item's word plus ".jpg". For example, the word "apple"
     * gives serverUrl + "/ABCPicture/apple.jpg".
     */
    private static final String PIC_NO   = serverUrl + "/ABCPicture/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture/";

    private ImageView img1, img2, img3, img4;
    private TextView txt1, txt2, txt3, txt4;
    private TextView txtInfo;
    private ImageButton btnPrev, btnNext, mList, mHome, mPlay;
    private boolean box1Selected = false, box2Selected = false, box3Selected = false, box4Selected = false;
    /**
     * CorrectNo is the current item's answer box number (1 to 4), or 0 once it has been answered.
     * CheckNo is the box number compared against it.
     */
    private int CorrectNo = 0, CheckNo = 0;
    /**
     * True until the child taps a box for the current display. Only a correct tap made while this
     * is still true earns credit.
     */
    private boolean isFirst = true;
    private HashSet<Integer> mCredited = new HashSet<Integer>();   // items already counted in iCorrect
    /**
     * Index in mVocaList of the item on screen. Prev, Next and a correct answer all move it, and
     * it drives the "n of total" label.
     */
    private int iCurrentSeq = 0;
    private int iCorrect = 0;
    private String mSound = null;
    boolean isPlaying = false;
    boolean isRestart = false;

    MediaPlayer mPlayer;
    ViewSwitcher mViewSwitcher;
    Animation slide_in_left, slide_out_right;

    PrefManager prefMan ;

    TextView title;
    Context context;
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Full Screen 처리
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tablets, as reported by bTablet(), are locked to landscape and other devices to
        // portrait.
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_voca2);

        final String TitleName = getIntent().getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);

        // Stores step 2 so that onStudySave, which reads getCurrentStep(), reports the score under
        // this step.
        prefMan.setCurrentStep(2);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        //ViewSwitcher Animation
        mViewSwitcher = findViewById(R.id.view_switcher);

        slide_in_left = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);

        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request is enqueued here, before the image and text views below are looked up. Its
        // Retrofit callback is delivered on the main thread, so it cannot run before onCreate has
        // returned and those views are bound.
        onSelect(prefMan.getProgramNo(),prefMan.getLessonNo());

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

        txt1 = findViewById(R.id.text1);
        txt2 = findViewById(R.id.text2);
        txt3 = findViewById(R.id.text3);
        txt4 = findViewById(R.id.text4);
        txtInfo = findViewById(R.id.txtInfo);


        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);

        btnBox1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each box toggles its own highlight and then clears the other three. At most one
                // box stays highlighted after a tap.
                if(box1Selected){
                    btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box1Selected=false;
                }else{
                    btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    box1Selected=true;
                    // CheckNo is set only when selecting. Tapping a selected box again clears the
                    // highlight but leaves CheckNo at this box's number.
                    CheckNo=1;
                }
                // The check runs on every tap, including one that removes the highlight.
                fnCheck();
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected=false;
                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected=false;
                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected=false;
            }

        });

        btnBox2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(box2Selected){
                    btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box2Selected=false;
                }else{
                    btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
                    box2Selected=true;
                    CheckNo=2;
                }
                fnCheck();
                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected=false;
                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected=false;
                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected=false;
            }

        });

        btnBox3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(box3Selected){
                    btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box3Selected=false;
                }else{
                    btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
                    box3Selected=true;
                    CheckNo=3;
                }
                fnCheck();
                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected=false;
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected=false;
                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected=false;
            }

        });

        btnBox4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(box4Selected){
                    btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box4Selected=false;
                }else{
                    btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
                    box4Selected=true;
                    CheckNo=4;
                }
                fnCheck();
                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box1Selected=false;
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected=false;
                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected=false;
            }

        });


    }

    //정답 입력 확인
    private void fnCheck(){
        // This also ignores taps made during the 500 ms wait after a correct answer, so a quick
        // second tap cannot credit or advance twice.
        if (CorrectNo == 0) return;    // answered: no question shown until the next is drawn
        // CheckNo holds the number (1 to 4) of the box tapped last. It is compared with the
        // current item's getAnswerNo().
        if(CorrectNo == CheckNo) {
            //맞으면 correct 나오고 자동으로 다음으로
            if(isFirst && mCredited.add(iCurrentSeq)) {
                iCorrect++;
                isFirst = false;
            }
            playAudio(R.raw.correct);
            CorrectNo = 0;
            // The index is advanced at once, while the display waits. Example: after answering
            // item index 2, iCurrentSeq is 3, and setDishplay(3) runs 500 ms later.
            iCurrentSeq++;
            // The Handler is created on the UI thread, so the delayed display also runs there. The
            // delay gives the correct sound a moment before the next item replaces the screen.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the redraw if the screen was closed during the delay.
                    if (isFinishing()) return;
                    setDishplay(iCurrentSeq);
                }

            }, 500);
        } else {
            //틀리면 wrong
            isFirst = false;
            playAudio(R.raw.wrongit);
        }
    }

    /**
     * Releases the previous player before beginPlay builds a new one, so only one MediaPlayer is
     * live at a time. Errors during release are only printed.
     */
    private void killMediaPlayer() {
        if(mPlayer!=null) {
            try {
                mPlayer.release();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * Shows the switcher's second child while the request is pending and returns to the first once
     * the list arrives. On failure it tells the network message and closes the screen.
     */
    private void onSelect(int ProgramNo, int PageNo) {
        // Child 1 of the switcher is shown while loading and child 0 holds the quiz. The
        // getDisplayedChild checks keep repeated calls from stepping past either child.
        if (mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);

        // The list is requested for the "Group" kind, sorted by "OrderNo", with the stored program
        // and lesson numbers.
        Call<VocasResponse> call = apiService.getVocasList("Group", ProgramNo, PageNo, "OrderNo");

        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse>call, Response<VocasResponse> response) {
                // A response that arrives after the screen started closing is dropped.
                if (isFinishing()) return;
                int statusCode = response.code();

                Log.d(TAG, String.valueOf(statusCode) );
                if (!response.isSuccessful()) {
                    // A non-2xx response is wrapped in an HttpException and routed through
                    // onFailure. The child then gets the same network toast and the screen closes.
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();

                // The first item is shown before the switcher returns to child 0, so the quiz
                // appears already filled in.
                setDishplay(0);

                if (mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
            }

            @Override
            public void onFailure(Call<VocasResponse>call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Shows item arg when it exists and otherwise ends the quiz. Example: with 10 items, arg 9
     * shows the last one, while arg 10 plays the finish song and opens the score dialog.
     */
    private void setDishplay(int arg) {

        if (mVocaList.size() > arg) {
            mSound = mVocaList.get(arg).getSound();

            // Re-arms fnCheck for this item. A Prev or Next move therefore allows answering again,
            // including an item already answered.
            CorrectNo = mVocaList.get(arg).getAnswerNo();

            ViewGroup btnBox1 = findViewById(R.id.box1);
            ViewGroup btnBox2 = findViewById(R.id.box2);
            ViewGroup btnBox3 = findViewById(R.id.box3);
            ViewGroup btnBox4 = findViewById(R.id.box4);
            // Clears any orange highlight left from the previous item.
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            String img1url = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
            String img2url = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
            String img3url = PIC_NO + mVocaList.get(arg).getWord3() + ".jpg";
            String img4url = PIC_NO + mVocaList.get(arg).getWord4() + ".jpg";

            Glide.with(this)
                    .load(img1url)
                    .into(img1);
            Glide.with(this)
                    .load(img2url)
                    .into(img2);
            Glide.with(this)
                    .load(img3url)
                    .into(img3);
            Glide.with(this)
                    .load(img4url)
                    .into(img4);

            String W1 = mVocaList.get(arg).getWord1();
            String W2 = mVocaList.get(arg).getWord2();
            String W3 = mVocaList.get(arg).getWord3();
            String W4 = mVocaList.get(arg).getWord4();

            txt1.setText(W1);
            txt2.setText(W2);
            txt3.setText(W3);
            txt4.setText(W4);

            // Each display, including a revisit, starts with a fresh first-try chance. mCredited
            // still stops double counting.
            isFirst = true;
			// Uses iCurrentSeq rather than arg. Every call passes iCurrentSeq except the first
			// call, where both are 0. Example: index 2 of a 10-item list shows "3 of 10".
			txtInfo.setText((iCurrentSeq+1) + " of " + mVocaList.size());
            //Auto Play
            beginPlay(mSound);
        }
        else {
            playAudio(R.raw.finishsong);

            showEndDialog();
        }
    }

    //Audio play
    public void beginPlay( String Sound ){
        // Stops any sound still playing from the last item or the last Play tap.
        killMediaPlayer(); // mPlayer 객체가 있다면 죽이고
        mPlayer = new MediaPlayer();
        try {

            // The item's sound string is the data source. If setDataSource throws, the exception
            // is printed and nothing plays.
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);


            mPlayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer _mPlayer) {
                    stopPlay();
                }
            });


            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

            // The sound starts once it is ready, without holding the screen meanwhile.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs in the background and onPrepared starts playback. The UI thread is
            // not blocked while a remote sound loads.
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
     * Called from the completion listener to clear both play flags once a sound ends.
     */
    public void stopPlay(){
        isPlaying = false;
        isRestart = false;

    }

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        public void onClick(View v) {
            // Does nothing on the first item. Going back redraws the earlier item so it can be
            // answered again.
            if(iCurrentSeq>0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    /**
     * Sends the score with the stored book, program, lesson, user and step numbers. Only status
     * 200 counts as success. Either outcome is just logged and does not change the screen.
     */
    private void onStudySave(int score){

        ApiService apiService =
                ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(),
                prefMan.getUserNo(), prefMan.getCurrentStep(), score);

        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData>call, Response<SaveData> response) {
                int statusCode = response.code();
                if (statusCode == 200){
                    String msg = response.body().getMessage();
                    Log.d(TAG, "##############Number of user received: " + msg );
                }else{
                    Log.d(TAG, "##############Number of user ERROR: " + statusCode );
                }

            }

            @Override
            public void onFailure(Call<SaveData>call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
            }
        });

    }

    private void showEndDialog() {

        // The total is a double, so the division is not integer division. Example: 2 correct of 3
        // gives 66.67, which ceil rounds up to 67, and 7 of 10 gives 70. An empty list gives
        // 0/0.0, which is NaN, and the int cast turns that into 0.
        double iTotal = mVocaList.size();
		int score = (int) Math.ceil((iCorrect / iTotal) * 100);

        // The save request goes out before the dialog opens and is not awaited.
        onStudySave(score);

        Bundle args = new Bundle();
        args.putInt("score", score);
        GroupDialogFragment dialogFragment = new GroupDialogFragment();
        dialogFragment.setArguments(args);
        // The score reaches the dialog through its argument Bundle under the key "score".
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    //클릭시 재생
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        public void onClick(View v) {
            // Replays the sound of the item currently shown, since mSound is set by the last
            // display.
            isPlaying = true;
            beginPlay(mSound);

        }
    };

    //클릭시 다음 항목
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        public void onClick(View v) {

            // Next moves on without an answer, so the skipped item earns no credit. Moving past
            // the last item leads setDishplay into its end branch.
            iCurrentSeq++;

            setDishplay(iCurrentSeq);

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
