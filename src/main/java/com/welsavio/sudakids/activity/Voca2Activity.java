/*
 * Runs a four-picture listening quiz. It fetches a list of questions for the stored program and
 * lesson, plays each question's sound, and shows four pictures with words for the child to pick
 * from. onCreate marks the step as 2, starts the fetch and wires the buttons, and the fetch
 * callback stores the list and draws question 0 through setDishplay. Each box click records its
 * number in CheckNo and calls fnCheck, which compares it with the question's answer, credits a
 * right first pick at most once per position, and moves on after a short pause. Once the position
 * passes the end of the list, setDishplay computes a percentage score, sends it to the server and
 * shows the end dialog.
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
import com.welsavio.sudakids.dialogs.EndDialogFragment;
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

/**
 * serverUrl, bTablet() and playAudio are not declared in this class and come through BaseActivity.
 */
public class Voca2Activity extends BaseActivity{

        private static final String API_KEY = "11111";

        private static final String TAG = Voca2Activity.class.getSimpleName();

        private ImageButton btnPrev;
        private ImageButton btnNext;
        private ImageButton mPlay;
        private ImageButton mList;
        private ImageButton mHome;

        private TextView txtInfo;
        private ImageView img1, img2, img3, img4 ;
        private TextView txt1, txt2, txt3, txt4 ;
        ViewSwitcher mViewSwitcher;

        /**
         * Base of each picture URL; setDishplay appends the word and ".jpg", so the word "cat"
         * loads serverUrl + "/ABCPicture/cat.jpg".
         */
        private static final String PIC_NO = serverUrl+"/ABCPicture/";
        private static final String PIC_NO_T = serverUrl+"/ABCPicture/";

        /**
         * Highlight flags for the four boxes. Each box handler clears the other three, so after
         * any click at most one flag is true.
         */
        private boolean box1Selected = false;
        private boolean box2Selected = false;
        private boolean box3Selected = false;
        private boolean box4Selected = false;
        /**
         * CorrectNo is the answer number (1 to 4) of the current question. CheckNo is the last
         * box selected (1 to 4). Both start at 0, so neither matches a real box until a question
         * and a pick exist.
         */
        private int CorrectNo= 0;
        private int CheckNo= 0;
        /**
         * True while the shown question has had no wrong pick. setDishplay sets it, and any wrong
         * pick or the first right pick clears it, so only a right first pick earns credit.
         */
        private boolean isFirst = true;


        /**
         * Index into mVocaList of the question on screen. It can reach mVocaList.size(), and
         * setDishplay treats that as the end of the quiz.
         */
        private int iCurrentSeq = 0;
        /**
         * Count of questions answered right on the first pick; it is the numerator of the final
         * score.
         */
        private int iCorrect = 0;
        // positions of the questions already counted, so going back with Prev counts none twice
        private HashSet<Integer> mCredited = new HashSet<Integer>();


        /**
         * Stays null until the fetch succeeds, which is why Next and Play return early while it is
         * null.
         */
        private List<Voca> mVocaList;

        /**
         * Sound source of the question on screen, passed to beginPlay when the question is drawn
         * and again by the Play button.
         */
        private String mSound = null;
        /**
         * beginPlay releases the previous player before creating this one, so one player is live
         * at a time.
         */
        MediaPlayer mPlayer;
        boolean isPlaying = false;
        boolean isRestart = false;
        Context context;

        /**
         * Supplies the program, lesson, book and user numbers and the current step used by the
         * fetch and the score save.
         */
        PrefManager prefMan ;

        /**
         * Intent extra key for the text shown in the title view.
         */
        public static final String EXTRA_NAME = "TITLE";
        TextView title ;

