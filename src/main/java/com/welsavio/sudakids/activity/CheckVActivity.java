/*
 * Shows the vocabulary-check results for one program and lesson, and plays an item's audio on
 * request. onCreate takes the title, program number and lesson number from the launching Intent.
 * It then calls onDetail, which enqueues a "voca" check request carrying the stored user number.
 * The ViewSwitcher shows its second child until the response arrives. The response either fills
 * the RecyclerView through CheckVAdapter or produces a toast, and the switcher then returns to its
 * first child. Any failure closes the activity. beginPlay and killMediaPlayer share one mPlayer
 * field, which keeps at most one clip alive at a time.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.BackPressCloseHandler;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.LogoutDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.models.CheckResponse;
import com.welsavio.sudakids.widget.CheckVAdapter;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CheckVActivity extends BaseActivity {

    public static final String EXTRA_NAME = "TITLE";
    TextView title;
    private static final String TAG = CheckVActivity.class.getSimpleName();
    private BackPressCloseHandler backPressCloseHandler;
    private static final String API_KEY = "11111";

    PrefManager prefMan;
    Context context;

    ImageButton mList;

    /**
     * Toggled by onDetail: child 1 is shown while the request is in flight, and child 0 is shown
     * again once it completes successfully.
     */
    ViewSwitcher mViewSwitcher;
    /**
     * Shared by beginPlay and killMediaPlayer. Each call to beginPlay releases the old instance
     * before building a new one.
     */
    MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(bTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_check_detail);

        Intent intent = getIntent();
        String TitleName = intent.getStringExtra(EXTRA_NAME);
        // Without these extras the request falls back to program 1, lesson 1.
        int ProgramNo = intent.getIntExtra("PROGRAM_NO", 1);
        int LessonNo = intent.getIntExtra("LESSON_NO", 1);

        prefMan = new PrefManager(this);

        title = findViewById(R.id.title);
        title.setText(TitleName);
        mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends this activity and returns to its caller.
                finish();
            }
        });

        mViewSwitcher = findViewById(R.id.view_switcher);

        // Called after mViewSwitcher is assigned, because onDetail uses the switcher immediately.
        onDetail(ProgramNo, LessonNo);
    }

    private void onDetail(int ProgramNo, int LessonNo){
        // Final so the response callback can set its adapter later.
        final RecyclerView detailview = findViewById(R.id.detailview);
        // One span with the default vertical orientation gives a single-column list.
        detailview.setLayoutManager(new GridLayoutManager(this, 1));

        // The guard prevents advancing past child 1 if the switcher is already on it.
        if (mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // Logs the user number, program number and lesson number joined by "|". For example, user
        // 7 in program 2, lesson 3 gives "7|2|3".
        Log.e("1111111111111111", prefMan.getUserNo()+"|"+ProgramNo+"|"+LessonNo);
        // Same service method as CheckSActivity, but with kind "voca". The row layout passed to
        // CheckVAdapter below is the same check_detail_sen layout.
        Call<CheckResponse> call = apiService.getCheck("voca", prefMan.getUserNo(), ProgramNo, LessonNo);
        call.enqueue(new Callback<CheckResponse>() {
            @Override
            public void onResponse(Call<CheckResponse> call, final Response<CheckResponse> response) {
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                // A non-2xx status is turned into an HttpException and handed to onFailure, so
                // every error ends the screen the same way.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                List<Check> checks = response.body().getResults();
                // Emptiness comes from the server's total count. With a count of 0 the list is
                // left without an adapter.
                if(response.body().getTotalResults() == 0)
                    Toast.makeText(getApplicationContext(), "데이터가 없습니다.", Toast.LENGTH_SHORT).show();
                else
                    detailview.setAdapter(new CheckVAdapter(checks, R.layout.check_detail_sen, CheckVActivity.this));

                // Returns to child 0 after both branches.
                if (mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
            }
            @Override
            public void onFailure(Call<CheckResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                // Every failure closes the screen rather than leaving the second child showing.
                finish();
            }
        });


    }

    private void showlogoutDialog() {
        final LogoutDialogFragment logoutDialog = new LogoutDialogFragment();
        logoutDialog.show(getSupportFragmentManager(), "logout-dialog");
    }

    /**
     * Releases any earlier player first so clips never overlap. "NONE" marks an item without
     * audio. The clip starts once prepareAsync has readied it. A bad path or state only prints a
     * stack trace, and nothing plays.
     */
    public void beginPlay(String Sound) {
        killMediaPlayer();
        // Sound must be non-null, since equals is invoked on it.
        if (Sound.equals("NONE")) {
            Toast.makeText(getApplicationContext(), "음원파일이 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(Sound);
                mPlayer.setLooping(false);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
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
    }

    private void killMediaPlayer() {
        // Skips release when no clip has been played yet.
        if(mPlayer!=null){
            try {
                mPlayer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
