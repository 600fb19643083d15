/*
 * Second sign-up step: a ViewFlipper of form pages that the Next button steps through. Back and
 * the toolbar Up arrow both go back one page, or from the first page return to a new
 * JoinFirstActivity. The three spinners share one adapter over the businessType labels.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.managers.PrefManager;

@SuppressWarnings("all")
public class JoinActivity extends AppCompatActivity {

    public static final String STATE_ACTIONBAR_TITLE = "action_bar_title";
    public static CharSequence mTitle;
    private static final String TAG = JoinActivity.class.getSimpleName();
    private static final String API_KEY = "11111";

    ViewFlipper mViewFlipper;

    Context context;
    EditText mApiKey;
    Button mNext, mHowTo;
    PrefManager prefMan;
    ActionBar mActionBar;
    Spinner spArea, spMail, spYear;
    ArrayAdapter<String> adapterBusinessType;

    /**
     * Labels offered by each of the three spinners.
     */
    String[] businessType={"Automobile", "Food", "Computers", "Education", "Personal", "Travel"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); // show or hide the default home button
        ab.setTitle("회원가입");
        ab.setBackgroundDrawable(new ColorDrawable(0xFF339999));

        context = this;
        prefMan = new PrefManager(getApplicationContext());

        mApiKey = findViewById(R.id.login_id);

        mNext = findViewById(R.id.btnNext);
        mViewFlipper = findViewById(R.id.view_flipper);
        spArea = findViewById(R.id.spArea);
        spMail = findViewById(R.id.spMail);
        spYear = findViewById(R.id.spYear);

        // A single adapter serves all three spinners, so each one offers the same six entries.
        adapterBusinessType=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,businessType);
        spMail.setAdapter(adapterBusinessType);
        spYear.setAdapter(adapterBusinessType);
        spArea.setAdapter(adapterBusinessType);

        mNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ViewFlipper wraps around, so Next on the last page shows the first page again.
                mViewFlipper.showNext();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // From the first page, this starts a new JoinFirstActivity and closes this screen.
        // JoinFirstActivity finished itself when it opened this one, so the back stack holds no
        // copy of it.
        if (mViewFlipper.getDisplayedChild() == 0) {
            Intent i = new Intent(context, JoinFirstActivity.class);
            startActivity(i);
            finish();

        } else {
            mViewFlipper.showPrevious();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The Up arrow follows the same rule as Back. Other menu items go to the default handling.
        switch(item.getItemId()){

            case android.R.id.home:

                if (mViewFlipper.getDisplayedChild() == 0) {
                    Intent i = new Intent(context, JoinFirstActivity.class);
                    startActivity(i);
                    finish();

                } else {
                    mViewFlipper.showPrevious();
                }

                // Returning true marks the Up event as handled.
                result = true;

                break;
            default:

                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