        Animation slide_in_left, slide_out_right;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to be called before setContentView, so the window setup
            // comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Phones are locked to portrait and tablets to landscape.
            if(!bTablet()){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else{
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            setContentView(R.layout.activity_voca2);


            String TitleName = getIntent().getStringExtra(EXTRA_NAME);


            prefMan = new PrefManager(this);
            // onStudySave reads the step back from PrefManager, so the saved score is reported
            // under step 2.
            prefMan.setCurrentStep(2);

            title = findViewById(R.id.title);
            title.setText(TitleName);

            mViewSwitcher = findViewById(R.id.view_switcher);
            slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

            mViewSwitcher.setInAnimation(slide_in_left);
            mViewSwitcher.setOutAnimation(slide_out_right);

            // The request is enqueued, and Retrofit delivers its callback on the main thread
            // afterwards. The image and text views found below are therefore in place before
            // setDishplay first runs.
            onSelect(prefMan.getProgramNo(),prefMan.getLessonNo());

            mList = findViewById(R.id.btnList);
            mList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The List button only closes this screen.
                    Voca2Activity.this.finish();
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

            // Tapping an unselected box highlights it and sets CheckNo. Tapping it again removes
            // the highlight, but CheckNo keeps its number, so fnCheck judges the same pick again.
            // For example, with answer 3, tapping box 1 plays the wrong sound and clears isFirst.
            // Tapping box 3 afterwards plays the right sound and advances, but adds no credit. The
            // other three boxes are cleared after fnCheck in every case.
            btnBox1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (box1Selected) {
                        btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        box1Selected = false;

                    }else {
                        btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
                        box1Selected = true;
                        CheckNo =1;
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

                    }else {
                        btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
                        box2Selected = true;
                        CheckNo =2;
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

                    }else {
                        btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
                        box3Selected = true;
                        CheckNo =3;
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

                    }else {
                        btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
                        box4Selected = true;
                        CheckNo =4;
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
         * Judges CheckNo against CorrectNo. A right pick gives credit if allowed, plays the right
         * sound, advances the index and redraws 500 ms later. A wrong pick only blocks credit and
         * plays the wrong sound.
         */
        private void fnCheck(){
            // no question shown: before the list arrives, or answered and not yet redrawn
            if (CorrectNo == 0) return;
            if( CorrectNo == CheckNo ){
                // HashSet.add returns false for a position already present, so a question
                // revisited with Prev can never add to iCorrect a second time.
                if (isFirst && mCredited.add(iCurrentSeq)) {
                    iCorrect++;
                    isFirst = false;
                }
                playAudio(R.raw.correct);
                // The index moves before the delay, so the delayed setDishplay draws the next
                // question. If the index now equals the list size, the end branch runs instead.
                ++iCurrentSeq;
                CorrectNo = 0;    // setDishplay sets the next question's answer
                // A Handler created here is bound to the main thread's looper, so the delayed
                // redraw runs on the UI thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the redraw if the activity is closing during the pause.
                        if (isFinishing()) return;
                        setDishplay(iCurrentSeq);
                    }
                }, 500);   // short pause before showing the next question
            }else{
                // Any wrong pick removes the chance of credit for this question, even if a right
                // pick follows.
                isFirst = false;
                playAudio(R.raw.wrongit);
            }
        }

