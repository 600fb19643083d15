/*
 * Presents a titleless options dialog of three radio groups whose choices are saved straight into
 * PrefManager as three integer settings. Each group is first checked to match the stored value. It
 * is then given a listener that maps the selected button to its number and writes it at once, so
 * closing the dialog needs no save step. A speaking argument of 0 hides the lLayout section.
 */
package com.welsavio.sudakids.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.managers.PrefManager;

public class OptionDialogFragment extends DialogFragment {

    Context context;
    PrefManager prefMan;

    public OptionDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PrefManager is created from the host activity and both reads and writes the three
        // settings.
        context = getActivity();
        prefMan = new PrefManager(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_option, null);

        Bundle mArgs = getArguments();
        // A missing speaking key reads as 0 and therefore hides the section below.
        int speaking = mArgs.getInt("speaking");


        ViewGroup lLayout = view.findViewById(R.id.lLayout);
        if(speaking == 0) {
            // INVISIBLE keeps the section's space in the layout, unlike GONE.
            lLayout.setVisibility(View.INVISIBLE);
        }

        RadioGroup radio1 = view.findViewById(R.id.radiogroup1);
        RadioButton len11 = view.findViewById(R.id.len11);
        RadioButton len12 = view.findViewById(R.id.len12);
        RadioButton len13 = view.findViewById(R.id.len13);
        RadioButton len14 = view.findViewById(R.id.len14);
        // A stored 2 selects len11, 3 selects len12, 4 selects len13 and 5 selects len14. Any
        // other stored value leaves the group unchecked. Checking happens before the listener is
        // attached, so the initial state is not written back.
        if (prefMan.getLen1() == 2) len11.setChecked(true);
        if (prefMan.getLen1() == 3) len12.setChecked(true);
        if (prefMan.getLen1() == 4) len13.setChecked(true);
        if (prefMan.getLen1() == 5) len14.setChecked(true);

        radio1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radio1, int checkedId) {
                // The default of 0 is what gets stored for an id not listed below, such as -1 when
                // the group is cleared.
                int len1 = 0;
                switch (checkedId) {
                    case R.id.len11:
                        len1 = 2;
                        break;
                    case R.id.len12:
                        len1 = 3;
                        break;
                    case R.id.len13:
                        len1 = 4;
                        break;
                    case R.id.len14:
                        len1 = 5;
                        break;
                    default:
                        break;
                }
                prefMan.setLen1(len1);
            }
        });

        RadioGroup radio2 = view.findViewById(R.id.radiogroup2);
        RadioButton len21 = view.findViewById(R.id.len21);
        RadioButton len22 = view.findViewById(R.id.len22);
        RadioButton len23 = view.findViewById(R.id.len23);
        // The second setting uses 1 to 3 for len21 to len23, so a stored 2 checks len22.
        if (prefMan.getLen2() == 1) len21.setChecked(true);
        if (prefMan.getLen2() == 2) len22.setChecked(true);
        if (prefMan.getLen2() == 3) len23.setChecked(true);

        radio2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radio2, int checkedId) {
                int len2 = 0;
                switch (checkedId) {
                    case R.id.len21:
                        len2 = 1;
                        break;
                    case R.id.len22:
                        len2 = 2;
                        break;
                    case R.id.len23:
                        len2 = 3;
                        break;
                    default:
                        break;
                }
                prefMan.setLen2(len2);
            }
        });


        RadioGroup radio3 = view.findViewById(R.id.radiogroup3);
        RadioButton len31 = view.findViewById(R.id.len31);
        RadioButton len32 = view.findViewById(R.id.len32);
        // The third setting has two choices, 1 for len31 and 2 for len32; other values leave both
        // unchecked.
        if (prefMan.getLen3() == 1) len31.setChecked(true);
        if (prefMan.getLen3() == 2) len32.setChecked(true);

        radio3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radio3, int checkedId) {
                int len3 = 0;
                switch (checkedId) {
                    case R.id.len31:
                        len3 = 1;
                        break;
                    case R.id.len32:
                        len3 = 2;
                        break;
                    default:
                        break;
                }
                // An unlisted id stores 0 here, as in the other groups.
                prefMan.setLen3(len3);
            }
        });

        ImageButton mOk = view.findViewById(R.id.btnClose);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only dismisses, because each selection has already been saved by its
                // listener.
                dismiss();
            }
        });

        return view;
    }
}
