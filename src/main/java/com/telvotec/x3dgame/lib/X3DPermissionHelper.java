package com.telvotec.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the system for runtime permissions and reports the outcome: permissionAllGrant when all
 * are granted, otherwise the refusal goes to the dialog callback, which either explains it (mode
 * "1") or ends the game (any other mode).
 */
public class X3DPermissionHelper {
    public static final int REQUEST_PERMISSION = 100;
    private static final String MODE_EXPLAIN = "1";

    private static Activity sActivity;
    private static String sMode;
    private static dialogCallBack sDialogCallBack;
    private static permissionCallBack sPermissionCallBack;

    public interface dialogCallBack {
        /**
         * For each refused permission, state 0 when the system would still ask again and 1 when
         * the player chose never to be asked.
         */
        void showPermissionDialog(List<String> permissions, List<Integer> state, String tips);

        void exitGame();
    }

    public interface permissionCallBack {
        void permissionAllGrant(String[] permission, String tip);
    }

    public static void init(Activity activity, String mode) {
        sActivity = activity;
        sMode = mode;
    }

    public static void setDialogCallBack(dialogCallBack callBack) {
        sDialogCallBack = callBack;
    }

    public static void setPermissionCallBack(permissionCallBack callBack) {
        sPermissionCallBack = callBack;
    }

    /**
     * Requests the permissions not yet granted; when all are granted already, reports that at once.
     * Fine location is asked together with coarse: from Android 12 (target 31+) the system ignores
     * a request for fine alone.
     */
    public static void checkPermission(String[] permissions) {
        List<String> asked = new ArrayList<String>(Arrays.asList(permissions));
        if (asked.contains(Manifest.permission.ACCESS_FINE_LOCATION) && !asked.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            asked.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : asked) {
            if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            sPermissionCallBack.permissionAllGrant(permissions, null);
        } else {
            sActivity.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSION);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        List<String> refused = new ArrayList<String>();
        List<Integer> states = new ArrayList<Integer>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
                states.add(sActivity.shouldShowRequestPermissionRationale(permissions[i]) ? 0 : 1);
            }
        }
        if (refused.isEmpty()) {
            sPermissionCallBack.permissionAllGrant(permissions, null);
        } else if (MODE_EXPLAIN.equals(sMode)) {
            sDialogCallBack.showPermissionDialog(refused, states, null);
        } else {
            sDialogCallBack.exitGame();
        }
    }
}
