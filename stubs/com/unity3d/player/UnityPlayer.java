/*
 * Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt. It is a plain FrameLayout
 * that the activity shows, and it logs every call under the tag "Unity" so that a run or a test can
 * read what the engine was told. Like Unity, it loads the game's native library ("main"), here the
 * stand-in of stubs/native/main.c.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    static {
        try {
            String lib = System.getProperty("unity.native.lib");
            if (lib != null) {
                System.load(lib);
            } else {
                System.loadLibrary("main");
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "native library not loaded: " + e.getMessage());
        }
    }

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        Log.i(TAG, "UnityPlayer created");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig.orientation);
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
