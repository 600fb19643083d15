/*
 * Stand-in for the TedPermission library (served by no registry reachable here): only the members
 * the app calls. check() asks the system for the permissions not yet granted, through a headless
 * fragment that receives the answer, then tells the listener; a denial also shows the denied
 * message.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Unlike the library, which throws IllegalArgumentException when no listener or no permissions
     * were set, this stub checks neither, and an empty permission list reports granted at once.
     */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // The request runs through a fragment added to the context cast to FragmentActivity, so
        // other contexts fail here, whereas the library opens its own activity.
        RequestFragment fragment = new RequestFragment();
        fragment.owner = this;
        fragment.missing = missing.toArray(new String[0]);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, "ted-permission").commit();
    }

    void onResult(String[] asked, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(asked[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            if (deniedMessage != null) {
                new AlertDialog.Builder(context).setMessage(deniedMessage).setPositiveButton(android.R.string.ok, null).show();
            }
            listener.onPermissionDenied(denied);
        }
    }

    /**
     * Asks the system when it is created and hands the answer back, then removes itself.
     */
    public static class RequestFragment extends Fragment {
        TedPermission owner;
        String[] missing;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(missing, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] asked, @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commit();
            owner.onResult(asked.length > 0 ? asked : missing, grantResults);
        }
    }
}
