package com.obsalio.x3dgame.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalio.x3dgame.channel.ChannelAccountPaymentService;
import com.obsalio.x3dgame.privacyhost.PrivacyTextHost;
import com.telvotec.x3dgame.X3DGameActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, shared by the tests and the launcher: starts MainActivity as Android does and
 * reads what the engine and the screen were given.
 */
public final class GameTestSupport {
    public static final String ANDROID_ID = "5e2f9a04c7d1b386";
    static PrivacyTextHost privacyHost;

    private GameTestSupport() {
    }

    /** The privacy agreement's text host (the stand-in in stubs/), started once for all games. */
    static PrivacyTextHost privacyHost() {
        if (privacyHost == null) {
            try {
                privacyHost = PrivacyTextHost.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return privacyHost;
    }

    /**
     * Builds MainActivity through create, start, resume and visible, and runs the main looper. The
     * privacy text host, the device id, the battery and the brightness settings are there first, as
     * on a device.
     */
    public static ActivityController<MainActivity> start() {
        privacyHost();
        X3DGameActivity.lua_init_done = false;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything the UnityPlayer stand-in was told, e.g. "GameMain.LoginResult {...}". */
    public static List<String> unityMessages() {
        return logs(UnityPlayer.TAG);
    }

    /** Everything the channel's stand-in was told, e.g. "SendStatistic [5, p1,p2]". */
    public static List<String> channelMessages() {
        return logs(ChannelAccountPaymentService.TAG);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The last message to the engine that starts with prefix, or null; waits up to 10 s for one. */
    public static String awaitMessage(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            List<String> messages = unityMessages();
            for (int j = messages.size() - 1; j >= 0; j--) {
                if (messages.get(j).startsWith(prefix)) {
                    return messages.get(j);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The newest dialog that is still showing, or null. */
    public static Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the visible TextViews (buttons and checkboxes too) under view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Clicks the visible view with that text under view; false when there is none. */
    public static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the view with that text in the showing dialog. */
    public static boolean clickInDialog(String text) {
        Dialog dialog = showingDialog();
        return dialog != null && click(dialog.getWindow().getDecorView(), text);
    }
}