        /**
         * Releases the current player if there is one. The field still refers to the released
         * object until beginPlay assigns a new one.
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
         * PageNo carries the lesson number. The ViewSwitcher shows its second child while the
         * request is out and returns to the first child once the list is drawn.
         */
        private void onSelect(int ProgramNo, int PageNo) {
            if(mViewSwitcher.getDisplayedChild() == 0) mViewSwitcher.showNext();
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            String mode ="";
            // The mode comes from the program number: 42 gives "Vowel", 43 "Blend" and 44
            // "Consonant". Any other number sends an empty string.
            if(prefMan.getProgramNo()==42) mode = "Vowel";
            if(prefMan.getProgramNo()==43) mode = "Blend";
            if(prefMan.getProgramNo()==44) mode = "Consonant";

            Call<VocasResponse> call = apiService.getVocasList(mode, ProgramNo, PageNo, "OrderNo");

            call.enqueue(new Callback<VocasResponse>() {
                @Override
                public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                    // The result is dropped if the screen is already closing.
                    if (isFinishing()) return;
                    int statusCode = response.code();
                    Log.d(TAG, String.valueOf(statusCode));
                    if (!response.isSuccessful()) {
                        // A non-2xx reply is routed through onFailure, so it also shows the error
                        // toast and closes the screen.
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // With a null body, mVocaList stays null, and Next and Play stay inert.
                    if(response.body() == null) return;
                    // The first question is drawn only after the list arrives.
                    mVocaList = response.body().getResults();
                    // An empty list goes straight to the end branch of setDishplay.
                    setDishplay(0);
                    if(mViewSwitcher.getDisplayedChild() == 1) mViewSwitcher.showPrevious();
                }

                @Override
                public void onFailure(Call<VocasResponse> call, Throwable t) {
                    // Any network or HTTP failure logs the error, shows a toast and closes the
                    // screen, since the quiz cannot run without the list.
                    Log.e(TAG, t.toString());
                    Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }

        /**
         * Draws question arg if it exists, otherwise ends the quiz. Every caller runs only after
         * mVocaList is set, because fnCheck needs a nonzero CorrectNo and Prev needs an index
         * above 0.
         */
        private void setDishplay(final int arg){

            if(mVocaList.size() > arg) {
                mSound = mVocaList.get(arg).getSound();
                // Setting CorrectNo here re-arms fnCheck, which ignores picks while it is 0.
                CorrectNo = mVocaList.get(arg).getAnswerNo();

                final ViewGroup btnBox1 = findViewById(R.id.box1);
                final ViewGroup btnBox2 = findViewById(R.id.box2);
                final ViewGroup btnBox3 = findViewById(R.id.box3);
                final ViewGroup btnBox4 = findViewById(R.id.box4);

                // Removes the previous question's highlight from all four boxes.
                btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));

                String img1url = PIC_NO + mVocaList.get(arg).getWord1() + ".jpg";
                String img2url = PIC_NO + mVocaList.get(arg).getWord2() + ".jpg";
                String img3url = PIC_NO + mVocaList.get(arg).getWord3() + ".jpg";
                String img4url = PIC_NO + mVocaList.get(arg).getWord4() + ".jpg";

                Glide.with(this).load(img1url).into(img1);
                Glide.with(this).load(img2url).into(img2);
                Glide.with(this).load(img3url).into(img3);
                Glide.with(this).load(img4url).into(img4);

                String W1= mVocaList.get(arg).getWord1();
                String W2= mVocaList.get(arg).getWord2();
                String W3= mVocaList.get(arg).getWord3();
                String W4= mVocaList.get(arg).getWord4();

                txt1.setText(W1);
                txt2.setText(W2);
                txt3.setText(W3);
                txt4.setText(W4);

                isFirst = true;
                // The counter is 1-based, so index 0 of a 10-item list shows "1 of 10". It reads
                // iCurrentSeq, which every caller has set to arg.
                txtInfo.setText(iCurrentSeq + 1 + " of " + mVocaList.size());
                // The question's sound plays as soon as it is drawn.
                beginPlay(mSound);
            }else{
                // Reached when the index reaches or passes the list size, either after answering
                // the last question or by pressing Next past it.
                playAudio(R.raw.finishsong);
                showEndDialog();
            }
        }

        private View.OnClickListener onPrevCliked = new View.OnClickListener() {
            public void onClick(View v) {
                // Prev stops at index 0. A revisited question can be answered again, but mCredited
                // keeps it from scoring twice.
                if(iCurrentSeq > 0){
                    iCurrentSeq--;
                    setDishplay(iCurrentSeq);
                }
            }
        };
        private View.OnClickListener onNextCliked = new View.OnClickListener() {
            public void onClick(View v) {
                // Next skips without answering. A skipped question earns no credit but still
                // counts in the score's total.
                if (mVocaList == null) return;
                ++iCurrentSeq;
                setDishplay(iCurrentSeq);
            }
        };


        private View.OnClickListener onPlayCliked = new View.OnClickListener() {
            public void onClick(View v) {
                // Replays the current question's sound from the start through a new player.
                if (mVocaList == null) return;
                isPlaying = true;
                beginPlay(mSound);
            }
        };


        /**
         * Receives buffering progress and does nothing with it.
         */
        private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        };

        /**
         * Replaces any current player. The source is prepared off the main thread and starts once
         * it is ready. If the source fails, no sound plays, and the quiz continues.
         */
        public void beginPlay(String Sound){
            killMediaPlayer();
            mPlayer = new MediaPlayer();

            try {
                // setDataSource with a String accepts a file path or a URL.
                mPlayer.setDataSource(Sound);
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        stopPlay();
                    }
                });
                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                // prepareAsync returns at once, so playback starts only in this callback, after
                // the source is ready.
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
         * Only resets the flags. The player itself is kept until the next beginPlay or onDestroy
         * releases it.
         */
        public void stopPlay() {
            isPlaying = false;
            isRestart = false;
        }

        /**
         * Sends the book, program, lesson and user numbers, the current step and the score. The
         * reply is only logged, and a failed save does not stop the end dialog.
         */
        private void onStudySave(int score) {
            ApiService apiService = ApiClient.getClient().create(ApiService.class);

            Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(), prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);

            call.enqueue(new Callback<SaveData>() {
                @Override
                public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                    int statusCode = response.code();
                    // The body's message is read only on status 200; other codes just log the
                    // status.
                    if(statusCode == 200){
                        String msg = response.body().getMessage();
                        Log.d(TAG,"##############Number of user received: " + msg);

                    }else{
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
            // The total is a double, so the division is done in floating point. For example, 7
            // right out of 9 gives 77.77…, which Math.ceil rounds up to 78. An empty list gives
            // 0/0, which is NaN, and casting NaN to int yields 0.
            double iTotal = mVocaList.size();
            final int score = (int) Math.ceil(((iCorrect / iTotal) * 100));
            onStudySave(score);

            Bundle args = new Bundle();
            // The end dialog receives the score under the key "score".
            args.putInt("score", score);
            EndDialogFragment dialogFragment = new EndDialogFragment();
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "end-dialog");
        }


        protected void onDestroy() {
            super.onDestroy();
            // Releases the player so that a sound does not keep playing after the screen is gone.
            killMediaPlayer();

        }
    }
