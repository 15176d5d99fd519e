/*
 * Implements the platform SDK calls for a channel. Sign-in, payment, user info and lifecycle
 * events are handed to one ChannelAccountPaymentService, and the privacy dialog is shown as soon
 * as the object is constructed. Login calls drive a small state held in loginState and error:
 * success sets logged-in and clears the error, a rejected login sets failed with its message, and
 * logout resets both. _QdgetLoginState and _QdgetError read that shared state back. Results reach
 * the game through PlatformHelper's loginResult, showExitDialog and relogin.
 */
package com.obsalio.x3dgame.template;

import android.app.AlertDialog;
import android.content.Intent;

import com.obsalio.x3dgame.channel.ChannelAccountPaymentService;
import com.obsalio.x3dgame.funtap.X3dPrivacyDialog;
import com.telvotec.x3dgame.X3DGameActivity;
import com.telvotec.x3dgame.R;
import com.telvotec.x3dgame.lib.IQdSDKAbstract;
import com.telvotec.x3dgame.lib.PlatformHelper;
import com.telvotec.x3dgame.lib.SplashHelper;
import com.telvotec.x3dgame.lib.Unity3DHelper;

/**
 * The game's platform SDK. On creation it shows the privacy agreement: confirm goes on, refuse
 * quits the game. Sign-in and payment go to the channel's account and payment service.
 */
public class GamePlatformSdk implements IQdSDKAbstract {
    /**
     * These are the values returned by _QdgetLoginState. The state starts at NONE and goes back to
     * NONE on logout.
     */
    public static final int LOGIN_STATE_NONE = 0;
    public static final int LOGIN_STATE_LOGGED_IN = 1;
    public static final int LOGIN_STATE_FAILED = -1;

    private final X3DGameActivity activity;
    /**
     * There is one service per SDK instance, so the user info stored by _QdsetUserInfo and every
     * forwarded call go to the same object.
     */
    private final ChannelAccountPaymentService service = new ChannelAccountPaymentService();
    /**
     * This is a non-final field so that the listener built in the constructor can refer to it. The
     * listener only reads it on a click, after the assignment.
     */
    private X3dPrivacyDialog privacyDialog;
    private int loginState = LOGIN_STATE_NONE;
    /**
     * Holds the message of the latest failed login or unpaid order, and empty means none.
     * _QdgetError returns it unchanged.
     */
    private String error = "";

    public GamePlatformSdk(final X3DGameActivity activity) {
        this.activity = activity;
        // Refusing dismisses the dialog and then quits the game; confirming only dismisses it.
        privacyDialog = new X3dPrivacyDialog(activity, new X3dPrivacyDialog.X3dPrivacyDialogEventListener() {
            @Override
            public void refuse() {
                privacyDialog.dismiss();
                activity.quitGame();
            }

            @Override
            public void confirm() {
                privacyDialog.dismiss();
            }
        });
        privacyDialog.show();
    }

    /**
     * Marks success, clears any earlier error, and hands the account array from the service on to
     * the game.
     */
    private void loggedIn(String[] account) {
        loginState = LOGIN_STATE_LOGGED_IN;
        error = "";
        PlatformHelper.loginResult(account);
    }

    /**
     * Keeps the message for _QdgetError and shows it in the exit dialog.
     */
    private void fail(String message) {
        loginState = LOGIN_STATE_FAILED;
        error = message;
        PlatformHelper.showExitDialog(message);
    }

