/*
 * Checks how the activity and X3DPermissionHelper react to granted and refused runtime permissions
 * under Robolectric. Each test starts the activity and triggers a request through a game call.
 * answer then plays the system's part by passing a result for the last recorded request to
 * onRequestPermissionsResult and draining the main looper. The outcome is read from the dialog
 * that is then showing, through its texts and by clicking its buttons by label, and from the
 * activities it starts.
 */
package com.obsalio.x3dgame.template;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.telvotec.x3dgame.lib.CommonDialog;
import com.telvotec.x3dgame.lib.PermissionDialog;
import com.telvotec.x3dgame.lib.X3DPermissionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /** The system answers the last request: every permission in it granted or refused. */
    private static void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The request code is passed back unchanged, and idle runs whatever the result handler
        // posted to the main looper.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        GameTestSupport.idle();
    }

    private static String dialogTexts() {
        // Gives the showing dialog's texts in list form, "[a, b, c]"; it throws if no dialog is
        // showing.
        return GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void grantIsReportedAtOnceOrAfterTheRequest() {
        MainActivity activity = GameTestSupport.start().get();
        List<String> granted = new ArrayList<>();
        // The callback records every permission reported as granted, across both cases below.
        X3DPermissionHelper.setPermissionCallBack((permissions, tip) -> granted.addAll(Arrays.asList(permissions)));

        activity.takePhoto("takePhoto");
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is reported while the request is still pending.
        assertTrue(granted.isEmpty());
        answer(activity, PERMISSION_GRANTED);
        assertEquals(List.of(CAMERA), granted);

        // With RECORD_AUDIO already held, requestPermission reports it at once and makes no new
        // system request, so the last request is still the same object.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        activity.requestPermission(Manifest.permission.RECORD_AUDIO);
        assertEquals(List.of(CAMERA, Manifest.permission.RECORD_AUDIO), granted);
        assertTrue(last == shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusalOnceExplainsAndAsksAgain() {
        MainActivity activity = GameTestSupport.start().get();
        // With the rationale flag set, a refusal shows a dialog with three texts, and its
        // confirming button sends a new request for the same permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.takePhoto("takePhoto");
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answer(activity, PERMISSION_DENIED);
        assertEquals("[拍照需要使用相机权限, 取消, 确定]", dialogTexts());

        GameTestSupport.clickInDialog("确定");
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PERMISSION_DENIED);
        GameTestSupport.clickInDialog("取消");
        // After a second refusal the other button closes it and no PermissionDialog is left
        // showing.
        assertFalse(GameTestSupport.showingDialog() instanceof PermissionDialog);
    }

    @Test
    public void locationRefusedOnceIsAskedAgainWithCoarse() {
        MainActivity activity = GameTestSupport.start().get();
        // The rationale flag is set for fine location only, yet the repeated request again asks
        // for fine and coarse together.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.startUpdatingLocation();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answer(activity, PERMISSION_DENIED);
        GameTestSupport.clickInDialog("确定");
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusalForGoodOffersTheSettingsUntilNeverRemind() {
        MainActivity activity = GameTestSupport.start().get();
        // Without the rationale flag a refusal is taken as final: the dialog has a three-button
        // row, and the settings button opens the all-applications settings screen and closes the
        // dialog.
        activity.takePhoto("takePhoto");
        answer(activity, PERMISSION_DENIED);
        assertEquals("[拍照需要使用相机权限\n您已拒绝且不再询问，请在系统设置中开启该权限, 不再提示, 取消, 去设置]", dialogTexts());
        GameTestSupport.clickInDialog("去设置");
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(GameTestSupport.showingDialog() instanceof PermissionDialog);

        activity.takePhoto("takePhoto");
        answer(activity, PERMISSION_DENIED);
        // Once the never-remind button has been used, a later refusal of the same permission shows
        // no PermissionDialog.
        GameTestSupport.clickInDialog("不再提示");
        GameTestSupport.clickInDialog("取消");
        activity.takePhoto("takePhoto");
        answer(activity, PERMISSION_DENIED);
        assertFalse(GameTestSupport.showingDialog() instanceof PermissionDialog);
    }

    @Test
    public void refusalEndsTheGameOutsideTheExplainingMode() {
        MainActivity activity = GameTestSupport.start().get();
        List<String> calls = new ArrayList<>();
        // With the helper initialised with "0" and the dialog callback replaced, the refusal
        // reaches exitGame only and never showPermissionDialog.
        X3DPermissionHelper.init(activity, "0");
        X3DPermissionHelper.setDialogCallBack(new X3DPermissionHelper.dialogCallBack() {
            @Override
            public void showPermissionDialog(List<String> permissions, List<Integer> state, String tips) {
                calls.add("dialog");
            }

            @Override
            public void exitGame() {
                calls.add("exit");
            }
        });
        activity.takePhoto("takePhoto");
        answer(activity, PERMISSION_DENIED);
        assertEquals(List.of("exit"), calls);
    }

    @Test
    public void saveRequestWritePermissionAnswersOnlyWhenGranted() {
        MainActivity activity = GameTestSupport.start().get();
        String granted = "GameMain.CallScriptFunc {\"callback\":\"saveRequestWritePermission\",\"data\":true}";
        // Without READ_MEDIA_IMAGES the call only requests that permission and sends nothing to
        // the engine.
        activity.CallPlatformFunc("saveRequestWritePermission", "", "");
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(GameTestSupport.unityMessages().contains(granted));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.CallPlatformFunc("saveRequestWritePermission", "", "");
        // Once it is granted, the same call sends the answer at once.
        assertTrue(GameTestSupport.unityMessages().contains(granted));
    }

    @Test
    public void needPermissionDialogOpensTheSettingsUntilNeverRemind() {
        MainActivity activity = GameTestSupport.start().get();
        activity.showNeedPermissionDialog(CAMERA);
        assertEquals("[X3D游戏, 拍照需要使用相机权限, 不再提示, 跳过, 前往]", dialogTexts());
        // The go button opens this app's details screen, addressed as package: plus the package
        // name.
        GameTestSupport.clickInDialog("前往");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.sky.mbdzz", details.getDataString());

        // WRITE_SETTINGS takes another route: the write-settings screen, started for a result with
        // code 103.
        activity.showNeedPermissionDialog(Manifest.permission.WRITE_SETTINGS);
        GameTestSupport.clickInDialog("前往");
        ShadowActivity.IntentForResult writeSettings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());
        assertEquals(103, writeSettings.requestCode);
        // Cleared so the null check below sees only what the next clicks start.
        shadowOf(activity).clearNextStartedActivities();

        activity.showNeedPermissionDialog(CAMERA);
        // After never remind and skip, nothing is started, and a further call for the same
        // permission shows no CommonDialog.
        GameTestSupport.clickInDialog("不再提示");
        GameTestSupport.clickInDialog("跳过");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.showNeedPermissionDialog(CAMERA);
        assertFalse(GameTestSupport.showingDialog() instanceof CommonDialog);
    }
}
