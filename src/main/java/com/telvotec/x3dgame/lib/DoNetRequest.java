package com.telvotec.x3dgame.lib;

import android.app.Activity;

import com.obsalio.x3dgame.funtap.X3dHttpUtil;
import com.unity3d.player.UnityPlayer;

/**
 * HTTP GET requests for the game's scripts, run off the UI thread; the body goes back to the game
 * on the UI thread as GameMain.DoNetRequest_OnGetResult, empty when the request fails.
 */
public class DoNetRequest {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void DoGetRequest(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = X3dHttpUtil.SendGetRequest(url);
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("GameMain", "DoNetRequest_OnGetResult", body == null ? "" : body);
                    }
                });
            }
        }, "DoNetRequest").start();
    }
}
