/*
 * A dialog fragment whose view shows a score taken from its arguments and offers two buttons. Each
 * button starts another screen, finishes the host activity and dismisses itself. The first button
 * goes to FileUpload, the second to Sentence4Activity. Callers must set an argument bundle holding
 * an int under "score".
 */
package com.welsavio.sudakids.dialogs;

import android.app.Dialog;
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
import com.welsavio.sudakids.activity.FileUpload;
import com.welsavio.sudakids.activity.Sentence4Activity;

/**
 * End of the last step: shows the score, then uploads the recordings or repeats the step.
 */
public class EndDialogUploadFragment extends DialogFragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so the score has
     * to come in through the arguments.
     */
    public EndDialogUploadFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested before the dialog's content is set, which is why
        // this is done here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so layout params on the layout's root are ignored.
        View view = inflater.inflate(R.layout.dialog_end, null);

        // Throws if no arguments were set; a bundle without "score" reads as 0.
        int score = getArguments().getInt("score");

        TextView txt2 = view.findViewById(R.id.text2);
        txt2.setText("학습자의 점수는 " + String.valueOf(score) + "점입니다. 녹음 파일을 올리시겠습니까?");

        Button mOk = view.findViewById(R.id.button1);
        Button mCancel = view.findViewById(R.id.button2);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing the host right after starting the next screen means Back from that
                // screen skips the finished step.
                startActivity(new Intent(getActivity(), FileUpload.class));
                getActivity().finish();
                dismiss();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Sentence4Activity.class));
                getActivity().finish();
                dismiss();
            }
        });

        return view;
    }
}
