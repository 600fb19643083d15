/*
 * Shows a lesson's study menu and sends each menu button to a practice screen chosen by the
 * program number stored in PrefManager. onCreate reads the title and lesson number from the
 * launching Intent and saves the lesson number through PrefManager. It then picks one of three
 * layouts by program number and binds buttons one to five, then six to ten only for the program
 * ranges whose layouts use them. The listeners read the program number again on each click and
 * forward the title under the "TITLE" extra. It also asks for audio and storage permissions and
 * creates a recordings folder on external storage.
 */
package com.welsavio.sudakids.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.managers.PrefManager;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.ArrayList;

/**
 * One screen for every program: which layout is shown and which Activity each button opens both
 * depend on PrefManager's program number, so adding a program means touching the layout choice and
 * every listener below.
 */
public class StudyActivity extends BaseActivity {
    public static final String EXTRA_NAME = "";
    private static final String TAG = StudyActivity.class.getSimpleName();

    /**
     * Built once when the class loads, from the external storage root, and used in onCreate as the
     * folder that mkdirs creates.
     */
    static final String RECORDED_FILE = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/whitney";
    private ImageButton mBack, mUpload, btnMenu1, btnMenu2, btnMenu3, btnMenu4, btnMenu5,
            btnMenu6, btnMenu7, btnMenu8, btnMenu9;
    TextView title;
    PrefManager prefMan;

    Context context;

    ViewSwitcher mViewSwitcher;

    /**
     * Callback for the permission request in onCreate; on denial it shows a short toast built from
     * the list of denied permission names, and the screen stays open.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(StudyActivity.this, "Permission Denied" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bTablet comes from BaseActivity; orientation is requested before the layout is inflated,
        // so tablets get the landscape menu and phones the portrait one.
        if (bTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Requests microphone, storage write and storage read together; the denied message is
        // shown to the user, and the outcome arrives through permissionlistener.
        new TedPermission(this).setPermissionListener(permissionlistener).setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).check();

        final Intent intent = getIntent();
        final String TitleName = intent.getStringExtra(EXTRA_NAME);

        // Falls back to lesson 1 when the launching Intent carries no "LESSON_NO" extra; the value
        // is saved through PrefManager, not passed on in the Intents below.
        int LessonNo = intent.getIntExtra("LESSON_NO", 1);
        prefMan = new PrefManager(this);
        prefMan.setLessonNo(LessonNo);

        // Program 41 uses the alphabet layout, 45 the group layout, the rest the phonics layout
        if (prefMan.getProgramNo() == 41) {
            setContentView(R.layout.activity_study_alphabet);
        } else
        if (prefMan.getProgramNo() == 45) {
            setContentView(R.layout.activity_study_group);
        } else
        {
            setContentView(R.layout.activity_study_phonics);
        }

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mBack = findViewById(R.id.btnBack);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mUpload = findViewById(R.id.btnUpload);
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens FileUpload with no extras, so unlike the menu buttons it gets no title.
                Intent intent = new Intent(getApplicationContext(),	FileUpload.class);
                startActivity(intent);
            }
        });

        btnMenu1 = findViewById(R.id.btnMenu1);
        btnMenu2 = findViewById(R.id.btnMenu2);
        btnMenu3 = findViewById(R.id.btnMenu3);
        btnMenu4 = findViewById(R.id.btnMenu4);
        btnMenu5 = findViewById(R.id.btnMenu5);


        // Each of buttons one to five branches the same way: program 41 opens the Alphabet screen
        // with the button's number, 45 the Group screen, and any other program the Voca screen.
        // For example, with program 43 stored, button 3 opens Voca3Activity and button 5 opens
        // Voca5Activity.
        btnMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The program number is read from PrefManager at click time, not kept from
                // onCreate, so the target follows whatever value is stored when the button is
                // pressed, while the layout stays the one picked at creation.
                if (prefMan.getProgramNo() == 41) {
                    Intent intent = new Intent(getApplicationContext(), Alphabet1Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else
                if (prefMan.getProgramNo() == 45) {
                    Intent intent = new Intent(getApplicationContext(), Group1Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Voca1Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }
            }
        });
        btnMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefMan.getProgramNo() == 41) {
                    Intent intent = new Intent(getApplicationContext(), Alphabet2Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else
                if (prefMan.getProgramNo() == 45) {
                    Intent intent = new Intent(getApplicationContext(), Group2Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Voca2Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }


            }
        });
        btnMenu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefMan.getProgramNo() == 41) {
                    Intent intent = new Intent(getApplicationContext(), Alphabet3Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else
                if (prefMan.getProgramNo() == 45) {
                    Intent intent = new Intent(getApplicationContext(), Group3Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Voca3Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }

            }
        });
        btnMenu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefMan.getProgramNo() == 41) {
                    Intent intent = new Intent(getApplicationContext(), Alphabet4Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);

                } else
                if (prefMan.getProgramNo() == 45) {
                    Intent intent = new Intent(getApplicationContext(), Group4Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(getApplicationContext(), Voca4Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);

                }

            }
        });
        btnMenu5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefMan.getProgramNo() == 41) {
                    Intent intent = new Intent(getApplicationContext(), Alphabet5Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else
                if (prefMan.getProgramNo() == 45) {
                    Intent intent = new Intent(getApplicationContext(), Group5Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Voca5Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }

            }
        });

        // Button six is bound for any program number below 45. Program 41 gets Alphabet6Activity,
        // and every other number below 45 (for example 42, 43 or 44) gets Sentence1Activity. For
        // 45 and above it is never looked up, so btnMenu6 stays null.
        if (prefMan.getProgramNo() < 45)
        {
            btnMenu6 = findViewById(R.id.btnMenu6);
            btnMenu6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefMan.getProgramNo() == 41) {
                        Intent intent = new Intent(getApplicationContext(), Alphabet6Activity.class);
                        intent.putExtra("TITLE", TitleName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), Sentence1Activity.class);
                        intent.putExtra("TITLE", TitleName);
                        startActivity(intent);
                    }
                }
            });
        }

        // Buttons seven to ten are bound only for programs 42, 43 and 44, the numbers strictly
        // between 41 and 45. For program 41 or 45 these fields stay null and the views are not
        // looked up.
        if (prefMan.getProgramNo() > 41 && prefMan.getProgramNo() <45)
        {
            btnMenu7 = findViewById(R.id.btnMenu7);
            btnMenu7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), Sentence2Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }
            });

            btnMenu8 = findViewById(R.id.btnMenu8);
            btnMenu8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), Sentence3Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }
            });

            btnMenu9 = findViewById(R.id.btnMenu9);
            btnMenu9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), Sentence4Activity.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }
            });

            // Button ten is not kept in a field; it is only looked up to attach the listener that
            // opens SentenceListening with the title.
            findViewById(R.id.btnMenu10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SentenceListening.class);
                    intent.putExtra("TITLE", TitleName);
                    startActivity(intent);
                }
            });
        }

        // mkdirs creates the folder and any missing parent folders. If the folder already exists
        // it creates nothing and returns false; that result is not read here.
        File file = new File(RECORDED_FILE);
        file.mkdirs();

        mViewSwitcher = findViewById(R.id.view_switcher);

    }

    private void showFileDialog() {
    }

}
