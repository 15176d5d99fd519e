package com.telvotec.x3dgame.lib;

import android.app.Activity;

import com.telvotec.x3dgame.X3DGameActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Lets the game take away the splash that SplashHelper shows over the running game's UnityPlayer.
 */
public class UnitySplashSDK {
    private static UnitySplashSDK mInstance = null;

    public static synchronized UnitySplashSDK getInstance() {
        if (mInstance == null) {
            mInstance = new UnitySplashSDK();
        }
        return mInstance;
    }

    /**
     * Runs on the UI thread of the activity that hosts the UnityPlayer.
     */
    public void onHideSplash() {
        final Activity activity = UnityPlayer.currentActivity;
        if (!(activity instanceof X3DGameActivity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashHelper.getInstance().hide(((X3DGameActivity) activity).getUnityPlayer(), activity);
            }
        });
    }
}
