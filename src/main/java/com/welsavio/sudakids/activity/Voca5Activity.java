/*
 * Runs a four-picture word quiz: it loads an item list from the server for the stored program and
 * lesson, shows one item at a time with four pictures and captions, and grades box taps against
 * that item's answer number. onCreate starts the fetch through onSelect, whose callback fills
 * mVocaList and draws item 0 with setDishplay. Box taps call fnCheck, which credits first-try hits
 * and moves on after a short delay, while Prev and Next change iCurrentSeq directly. Moving past
 * the last item plays a closing sound, sends the score through onStudySave and opens the end
 * dialog. Each drawn item also plays the user's recording for it from external storage, if that
 * file exists.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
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
import com.welsavio.sudakids.dialogs.EndDialogFragment;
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

public class Voca5Activity extends BaseActivity {

    private static final String TAG = Voca5Activity.class.getSimpleName();
    private static final String API_KEY = "11111";
    public static final String EXTRA_NAME = "TITLE";

    ViewSwitcher mViewSwitcher;
    Animation slide_in_left,slide_out_right;
    TextView title;

    private TextView txtEnglish,txtKorean, txt1, txt2, txt3, txt4,txtInfo;
    private boolean box1Selected = false;
    private boolean box2Selected = false;
    private boolean box3Selected = false;
    private boolean box4Selected = false;
    /**
     * Answer number of the shown item, 1 to 4, copied from the Voca in setDishplay; 0 means
     * nothing can be answered and makes fnCheck return at once.
     */
    private int CorrectNo = 0;
    /**
     * Box number from the last tap that selected a box; a tap that clears a box leaves it
     * unchanged.
     */
    private int CheckNo = 0;
    /**
     * True until the first graded tap on the current item; only a correct tap while it is true
     * earns credit, and setDishplay sets it back to true for every item drawn.
     */
    private boolean isFirst = true;

    private ImageView img1,img2,img3,img4;

    /**
     * Picture URLs are this prefix plus a caption word plus ".jpg".
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture/";

    /**
     * Index into mVocaList of the shown item; fnCheck, Prev and Next change it and then draw it
     * through setDishplay, and a value equal to the list size leads to the end dialog.
     */
    private int iCurrentSeq=0;
    /**
     * Count of items answered right on the first try; showEndDialog divides it by the list size.
     */
    private int iCorrect=0;
    // positions of the items already counted, so going back with Prev counts none twice
    private HashSet<Integer> mCredited = new HashSet<Integer>();

    private ImageButton mList,mPlay;
    private ImageButton btnPrev,btnNext;
    private List<Voca> mVocaList;

    /**
     * Set for each item by setDishplay; mFileName names the recording under RECORDED_FILE that
     * beginPlay looks for.
     */
    private String mSound = null;
    private String mEng = null;
    private String mFileName = null;

    /**
     * Folder on shared external storage where recordings are looked up; the path is fixed when the
     * class loads.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/whitney/";

    MediaPlayer mPlayer;
    boolean isPlaying = false;
    boolean isRestart = false;

    PrefManager prefMan;
    Context context;

    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tablets get landscape and other devices portrait; the window flags come before
        // setContentView because requestWindowFeature must be called before content is added.
        if (bTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_voca5);

        Intent intent = getIntent();
        String TitleName = intent.getStringExtra(EXTRA_NAME); // 레슨명

        prefMan = new PrefManager(this);
        // Marks this screen as step 5; onStudySave reads the step back and sends it with the
        // score.
        prefMan.setCurrentStep(5);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The fetch starts before the views below are looked up; Retrofit on Android delivers its
        // callback on the main thread, which is still running onCreate, so the callback cannot run
        // until these fields are set.
        onSelect(prefMan.getProgramNo(),prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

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

        // Each box is the tappable frame around a picture; a selected box is drawn orange
        // (#FF8000) and the others white.
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);

        // 이미지 터치시 버튼 눌러진 모습(테두리가 생김)
        btnBox1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping a selected box clears it, and tapping an unselected one selects it.
                // CheckNo is set only on selection, and fnCheck runs in both cases.
                if (box1Selected) {
                    btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    box1Selected = false;

                } else {
                    btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                    box1Selected = true;
                    CheckNo = 1;
                }

                fnCheck();

                // The other three boxes are cleared after grading, so at most one box is orange; a
                // correct box stays orange until the redraw 500ms later.
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box2Selected = false;

                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box3Selected = false;

                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                box4Selected = false;
            }
        });

        // 이미지 터치시 버튼 눌러진 모습(테두리가 생김)
        btnBox2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same toggle-and-grade steps as box 1, with 2 as the box number.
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

        // 이미지 터치시 버튼 눌러진 모습(테두리가 생김)
        btnBox3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle-and-grade steps as box 1, with 3 as the box number.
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

        // 이미지 터치시 버튼 눌러진 모습(테두리가 생김)
        btnBox4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle-and-grade steps as box 1, with 4 as the box number.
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
     * Grades the current pick. CorrectNo is the answer number (1 to 4) of the shown item and
     * CheckNo is the number of the box last selected. A match plays the correct sound and moves
     * on; anything else plays the wrong sound.
     */
    private void fnCheck(){
        // no item shown: before the list arrives, or answered and not yet redrawn
        if (CorrectNo == 0) return;
        if(CorrectNo == CheckNo) {
            // Credit needs both a first try and a position not yet in mCredited, and because &&
            // short-circuits, a position is added only when isFirst is true. Example: items 0 and
            // 1 right first time, then Prev to item 0 and right again: add(0) returns false, so
            // iCorrect stays 2.
            if (isFirst && mCredited.add(iCurrentSeq)) {iCorrect++; isFirst=false;}

            playAudio(R.raw.correct);
            // Advancing and zeroing CorrectNo now makes extra taps during the delay return early
            // instead of being graded again.
            iCurrentSeq++;
            CorrectNo = 0;    // setDishplay sets the next item's answer

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have started closing during the delay; in that case nothing
                    // is drawn.
                    if (isFinishing()) return;
                    // Show the next item after 500ms
                    setDishplay(iCurrentSeq);
                }
            }, 500);

        }
        else {
            // A wrong tap uses up the first try, so a later correct tap on this item still plays
            // the sound and moves on but earns no credit.
            isFirst = false;
            playAudio(R.raw.wrongit);
        }
    }

    private void onSelect(int ProgramNo,int PageNo) {

        // Child 0 of the switcher is the quiz and child 1 the loading view; the check stops it
        // flipping past the loading view when that is already shown.
        if(mViewSwitcher.getDisplayedChild()==0) {
            // Show loading animation
            mViewSwitcher.showNext();
        }

        // Create Retrofit
        ApiService service = ApiClient.getClient().create(ApiService.class);
        String mode = "";

        // Programs 42, 43 and 44 pick the Vowel, Blend and Consonant lists; any other program
        // sends an empty mode.
        if(prefMan.getProgramNo()==42) mode = "Vowel";
        if(prefMan.getProgramNo()==43) mode = "Blend";
        if(prefMan.getProgramNo()==44) mode = "Consonant";

        // The lesson number from onCreate is passed as PageNo, together with the mode, the program
        // and "OrderNo2".
        Call<VocasResponse> call = service.getVocasList(mode,ProgramNo,PageNo,"OrderNo2");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // Responses that arrive after the screen has started closing are ignored.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                // A status outside 2xx takes the same path as a network error: log it, show a
                // toast and close the screen.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                // With no body the loading view stays up and mVocaList stays null, so setDishplay
                // does nothing.
                if (response.body() == null) {
                    return;
                }

                mVocaList = response.body().getResults();

                // Item 0 is drawn before the loading view is hidden, so the quiz appears already
                // filled in; an empty list goes straight to the end dialog.
                setDishplay(0);

                if (mViewSwitcher.getDisplayedChild() == 1) {
                    // Hide loading animation
                    mViewSwitcher.showPrevious();
                }
            }

            @Override
            public void onFailure(Call<VocasResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                // With no items there is nothing to show, so any failure closes the activity.
                finish();
            }
        });
    }

    /**
     * Sends the score once, with the book, program, lesson, user and step from PrefManager; the
     * result is only logged and nothing waits for it, so the end dialog opens whatever the
     * outcome.
     */
    private void onStudySave(int score) {
        // Create Retrofit
        ApiService service = ApiClient.getClient().create(ApiService.class);

        Call<SaveData> call = service.setStudySave(prefMan.getBookNo(),prefMan.getProgramNo(),prefMan.getLessonNo(),prefMan.getUserNo(),prefMan.getCurrentStep(),score);

        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {

                int statusCode = response.code();

                // Only status 200 reads the message from the body; other codes are logged by
                // number.
                if (statusCode == 200) {
                        String msg = response.body().getMessage();
                        Log.d(TAG, "##############Number of user received: " + msg);
                }
                else {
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
     * Draws item arg of mVocaList, or ends the lesson when arg is at or past the end. Callers pass
     * iCurrentSeq (onSelect passes 0 while it is still 0), which is why the counter text below can
     * use iCurrentSeq.
     */
    private void setDishplay(int arg){

        // The list is not loaded yet
        if (mVocaList == null) {
            return;
        }

        if(mVocaList.size() > arg){
            String Word = mVocaList.get(arg).getWord();

            mSound = mVocaList.get(arg).getSound();
            mEng = Word;

            int OrderNo = mVocaList.get(arg).getOrderNo();

            // Setting CorrectNo here turns fnCheck back on after its correct branch set it to
            // zero.
            CorrectNo = mVocaList.get(arg).getAnswerNo();

            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);

            // Highlights go back to white for the new item.
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Each picture is fetched by its caption word; for example, the word "cat" loads
            // PIC_NO + "cat.jpg".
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

            // Every draw, including one reached with Prev, allows a new first try; mCredited stops
            // the same position from being counted twice.
            isFirst = true;

            // The counter starts at 1: the first of 12 items shows "1 of 12".
            txtInfo.setText((iCurrentSeq+1) + " of "  + mVocaList.size());
            // Example: user 7, program 42, lesson 3 and OrderNo 5 give "7-kids-42-3-V-5.mp3";
            // beginPlay looks for this name under RECORDED_FILE.
            mFileName = prefMan.getUserNo() + "-kids-" + prefMan.getProgramNo() + "-" + prefMan.getLessonNo() + "-V-" + OrderNo + ".mp3";

            // The recording plays on every draw; if the file is missing, a toast is shown instead.
            beginPlay();
        }
        else{
            // An index equal to the size, one past the last item, ends the lesson.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }

    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Plays the current item's recording again, or shows a toast when no file has the
            // current name.
            File files = new File(RECORDED_FILE + mFileName);

            if(!files.exists()){
                Toast.makeText(getApplicationContext(),"녹음파일 없습니다. 먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
            }
            else {
                beginPlay();
            }
        }
    };

    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Stops at the first item; going back redraws the item and plays its recording again.
            if(iCurrentSeq > 0){
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };

    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Before the list arrives, Next does nothing.
            if (mVocaList == null) return;

            // Skipping moves on without grading, so the skipped item earns no credit unless the
            // user comes back to it; going past the last item sends setDishplay to its end branch.
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };

    private void showEndDialog(){
        // Score is the percentage of items answered correctly on the first try
        double iTotal = mVocaList.size();
        // Dividing by a double avoids integer division, and ceil rounds up: 7 right out of 9 gives
        // 77.7…, so 78. An empty list gives 0/0.0, which is NaN, and casting NaN to int gives 0.
        int score = (int)Math.ceil((iCorrect/iTotal)*100);

        onStudySave(score);

        // The score reaches EndDialogFragment through its arguments under the key "score".
        Bundle args = new Bundle();
        args.putInt("score", score);
        EndDialogFragment dialogFragment = new EndDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }

    private void beginPlay(){

        // Any earlier player is released first, so an earlier recording stops before a new one
        // starts.
        killMediaPlayer();

        File files = new File(RECORDED_FILE + mFileName);

        if(!files.exists()){
            Toast.makeText(getApplicationContext(),"녹음파일이 없습니다. 먼저 녹음을 하세요.", Toast.LENGTH_LONG).show();
        }
        else {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(RECORDED_FILE + mFileName);

                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        // Completion only resets the flags; the player is released on the next
                        // beginPlay or in onDestroy.
                        stopPlay();
                    }
                });

                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                // prepare() runs synchronously, reading the local file on the main thread before
                // start(); on any of the caught exceptions the error is only printed and nothing
                // plays.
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

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    public void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }

    private void killMediaPlayer() {
        // Releases the current player if there is one; it is called before each new playback and
        // when the activity is destroyed.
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
        // The player is released when the activity is destroyed, so playback ends with the screen.
        killMediaPlayer();
    }
}
