/*
 * Robolectric tests that drive MainActivity through CallPlatformFunc, its key, touch and lifecycle
 * callbacks and its exit and splash methods. They check the outcome through the engine and channel
 * messages that GameTestSupport collects, the texts of the dialog on screen, and window and system
 * settings. Each test starts its own activity with GameTestSupport.start(). PlatformHelper is
 * static, so the SDK tests call PlatformHelper.init with a recording proxy before they touch the
 * exit path.
 */
package com.obsalio.x3dgame.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewRootImpl;

import com.sky.mbdzz.R;
import com.telvotec.x3dgame.lib.IQdSDKAbstract;
import com.telvotec.x3dgame.lib.PlatformHelper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
    /**
     * The exit dialog's title, question and two buttons in display order, written the way
     * List.toString joins them, so it can be compared with dialogTexts().
     */
    private static final String EXIT_TEXTS = "[提示, 确定要退出游戏吗？, 取消, 确定]";

    /**
     * Collects every text in the decor view of the dialog now showing, so a test needs no view
     * ids.
     */
    private static String dialogTexts() {
        return GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView()).toString();
    }

    /** An SDK that records the calls it gets, owns the exit when sdkExit, and runs the exit it is given. */
    private static IQdSDKAbstract recordingSdk(List<String> calls, boolean sdkExit) {
        // The proxy implements each IQdSDKAbstract method at once, and all calls land in one list.
        // It runs the Runnable that _QddoSdkQuit gets as its first argument, so the quit the
        // activity hands over still happens. Boolean methods answer sdkExit and any other method
        // answers null.
        return (IQdSDKAbstract) Proxy.newProxyInstance(IQdSDKAbstract.class.getClassLoader(),
                new Class<?>[]{IQdSDKAbstract.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("_QddoSdkQuit")) {
                        ((Runnable) args[0]).run();
                    }
                    return method.getReturnType() == boolean.class ? sdkExit : null;
                });
    }

    /**
     * Functions are looked up by name, and an unknown name answers an empty string rather than
     * failing.
     */
    @Test
    public void callPlatformFuncRunsTheRegisteredFunction() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        assertEquals("1.0.0", activity.CallPlatformFunc("getPackageName", "", ""));
        assertEquals("official", activity.CallPlatformFunc("getChannelId", "", ""));
        assertEquals("", activity.CallPlatformFunc("noSuchFunction", "x", "cb"));

        // SetLuaCallback binds the script callback "onScriptError" to showExitDialog. The later
        // PlatformHelper.showExitDialog("boom") must then reach the engine as a CallScriptFunc
        // whose JSON carries that callback and "boom" as data.
        activity.CallPlatformFunc("SetLuaCallback", "showExitDialog", "onScriptError");
        PlatformHelper.showExitDialog("boom");
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"onScriptError\",\"data\":\"boom\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
    }

    @Test
    public void exitDialogCancelsOrQuitsTheGame() {
        ActivityController<MainActivity> controller = GameTestSupport.start();
        MainActivity activity = controller.get();
        activity.CallPlatformFunc("OpenExitDialog", "", "");
        assertEquals(EXIT_TEXTS, dialogTexts());
        // Cancelling keeps the game alive, and a dialog with the checked text is showing
        // afterwards.
        GameTestSupport.clickInDialog("取消");
        assertTrue(GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView()).contains("同意"));

        activity.exitDialog();
        GameTestSupport.clickInDialog("确定");
        // Confirming does not quit directly: it starts an intent flagged quitGame. Handing that
        // intent back through newIntent is what makes the activity kill its own process, which
        // ShadowProcess records.
        Intent quit = shadowOf(activity).getNextStartedActivity();
        assertTrue(quit.getBooleanExtra("quitGame", false));
        controller.newIntent(quit);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitGoesThroughTheSdk() {
        MainActivity activity = GameTestSupport.start().get();
        List<String> calls = new ArrayList<>();
        // With sdkExit false, the confirm button still starts the quit intent, but only after the
        // SDK has seen _QdGameDialogToDoSdk.
        PlatformHelper.init(recordingSdk(calls, false), activity);
        activity.exitGameDialogDoSdkOperation();
        GameTestSupport.clickInDialog("确定");
        assertTrue(calls.contains("_QdGameDialogToDoSdk"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("quitGame", false));

        // With sdkExit true, exitDialog needs no click, and the quit reaches the engine as
        // GameMain.QuitGame. The same calls list keeps growing across both proxies.
        PlatformHelper.init(recordingSdk(calls, true), activity);
        activity.exitDialog();
        assertTrue(GameTestSupport.unityMessages().contains("GameMain.QuitGame quit"));
    }

    @Test
    public void backKeyOpensTheExitDialogUntilTheScriptIsReady() {
        MainActivity activity = GameTestSupport.start().get();
        // Until the script reports LuaInitDone, back opens the exit dialog. After that, back is
        // passed to the script as the DoBackPress callback with empty data.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(EXIT_TEXTS, dialogTexts());

        activity.CallPlatformFunc("LuaInitDone", "", "");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(GameTestSupport.unityMessages().contains("GameMain.CallScriptFunc {\"callback\":\"DoBackPress\",\"data\":\"\"}"));

        // Other keys and touch and generic motion events go to the engine through injectEvent. The
        // events are at x=1, y=2 with no meta state.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 2, 0));
        String injected = GameTestSupport.unityMessages().toString();
        assertTrue(injected.contains("injectEvent KeyEvent { action=ACTION_DOWN, keyCode=" + KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(injected.contains("injectEvent MotionEvent { action=ACTION_DOWN"));
        assertTrue(injected.contains("injectEvent MotionEvent { action=ACTION_HOVER_MOVE"));
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception {
        ActivityController<MainActivity> controller = GameTestSupport.start();
        controller.pause();
        // Pausing must end with exactly these three engine messages in this order: focus lost,
        // engine pause, then GameMain.onPause with an empty message.
        List<String> messages = GameTestSupport.unityMessages();
        assertEquals("[windowFocusChanged false, pause, GameMain.onPause ]",
                messages.subList(messages.size() - 3, messages.size()).toString());
        controller.resume();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The engine gets the new orientation as its int value, 2 for landscape.
        controller.configurationChange(landscape);
        messages = GameTestSupport.unityMessages();
        assertTrue(messages.containsAll(List.of("resume", "windowFocusChanged true", "configurationChanged 2")));

        // Destroying quits the engine and unregisters the battery receiver that start-up
        // registers.
        controller.pause().stop().destroy();
        assertEquals("quit", GameTestSupport.awaitMessage("quit"));
        assertFalse(shadowOf(controller.get().getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void splashShowsAndHides() {
        MainActivity activity = GameTestSupport.start().get();
        PlatformHelper.setShowSplashListener();
        PlatformHelper.setHideSplashListener();
        // The splash image is already in the engine view after start.
        assertNotNull(activity.getUnityPlayer().findViewById(R.id.splash_image));

        // Splash changes are posted, so each one is checked only after idle().
        activity.hideSplash();
        GameTestSupport.idle();
        assertNull(activity.getUnityPlayer().findViewById(R.id.splash_image));

        activity.showSplash(activity.getUnityPlayer());
        GameTestSupport.idle();
        assertNotNull(activity.getUnityPlayer().findViewById(R.id.splash_image));
        // showProgress also removes the splash. Each of the three changes is reported to the
        // channel in order, which the last three channel messages confirm.
        activity.showProgress("loading");
        GameTestSupport.idle();
        assertNull(activity.getUnityPlayer().findViewById(R.id.splash_image));
        List<String> told = GameTestSupport.channelMessages();
        assertEquals(List.of("hideSplash", "showSplash", "hideSplash"), told.subList(told.size() - 3, told.size()));
    }

    @Test
    public void brightnessFollowsTheSystemSetting() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        // With the system at 150, SetLight "0" sets both the window and the system setting to 30.
        // The window takes the level as a fraction of 255, here 30/255.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 150);
        activity.CallPlatformFunc("SetLight", "0", "");
        GameTestSupport.idle();
        assertEquals(30 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(30, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // The defaults come as JSON with lowl and defaultl and answer "yes", while unparsable
        // input answers "false". ResetLight then brings the window to defaultl, 180/255, and, as
        // the last check shows, also writes 180 to the system setting.
        assertEquals("yes", activity.CallPlatformFunc("SetDefaultLigt", "{\"lowl\":20,\"defaultl\":180}", ""));
        assertEquals("false", activity.CallPlatformFunc("SetDefaultLigt", "not json", ""));
        activity.CallPlatformFunc("ResetLight", "", "");
        GameTestSupport.idle();
        assertEquals(180 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);

        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, the setters and ResetLight still move the window to 150/255.
        // The system setting, however, keeps the 180 written earlier.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.SetLight(0);
        activity.SetDefaultLigt(20, 150);
        activity.CallPlatformFunc("ResetLight", "", ""); // the window alone, without the grant
        GameTestSupport.idle();
        assertEquals(150 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(180, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void notchFollowsTheDisplayCutout() {
        MainActivity activity = GameTestSupport.start().get();
        // The answers are the strings "yes" or "false" and the size in pixels. They stay "false"
        // and "0" until a cutout arrives.
        assertEquals("false", activity.CallPlatformFunc("IsNotchScreen", "", ""));
        assertEquals("0", activity.CallPlatformFunc("GetNotchSize", "", ""));

        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // A copy of the view root's current insets state with an 80-pixel top cutout is fed back
        // through the insets controller, the way a real cutout would arrive. The new answers are
        // read only after idle().
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        root.getInsetsController().onStateChanged(state);
        GameTestSupport.idle();
        assertEquals("yes", activity.CallPlatformFunc("IsNotchScreen", "", ""));
        assertEquals("80", activity.CallPlatformFunc("GetNotchSize", "", ""));
    }
}
