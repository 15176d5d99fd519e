package com.telvotec.x3dgame.lib;

import android.app.Activity;

import com.obsalio.x3dgame.funtap.X3dHttpUtil;
import com.unity3d.player.UnityPlayer;

/**
 * HTTP GET requests for the game's scripts, run off the UI thread; the body goes back to the game
 * as GameMain.DoNetRequest_OnGetResult, empty when the request fails.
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
                String body = X3dHttpUtil.SendGetRequest(url);
                UnityPlayer.UnitySendMessage("GameMain", "DoNetRequest_OnGetResult", body == null ? "" : body);
            }
        }, "DoNetRequest").start();
    }
}
