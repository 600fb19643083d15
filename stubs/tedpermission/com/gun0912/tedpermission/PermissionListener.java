/*
 * Stand-in for the TedPermission library (served by no registry reachable here): only the members
 * the app calls. Told what was granted or denied after a check.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
