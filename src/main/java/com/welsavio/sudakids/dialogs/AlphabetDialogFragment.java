/*
 * Shows a titleless end-of-lesson dialog with the learner's score and moves the user through a
 * six-step alphabet sequence. The score comes from the fragment arguments, while the current step
 * is read from PrefManager only when a button is clicked. OK opens the next step's activity and
 * Cancel reopens the current one. Both buttons then finish the hosting activity and dismiss the
 * dialog, so the caller must set arguments before showing it.
 */
package com.welsavio.sudakids.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.activity.Alphabet1Activity;
import com.welsavio.sudakids.activity.Alphabet2Activity;
import com.welsavio.sudakids.activity.Alphabet3Activity;
import com.welsavio.sudakids.activity.Alphabet4Activity;
import com.welsavio.sudakids.activity.Alphabet5Activity;
import com.welsavio.sudakids.activity.Alphabet6Activity;
import com.welsavio.sudakids.managers.PrefManager;

public class AlphabetDialogFragment extends DialogFragment {

    private TextView txt2;
    Context context;
    PrefManager prefMan;

    public AlphabetDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PrefManager is built once from the host activity so both click listeners can read the
        // stored step later.
        context = getActivity();
        prefMan = new PrefManager(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested before the dialog's content view is set, which is
        // why it happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_end, null);

        // A missing score key reads as 0 in the message, but the arguments themselves must have
        // been set or this dereference fails.
        Bundle mArgs = getArguments();
        int score = mArgs.getInt("score");

        txt2 = view.findViewById(R.id.text2);
        txt2.setText("학습자의 점수는 " + String.valueOf(score) + "점입니다. 다음 학습으로 진행하시겠습니까?");

        Button mOk = view.findViewById(R.id.button1);
        Button mCancel = view.findViewById(R.id.button2);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK advances one step: step 1 opens Alphabet2Activity and step 5 opens
                // Alphabet6Activity. Step 6, or any other value, starts nothing.
                switch (prefMan.getCurrentStep()) {
                    case 1:
                        startActivity(new Intent(getActivity(), Alphabet2Activity.class));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), Alphabet3Activity.class));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), Alphabet4Activity.class));
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), Alphabet5Activity.class));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), Alphabet6Activity.class));
                        break;
                    default:
                        break;
                }

                // The host is finished after startActivity so the old lesson screen leaves the
                // back stack; for an unmatched step this only closes the screen.
                getActivity().finish();
                dismiss();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel repeats the current step, mapping steps 1 to 6 onto Alphabet1Activity
                // through Alphabet6Activity, so step 3 restarts Alphabet3Activity.
                switch (prefMan.getCurrentStep()) {
                    case 1:
                        startActivity(new Intent(getActivity(), Alphabet1Activity.class));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), Alphabet2Activity.class));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), Alphabet3Activity.class));
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), Alphabet4Activity.class));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), Alphabet5Activity.class));
                        break;
                    case 6:
                        startActivity(new Intent(getActivity(), Alphabet6Activity.class));
                        break;
                    default:
                        break;
                }

                getActivity().finish();
                dismiss();
            }
        });

        return view;
    }
}