    @Override
    public void _Qdlogin(String username, String pwd, String extra, Object object) {
        // Only the username reaches the service. A rejected login arrives as
        // IllegalArgumentException, and its message becomes the error.
        try {
            loggedIn(service.login(username));
        } catch (IllegalArgumentException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void _QdopenLogin() {
        // Guest sign-in is keyed on the device id. If guestLogin returns, the state becomes logged
        // in; nothing is caught here.
        loggedIn(service.guestLogin(Unity3DHelper.getDeviceId(activity)));
    }

    @Override
    public void _QdopenYYBLogin(int loginMode) {
        // Uses the same guest sign-in, and loginMode plays no part.
        _QdopenLogin();
    }

    @Override
    public void _Qdlogout(String key) {
        // Clears the state and error before asking the game to log in again.
        loginState = LOGIN_STATE_NONE;
        error = "";
        PlatformHelper.relogin();
    }

    @Override
    public void _QdopenPay(String out_trade_no, int sandbox, int server_id, int server_level,
                           int product_id, int product_count, String product_name, String product_desc,
                           String user_id, String role_id, float amount, String currency,
                           String extra1, String extra2, String extra3, String extra4) {
        // Only the trade number and the amount reach the service. A false answer stores, for
        // example, "order A17 is unpaid" as the error and shows it, while loginState stays as it
        // was.
        if (!service.pay(out_trade_no, amount)) {
            error = "order " + out_trade_no + " is unpaid";
            PlatformHelper.showExitDialog(error);
        }
    }

    @Override
    public int _QdgetLoginState(String key) {
        return loginState;
    }

    @Override
    public String _QdgetError(String key) {
        return error;
    }

    /**
     * The game's own exit dialog is used.
     */
    @Override
    public boolean _QdisSdkQuit() {
        return false;
    }

    @Override
    public void _QddoSdkQuit(Runnable exit) {
        // Runs the game's exit callback at once, on the calling thread.
        exit.run();
    }

    @Override
    public void _QdshowDialog(String title, String msg) {
        // The single OK button has no listener, so it just closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(activity.getString(R.string.ok), null).show();
    }

    @Override
    public void _Qdexit() {
        activity.finish();
    }

    @Override
    public String _QdgetChannelId() {
        // Both ids are read from the activity's meta-data under these fixed keys.
        return activity.getMetaData("CHANNEL_ID");
    }

    @Override
    public String _QdgetPlatformAppId() {
        return activity.getMetaData("PLATFORM_APP_ID");
    }

    @Override
    public void _QdsetUserInfo(int uid, int serverNo, int level, String playerId, String playerName,
                               String serverName, String roleName, int gender, String extra) {
        // Each value is stored as a string under its own key, with numbers converted by
        // String.valueOf, so level 12 is stored as "12".
        service.keepUserInfo("uid", String.valueOf(uid));
        service.keepUserInfo("serverNo", String.valueOf(serverNo));
        service.keepUserInfo("level", String.valueOf(level));
        service.keepUserInfo("playerId", playerId);
        service.keepUserInfo("playerName", playerName);
        service.keepUserInfo("serverName", serverName);
        service.keepUserInfo("roleName", roleName);
        service.keepUserInfo("gender", String.valueOf(gender));
        service.keepUserInfo("extra", extra);
    }

    // The lifecycle and the calls below go on to the channel's service.

    @Override
    public void _QdonResume() {
        service.call("onResume");
    }

    @Override
    public void _QdonPause() {
        service.call("onPause");
    }

    @Override
    public void _QdonActivityResult(int requestCode, int responseCode, Intent data) {
        service.call("onActivityResult", requestCode, responseCode, data);
    }

    @Override
    public void _QdopenUserPanel() {
        service.call("openUserPanel");
    }

    @Override
    public void _QdSendStatistic(int eventType, String eventData) {
        service.call("SendStatistic", eventType, eventData);
    }

    @Override
    public void _QdonStart() {
        service.call("onStart");
    }

    @Override
    public void _QdonStop() {
        service.call("onStop");
    }

    @Override
    public void _QdonRestart() {
        service.call("onRestart");
    }

    @Override
    public void _QdonNewIntent(Intent data) {
        service.call("onNewIntent", data);
    }

    @Override
    public void _QdonDestory() {
        service.call("onDestory");
    }

    @Override
    public void _QdgetPreLoading() {
        service.call("getPreLoading");
    }

    @Override
    public void _QdgetPostLoading() {
        service.call("getPostLoading");
    }

    @Override
    public void _QddoResUpdate(String extra) {
        service.call("doResUpdate", extra);
    }

    @Override
    public void _QdplayAnimation() {
        service.call("playAnimation");
    }

    @Override
    public void _QdCallSdkFuncFromLua(String cmd, String orderid, String extra) {
        service.call("CallSdkFuncFromLua", cmd, orderid, extra);
    }

    /**
     * The splash listeners tell the channel's service that the splash showed or hid.
     */
    @Override
    public void _QdShowSplashListener() {
        // This only registers the listener with the SplashHelper singleton; service.call runs
        // later, when SplashHelper fires it.
        SplashHelper.getInstance().setOnShowSplashListener(() -> service.call("showSplash"));
    }

    @Override
    public void _QdHideSplashListener() {
        SplashHelper.getInstance().setonHideSplashListener(() -> service.call("hideSplash"));
    }

    @Override
    public void _QdGameDialogToDoSdk() {
        service.call("GameDialogToDoSdk");
    }
}
