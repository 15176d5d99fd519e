/*
 * Covers the platform layer under Robolectric: the privacy dialog that fetches its texts from
 * PrivacyTextHost, sign-in, payment and errors through PlatformHelper, and the forwarding of
 * script calls and lifecycle events to the channel. Results are read from engine messages awaited
 * by prefix, from PlatformHelper's static getters and from the channel log. A test that closes the
 * text host assigns a newly started one to GameTestSupport.privacyHost before texts are loaded
 * again.
 */
package com.obsalio.x3dgame.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obsalio.x3dgame.funtap.X3dPrivacyDialog;
import com.obsalio.x3dgame.privacyhost.PrivacyTextHost;
import com.sky.mbdzz.R;
import com.telvotec.x3dgame.lib.PlatformHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformSdkTest {
    private static String shownText(Dialog dialog) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, while the loading indicator is visible,
        // draining the main looper each time; then it returns the content text whether or not
        // loading has finished.
        for (int i = 0; i < 100 && dialog.findViewById(R.id.x3dgame_loading_progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            GameTestSupport.idle();
        }
        return ((TextView) dialog.findViewById(R.id.x3dgame_protocol_tv_protocol_content)).getText().toString();
    }

    @Test
    public void privacyAgreementLoadsCachesAndOnlyClosesOnAChoice() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        Dialog dialog = GameTestSupport.showingDialog();
        assertTrue(dialog instanceof X3dPrivacyDialog);
        assertTrue(shownText(dialog).startsWith("用户协议（占位文本）"));
        GameTestSupport.clickInDialog("隐私政策");
        // Clicking the other tab switches the same dialog to the other document, whose text starts
        // with its own title.
        assertTrue(shownText(dialog).startsWith("隐私政策（占位文本）"));

        GameTestSupport.privacyHost().close(); // only the cache can answer now
        GameTestSupport.clickInDialog("用户协议");
        // The first document comes back although the host is closed, so it was served from the
        // cache.
        assertTrue(shownText(dialog).startsWith("用户协议（占位文本）"));
        GameTestSupport.privacyHost = PrivacyTextHost.start();

        // A full back press, down and up, leaves the dialog open; only a button choice closes it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        GameTestSupport.clickInDialog("同意");
        assertFalse(dialog.isShowing());
        // Agreeing closes the dialog without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void privacyFailureShowsTheErrorRetriesAndRefuseQuits() throws Exception {
        GameTestSupport.privacyHost().close(); // the text host is down at start
        MainActivity activity = GameTestSupport.start().get();
        Dialog dialog = GameTestSupport.showingDialog();
        // A failed load shows the error text in place of the document.
        assertEquals("加载异常", shownText(dialog));
        GameTestSupport.privacyHost = PrivacyTextHost.start();
        // With a host running again, clicking a tab retries the fetch.
        GameTestSupport.clickInDialog("用户协议");
        assertTrue(shownText(dialog).startsWith("用户协议（占位文本）"));

        GameTestSupport.clickInDialog("拒绝");
        assertFalse(dialog.isShowing());
        // Refusing closes the dialog and starts an activity with quitGame set to true.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("quitGame", false));
    }

    @Test
    public void signInAnswersTheGame() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        // Opening the login with no account answers with a guest name built from the test's
        // ANDROID_ID.
        activity.OpenLogin();
        assertTrue(GameTestSupport.awaitMessage("GameMain.LoginResult").contains("\"name\":\"guest_" + GameTestSupport.ANDROID_ID + "\""));
        PlatformHelper.login("alice", "secret", "", null);
        String alice = GameTestSupport.awaitMessage("GameMain.LoginResult");
        // A login with an account name answers code 1 and that name.
        assertTrue(alice.contains("\"code\":1,") && alice.contains("\"name\":\"alice\""));
        PlatformHelper.loginResult(2, "", "", "wrong password", new String[0]); // a refusal reaches the game
        assertEquals("GameMain.LoginResult {\"code\":2,\"channelInfo\":\"\",\"passInfo\":\"\",\"message\":\"wrong password\"}",
                GameTestSupport.awaitMessage("GameMain.LoginResult"));
        // The forwarded refusal leaves the login state at 1 and records no error.
        assertEquals(1, PlatformHelper.getLoginState(""));
        assertEquals("", PlatformHelper.getError(""));

        // The error callback name becomes onError; the empty-name login then calls it with the
        // message, sets the state to -1 and stores the message as the error.
        activity.CallPlatformFunc("SetLuaCallback", "showExitDialog", "onError");
        PlatformHelper.login("", "", "", null);
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"onError\",\"data\":\"account name is empty\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
        assertEquals(-1, PlatformHelper.getLoginState(""));
        assertEquals("account name is empty", PlatformHelper.getError(""));

        // Logout notifies the script through the logout callback with empty data and resets the
        // state to 0.
        activity.Logout("");
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"logout\",\"data\":\"\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
        assertEquals(0, PlatformHelper.getLoginState(""));
    }

    @Test
    public void fallbacksHoldUntilTheSdkIsSetThenTheManifestAnswers() {
        // Before a real init PlatformHelper gives defaults: "0" for channel and app id, login
        // state -3 and a fixed error text.
        PlatformHelper.init(null, null);
        assertEquals("0", PlatformHelper.getChannelId());
        assertEquals("0", PlatformHelper.getPlatformAppId());
        assertEquals(-3, PlatformHelper.getLoginState(""));
        assertEquals("[FATAL ERROR] Platform SDK is not inited yet.", PlatformHelper.getError(""));

        MainActivity activity = GameTestSupport.start().get();
        // Starting the activity replaces the defaults with the configured values.
        assertEquals("official", activity.getChannelId());
        assertEquals("10001", PlatformHelper.getPlatformAppId());
    }

    @Test
    public void payIsUnpaidAndTheGameKeepsItsOwnDialogs() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        activity.CallPlatformFunc("SetLuaCallback", "showExitDialog", "onError");
        activity.OpenPay("order-1", 0, 1, 1, 1, 600, "gems", "gem_1", "r1", "hero", 6.0f,
                "sign", "60 gems", "cb", "notice", "10");
        // The answer names only the order id; the other OpenPay arguments are not checked here.
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"onError\",\"data\":\"order order-1 is unpaid\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
        assertEquals("order order-1 is unpaid", PlatformHelper.getError(""));

        activity.exitDialog();
        // exitDialog shows four texts, while showDialog shows its title, its body and one button.
        assertEquals("[提示, 确定要退出游戏吗？, 取消, 确定]",
                GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView()).toString());
        PlatformHelper.showDialog("公告", "今晚维护");
        assertTrue(GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView())
                .containsAll(List.of("公告", "今晚维护", "确定")));
        PlatformHelper.exit();
        // exit finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scriptCallsAndTheLifecycleReachTheChannel() {
        // The controller is kept so the test can drive the lifecycle itself.
        ActivityController<MainActivity> game = GameTestSupport.start();
        game.get().SendStatistic(5, "p1,p2");
        game.pause();
        List<String> told = GameTestSupport.channelMessages();
        // The log is compared from the first onStart on, so anything logged earlier is ignored;
        // SendStatistic arrives with its arguments in list form between onResume and onPause.
        assertEquals(List.of("onStart", "onResume", "SendStatistic [5, p1,p2]", "onPause"), told.subList(told.indexOf("onStart"), told.size()));
    }

    @Test
    public void callScriptFuncReachesTheNativeSide() throws Exception {
        GameTestSupport.start();
        // The number 7 is written as a JSON number, and the quotes in the data are escaped.
        PlatformHelper.callScriptFunc(7, "say \"hi\"");
        assertEquals("GameMain.CallScriptFunc {\"callback\":7,\"data\":\"say \\\"hi\\\"\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
    }
}
