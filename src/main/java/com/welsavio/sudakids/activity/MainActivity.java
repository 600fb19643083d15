/*
 * Reads two preference flags before any layout is set. Either flag starts another screen and
 * finishes this one, and the return keeps the rest of onCreate from running. Otherwise it locks
 * the orientation, fills five buttons from two resource arrays, and makes each button open
 * TableActivity with that program's name, number and book value.
 */
package com.welsavio.sudakids.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.managers.PrefManager;

/**
 * The launcher. Opens the login screen until a user has signed in, the check screen for a user
 * who signed in to check, and otherwise lists the programs 41 to 45.
 */
public class MainActivity extends BaseActivity {

    /**
     * Program number is this plus the button index, so the third button (index 2) opens program
     * 43.
     */
    private static final int FIRST_PROGRAM_NO = 41;
    /**
     * The order here decides which entry of the name and book arrays each button shows and sends.
     */
    private static final int[] PROGRAM_BUTTONS = {R.id.btnProgram1, R.id.btnProgram2, R.id.btnProgram3, R.id.btnProgram4, R.id.btnProgram5};

    PrefManager prefMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefMan = new PrefManager(this);

        // This flag is checked first, so when both flags are set FirstTimeActivity opens.
        if (prefMan.isFirstLaunch()) {
            startActivity(new Intent(this, FirstTimeActivity.class));
            finish();
            return;
        }
        if (prefMan.isCheckPoints()) {
            startActivity(new Intent(this, CheckActivity.class));
            finish();
            return;
        }

        // Landscape only when the short side holds 3 or more whole inches: 1080 px at 480 dpi
        // gives 2 and stays portrait.
        if(bTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // Both arrays need at least five entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        final String[] names = getResources().getStringArray(R.array.program_names);
        final int[] books = getResources().getIntArray(R.array.program_books);
        for (int i = 0; i < PROGRAM_BUTTONS.length; i++) {
            // A final copy of i for the listener, which runs long after the loop has ended.
            final int index = i;
            Button button = findViewById(PROGRAM_BUTTONS[i]);
            button.setText(names[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, TableActivity.class);
                    intent.putExtra(TableActivity.EXTRA_NAME, names[index]);
                    // These two keys are plain strings, unlike the name's constant, so whatever
                    // reads them must spell them exactly the same.
                    intent.putExtra("PROGRAM_NO", FIRST_PROGRAM_NO + index);
                    intent.putExtra("BOOK_TAB", books[index]);
                    startActivity(intent);
                }
            });
        }
    }
}
