/*
 * Handles the login screen: it collects an id and password, authenticates them asynchronously
 * through ApiService.getLogin and routes the user onward. A successful login stores the user's
 * usn, user number and teacher value in PrefManager. signin then picks the next activity from the
 * checkbox, and fail restores the form and shows a message. The ViewSwitcher is moved to child 1
 * when a request starts, and fail moves it back to child 0. On a successful login signin finishes
 * the activity instead. bTablet decides the locked orientation before the layout is set.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.Login;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirstTimeActivity extends AppCompatActivity {

    private static final String TAG = FirstTimeActivity.class.getSimpleName();

    private static final String API_KEY = "11111";

    /**
     * Id and password fields. The id field is pre-filled from PrefManager when id saving is on.
     */
    EditText mLoginid, mLoginpw;
    ImageButton mSignIn;
    /**
     * Its state at sign-in time picks the destination: checked leads to CheckActivity, unchecked
     * to MainActivity.
     */
    private CheckBox mCheck;
    ViewSwitcher mViewSwitcher;
    ImageButton mJoin;

    PrefManager prefMan;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(bTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_first_time);
        context = this;
        prefMan = new PrefManager(this);

        mLoginid = findViewById(R.id.login_id);
        mLoginpw = findViewById(R.id.login_pw);
        mCheck = findViewById(R.id.chkSave);
        // Restores the last entered id, since each sign-in attempt stores it and turns on id
        // saving.
        if(prefMan.isIdSave()){
            mLoginid.setText(prefMan.getUserId());
        }
        mSignIn = findViewById(R.id.first_time_sign_in);
        mJoin = findViewById(R.id.btnJoin);
        mJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, JoinFirstActivity.class));
            }
        });

        mViewSwitcher = findViewById(R.id.firt_time_view_switcher);
        // Fades between the login form and the second child whenever the switcher flips.
        mViewSwitcher.setInAnimation(context, R.anim.abc_fade_in);
        mViewSwitcher.setOutAnimation(context, R.anim.abc_fade_out);

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation order: an empty id is reported first, and the password is only
                // checked once an id is present. Neither case sends a request.
                if (TextUtils.isEmpty(mLoginid.getText().toString())) {
                    Toast.makeText(context, "id를 입력하세요.", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mLoginpw.getText().toString())) {
                    Toast.makeText(context, "비밀번호를 입력하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    // The id is saved before the request is sent, so it is pre-filled next time
                    // even if this login fails.
                    prefMan.setUserId(mLoginid.getText().toString());
                    prefMan.setIdSave(true);

                    if (mViewSwitcher.getDisplayedChild() == 0) {
                        mViewSwitcher.showNext();
                    }

                    ApiService apiService = ApiClient.getClient().create(ApiService.class);
                    Call<Login> call = apiService.getLogin(API_KEY, mLoginid.getText().toString(), mLoginpw.getText().toString());
                    call.enqueue(new Callback<Login>() {
                        @Override
                        public void onResponse(Call<Login> call, Response<Login> response) {
                            int statusCode = response.code();
                            // Only status 200 counts as a reply. Any other code, 201 included,
                            // goes to fail("failed").
                            if(statusCode == 200) {
                                String msg = response.body().getMessage();
                                int usn = response.body().getUsn();
                                String UserNo = response.body().getUserNo();
                                String Teacher = response.body().getTeacher();


                                Log.d(TAG, "##############Number of user received: " + msg);
                                // A 200 reply can still reject the login. Any message other than
                                // "success" is shown to the user as is, through fail.
                                if (msg.equals("success")) {
                                    // The usn, user number and teacher are stored before signin,
                                    // so the next activity can read them from PrefManager.
                                    prefMan.setUsn(usn);
                                    prefMan.setUserNo(UserNo);
                                    prefMan.setTeacher(Teacher);
                                    signin();
                                }
                                else {
                                    fail(msg);
                                }

                            } else {
                                Log.d(TAG, "##############Number of user ERROR: " + statusCode);
                                fail("failed");
                            }
                        }
                        @Override
                        public void onFailure(Call<Login> call, Throwable t) {
                            Log.e(TAG, t.toString());
                            // Network and conversion errors end up in the same generic "failed"
                            // toast as non-200 codes.
                            fail("failed");
                        }
                    });
                }
            }
        });
    }

    private void signin() {
        // Clearing the first-launch flag is recorded in PrefManager before navigating away.
        prefMan.setFirstLaunch(false);
        if(mCheck.isChecked()){
            prefMan.setCheckPoints(true);
            startActivity(new Intent(context, CheckActivity.class));
        }
        else{
            prefMan.setCheckPoints(false);
            startActivity(new Intent(context, MainActivity.class));
        }

        // Finishing removes the login screen, so Back from the next activity does not return to
        // it.
        finish();
    }

    private void fail(String result) {
        // Goes back to the form only if child 1 is showing, which lets the user edit and retry.
        if (mViewSwitcher.getDisplayedChild() == 1) {
            mViewSwitcher.showPrevious();
        }
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }
    private boolean bTablet(){
        int portrait_width_pixel = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int dots_per_virtual_inch = getResources().getDisplayMetrics().densityDpi;
        // Integer division: the short screen side in whole inches
        float virtualInch = portrait_width_pixel / dots_per_virtual_inch;
        // Example: a 1080-pixel short side at 420 dpi gives 1080 / 420 = 2, which is not a tablet.
        // A 1600-pixel side at 320 dpi gives 5, which is a tablet.
        if(virtualInch <= 2 ) {
            return false;
        }
        else
            return true;
    }
}
