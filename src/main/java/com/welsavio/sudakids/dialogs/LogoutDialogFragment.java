/*
 * Builds an AlertDialog with a confirm button and a cancel button; cancel has no listener and only
 * closes the dialog. Confirm clears the sign-in through PrefManager, then starts FirstTimeActivity
 * with NEW_TASK and CLEAR_TASK, which empty the task so Back cannot reach earlier screens.
 */
package com.welsavio.sudakids.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welsavio.sudakids.activity.FirstTimeActivity;
import com.welsavio.sudakids.managers.PrefManager;

/**
 * Asks before logging out; on yes it logs out and opens the login screen on a new task.
 */
public class LogoutDialogFragment extends DialogFragment {

    /**
     * The framework needs a public no-argument constructor to recreate the dialog.
     */
    public LogoutDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("로그아웃 하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sign-out is written before the next screen starts, so that screen
                        // already sees it.
                        new PrefManager(getActivity()).logout();
                        Intent intent = new Intent(getActivity(), FirstTimeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("취소", null)
                .create();
    }
}
