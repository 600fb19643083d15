/*
 * First sign-up step: the user types a join key, and Next compares it with API_KEY. A match opens
 * JoinActivity and closes this screen; any other text shows a toast and stays. The toolbar Up
 * arrow returns to FirstTimeActivity.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.managers.PrefManager;

@SuppressWarnings("all")
public class JoinFirstActivity extends AppCompatActivity {

    private static final String TAG = JoinFirstActivity.class.getSimpleName();
    /**
     * The typed text must equal this exactly, since String.equals neither trims nor folds case; a
     * trailing space fails the check.
     */
    private static final String API_KEY = "11111";

    Context context;
    EditText mApiKey;
    Button mNext, mHowTo;
    PrefManager prefMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_first);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); // show or hide the default home button
        ab.setTitle("회원가입");

        context = this;
        prefMan = new PrefManager(getApplicationContext());

        mApiKey = findViewById(R.id.login_id);

        mNext = findViewById(R.id.btnNext);

        mNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the right join key goes on to JoinActivity.
                if (!API_KEY.equals(mApiKey.getText().toString())) {
                    Toast.makeText(context, "가입키를 확인하세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(context, JoinActivity.class);
                startActivity(i);
                // Closes this screen, so JoinActivity comes back here by starting a new instance.
                finish();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch(item.getItemId()){

            case android.R.id.home:

                // Up opens a new FirstTimeActivity and closes this screen rather than relying on
                // the back stack.
                Intent i = new Intent(context, FirstTimeActivity.class);
                startActivity(i);
                finish();

                result = true;

                break;
            default:

                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
