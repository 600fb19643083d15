/*
 * Runs a letter-ordering drill over a list of words fetched from the server: each word's Korean
 * meaning is shown, its sound plays, and up to eight letter images fill boxes that must be tapped
 * in the order given by each letter's order number. onSelect loads the words and letters.
 * setDishplay lays out one word and resets the shared tap state (Order, iOrderNo, iLen, isFirst),
 * and fnCheck advances that state on each tap, moving to the next word half a second after its
 * last letter. Prev and Next move iCurrentSeq by hand. Running past the last word plays a finish
 * sound, scores the share of words finished, saves the score and opens the end dialog.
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
import com.welsavio.sudakids.dialogs.EndDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.Letter;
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

public class Voca3Activity extends BaseActivity {
    /**
     * Intent extra key whose string value becomes the title text.
     */
    public static final String EXTRA_NAME = "TITLE";
    private static final String TAG = Voca3Activity.class.getSimpleName();
    /**
     * Base URL for word pictures; setDishplay appends the word's picture name and ".jpg".
     */
    private static final String PIC_NO = serverUrl + "/ABCPicture/";
    private static final String PIC_NO_T = serverUrl + "/ABCPicture/";
    private ImageButton mHome;
    private ImageButton mList;
    private ImageButton mPlay;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageView img;

    private TextView txtEnglish;
    private TextView txtInfo;

    TextView title;
    ViewSwitcher mViewSwitcher;
    PrefManager prefMan;
    Context context;
    Animation slide_in_left;
    Animation slide_out_right;

    private List<Voca> mVocaList;
    private List<Letter> mLetter;

    /**
     * True until the current word is credited; setDishplay sets it to true again for every word it
     * shows.
     */
    private boolean isFirst = true;
    /**
     * Index into mVocaList of the word on screen; txtInfo shows it one-based, and a value at or
     * past the list size means the drill is over.
     */
    private int iCurrentSeq = 0;
    /**
     * Number of right taps needed to finish the current word, taken from the word's character
     * count.
     */
    private int iLen = 0;
    /**
     * Words finished, the numerator of the score in showEndDialog.
     */
    private int iCorrect = 0;
    // positions of the words already counted, so going back with Prev counts none twice
    private HashSet<Integer> mCredited = new HashSet<Integer>();
    private int iOrderNo = 0;
    /**
     * Order number of the letter in each of the eight boxes, by box; boxes with no letter hold 0,
     * which never matches because iOrderNo starts at 1.
     */
    private int[] Order = new int[8];
    /**
     * Sound source of the current word, replayed by the play button.
     */
    private String mSound = null;
    private ImageView img1, img2, img3, img4, img5, img6, img7, img8;

    MediaPlayer mPlayer;
    int pos;
    boolean isPlaying = false;
    boolean isRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(bTablet() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_voca3);

        Intent intent = getIntent();
        String TitleName = intent.getStringExtra(EXTRA_NAME);

        prefMan = new PrefManager(this);
        // Step 3 is stored before any save, since onStudySave reads the step back from
        // preferences.
        prefMan.setCurrentStep(3);

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(slide_in_left);
        mViewSwitcher.setOutAnimation(slide_out_right);

        // The request is asynchronous, and Retrofit on Android delivers callbacks on the main
        // thread after onCreate returns, so the views found below are set by the time onResponse
        // uses them.
        onSelect(prefMan.getProgramNo(), prefMan.getLessonNo());

        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drill without saving a score.
                finish();
            }
        });

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(onPrevCliked);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(onNextCliked);
        mPlay = findViewById(R.id.btnPlay);
        mPlay.setOnClickListener(onPlayCliked);

        img = findViewById(R.id.img);
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);
        img4 = findViewById(R.id.img4);
        img5 = findViewById(R.id.img5);
        img6 = findViewById(R.id.img6);
        img7 = findViewById(R.id.img7);
        img8 = findViewById(R.id.img8);

        txtEnglish = findViewById(R.id.txtEnglish);
        txtInfo = findViewById(R.id.txtInfo);

        // Box n passes index n-1 to fnCheck, matching its slot in Order and the image view it
        // holds.
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);
        final ViewGroup btnBox5 = findViewById(R.id.box5);
        final ViewGroup btnBox6 = findViewById(R.id.box6);
        final ViewGroup btnBox7 = findViewById(R.id.box7);
        final ViewGroup btnBox8 = findViewById(R.id.box8);
        btnBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(0);
            }
        });
        btnBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(1);
            }
        });
        btnBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(2);
            }
        });
        btnBox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(3);
            }
        });
        btnBox5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(4);
            }
        });
        btnBox6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(5);
            }
        });
        btnBox7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(6);
            }
        });
        btnBox8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCheck(7);
            }
        });
    }

    // The boxes must be tapped in letter order; iOrderNo is the next expected order number.
    private void fnCheck(int iSelected) {
        // Taps before the list arrives are ignored, since Order and iLen are not yet set.
        if (mVocaList == null) return;
        final ViewGroup btnBox1 = findViewById(R.id.box1);
        final ViewGroup btnBox2 = findViewById(R.id.box2);
        final ViewGroup btnBox3 = findViewById(R.id.box3);
        final ViewGroup btnBox4 = findViewById(R.id.box4);
        final ViewGroup btnBox5 = findViewById(R.id.box5);
        final ViewGroup btnBox6 = findViewById(R.id.box6);
        final ViewGroup btnBox7 = findViewById(R.id.box7);
        final ViewGroup btnBox8 = findViewById(R.id.box8);
        // A box already tapped, an empty box (Order 0) and a letter out of turn all differ from
        // iOrderNo, so they play the wrong sound without changing any state.
        if(iOrderNo != Order[iSelected]) {
            playAudio(R.raw.wrongit);
        } else {
            playAudio(R.raw.correct);
            // Once iOrderNo moves past this box's order number, tapping the same box again counts
            // as wrong.
            iOrderNo++;
            if(iSelected == 0) {
                btnBox1.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 1) {
                btnBox2.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 2) {
                btnBox3.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 3) {
                btnBox4.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 4) {
                btnBox5.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 5) {
                btnBox6.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 6) {
                btnBox7.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            if(iSelected == 7) {
                btnBox8.setBackgroundColor(Color.parseColor("#FF8000"));
            }
            // iOrderNo starts at 1 and grows once per right tap, so it reaches iLen+1 after iLen
            // taps; for a four-letter word, taps on orders 1, 2, 3 and 4 bring it from 1 to 5.
            if(iLen+1 == iOrderNo) {
                // iCorrect grows by one for each word finished, once even if Prev shows it again.
                if(isFirst == true && mCredited.add(iCurrentSeq)) {
                    iCorrect++;
                    isFirst = false;
                }
                // The delayed task reads iCurrentSeq when it runs, not when it is posted.
                iCurrentSeq++;
                // The next word appears after 500 ms, so the last orange box and the correct sound
                // are seen before the boxes reset.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        // Skips the update if the screen began closing during the delay.
                        if (isFinishing()) return;
                        setDishplay(iCurrentSeq);
                    }
                }, 500);
            }
        }
    }
    /**
     * Releases the current player; beginPlay calls this before each new sound, and onDestroy calls
     * it at exit. The field keeps the released object.
     */
    private void killMediaPlayer( ) {
        if(mPlayer != null) {
            try {
                mPlayer.release();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    private void onSelect(int ProgramNo, int PageNo) {
        // Child 1 stays shown while the list loads, and onResponse switches back to child 0. On
        // failure the screen closes with a message.
        if(mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        // Program numbers 42, 43 and 44 pick the mode name sent with the request; any other number
        // keeps the initial value.
        final ApiService apiService = ApiClient.getClient().create(ApiService.class);
        String mode = "";
        if(prefMan.getProgramNo() == 42) mode = "Vowel";
        if(prefMan.getProgramNo() == 43) mode = "Blend";
        if(prefMan.getProgramNo() == 44) mode = "Consonant";
        Call<VocasResponse> call = apiService.getVocasList(mode, ProgramNo, PageNo, "OrderNo2");
        call.enqueue(new Callback<VocasResponse>() {
            @Override
            public void onResponse(Call<VocasResponse> call, Response<VocasResponse> response) {
                // A response that arrives after the screen began closing is dropped.
                if (isFinishing()) return;
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                // Non-success codes go through onFailure, so they also show the message and close
                // the screen.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                mVocaList = response.body().getResults();
                mLetter   = response.body().getLetter();
                // The first word is shown from index 0, matching the initial iCurrentSeq.
                setDishplay(0);
                if(mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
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
     * Shows the word at index arg, or ends the drill when arg is at or past the list size. For a
     * word, it resets the boxes to white, fills them with that word's letters and order numbers,
     * sets iOrderNo to 1 and starts the word's sound.
     */
    private void setDishplay(int arg) {
        if(mVocaList.size() > arg) {
            mSound = mVocaList.get(arg).getSound();
            String Word = mVocaList.get(arg).getWord();
            String Korean = mVocaList.get(arg).getKorean();
            // Because iLen is the word's character count, the word is done only once order numbers
            // 1 through that count have been tapped.
            iLen = Word.length();
            // The Korean meaning goes into txtEnglish.
            txtEnglish.setText(Korean);

            final ViewGroup btnBox1 = findViewById(R.id.box1);
            final ViewGroup btnBox2 = findViewById(R.id.box2);
            final ViewGroup btnBox3 = findViewById(R.id.box3);
            final ViewGroup btnBox4 = findViewById(R.id.box4);
            final ViewGroup btnBox5 = findViewById(R.id.box5);
            final ViewGroup btnBox6 = findViewById(R.id.box6);
            final ViewGroup btnBox7 = findViewById(R.id.box7);
            final ViewGroup btnBox8 = findViewById(R.id.box8);
            btnBox1.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox2.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox3.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox4.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox5.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox6.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox7.setBackgroundColor(Color.parseColor("#FFFFFF"));
            btnBox8.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // The word picture is loaded only on tablets.
            if (bTablet() == true) {
                String imgurl = PIC_NO + mVocaList.get(arg).getPicWord() + ".jpg";
                Glide.with(this).load(imgurl).into(img);
            }
            // Letters whose word equals the current word fill the boxes in list order, with j as
            // the next box. With more than eight matches, the ifs skip the extra letters while j
            // still grows, so the clearing loop below does not run. For a three-letter word, j
            // ends at 4, so boxes 4 to 8 are cleared.
            int j = 1;
            for (int i = 0; i < mLetter.size(); i++) {
                if (mLetter.get(i).getWord().equals(Word)) {
                    if (j == 1) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img1);
                        Order[0] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 2) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img2);
                        Order[1] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 3) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img3);
                        Order[2] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 4) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img4);
                        Order[3] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 5) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img5);
                        Order[4] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 6) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img6);
                        Order[5] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 7) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img7);
                        Order[6] = mLetter.get(i).getOrderNo();
                    }
                    if (j == 8) {
                        Glide.with(this).load(mLetter.get(i).getLetter()).into(img8);
                        Order[7] = mLetter.get(i).getOrderNo();
                    }
                    j++;
                }
            }
            // Boxes past this word's letters are emptied of any longer word shown before.
            ImageView[] imgs = {img1, img2, img3, img4, img5, img6, img7, img8};
            for (; j <= 8; j++) {
                Glide.clear(imgs[j - 1]);
                Order[j - 1] = 0;
            }
            // Order numbers start at 1, and isFirst lets this word be credited once more if
            // mCredited allows it.
            iOrderNo = 1;
            isFirst = true;

            // Uses iCurrentSeq rather than arg; every caller passes the two as equal, since
            // onResponse runs while iCurrentSeq is still 0.
            txtInfo.setText((iCurrentSeq+1) + " of " + mVocaList.size());
            beginPlay(mSound);
        } else {
            // Reached when arg is at or past the list size, including an empty list at load.
            playAudio(R.raw.finishsong);
            showEndDialog();
        }
    }
    /**
     * Replaces any earlier player with a new one for the given source; the sound starts in
     * onPrepared.
     */
    public void beginPlay(String Sound) {
        killMediaPlayer();

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(Sound);
            mPlayer.setLooping(false);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mPlayer) {
                    // Completion only clears the play flags; the player stays until the next
                    // beginPlay or onDestroy releases it.
                    stopPlay();
                }
            });
            mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

            // The source is prepared off the main thread and starts once it is ready. A bad or
            // unreachable source plays nothing.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();

        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(IllegalStateException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    public void stopPlay() {
        isPlaying = false;
        isRestart = false;
    }
    private View.OnClickListener onPrevCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays put at index 0. From past the end, it returns to the last word, since the end
            // dialog does not lower iCurrentSeq.
            if(iCurrentSeq > 0) {
                iCurrentSeq--;
                setDishplay(iCurrentSeq);
            }
        }
    };
    private View.OnClickListener onNextCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skips the current word without crediting it; stepping past the last word ends the
            // drill through setDishplay.
            if (mVocaList == null) return;
            iCurrentSeq++;
            setDishplay(iCurrentSeq);
        }
    };
    private View.OnClickListener onPlayCliked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVocaList == null) return;
            // Replays the current word's sound from the start on a fresh player.
            isPlaying = true;
            beginPlay(mSound);
        }
    };
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {}
    };
    /**
     * Sends the score with the book, program, lesson, user and step numbers from preferences; the
     * reply is only logged and does not change the screen.
     */
    private void onStudySave(int score) {
        final ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SaveData> call = apiService.setStudySave(prefMan.getBookNo(), prefMan.getProgramNo(),
                prefMan.getLessonNo(), prefMan.getUserNo(), prefMan.getCurrentStep(), score);
        call.enqueue(new Callback<SaveData>() {
            @Override
            public void onResponse(Call<SaveData> call, Response<SaveData> response) {
                int statusCode = response.code();
                if(statusCode == 200) {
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
    private void showEndDialog() {
        // iTotal is a double, so the division keeps fractions: 7 of 10 words gives 70, and 1 of 3
        // gives 33.33, rounded up to 34. With an empty list, 0/0.0 is NaN, and casting NaN to int
        // gives 0.
        double iTotal = mVocaList.size();
        int score = (int) Math.ceil((iCorrect / iTotal) * 100);

        // The save is sent before the dialog opens, and the dialog does not wait for the reply.
        onStudySave(score);
        Bundle args  = new Bundle();
        args.putInt("score", score);

        EndDialogFragment dialogFragment = new EndDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "end-dialog");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player when the screen is destroyed.
        killMediaPlayer();
    }
}
