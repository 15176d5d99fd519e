/*
 * Declares what a channel SDK implements: sign-in and logout, payment, user info, quit handling,
 * dialogs, lifecycle forwarding, loading and resource-update hooks, splash listeners and a generic
 * call from the scripts. Most methods return nothing. Login outcome is exposed through
 * _QdgetLoginState and _QdgetError. Quit is split into a query, _QdisSdkQuit, and an action,
 * _QddoSdkQuit, which receives the exit to run.
 */
package com.telvotec.x3dgame.lib;

import android.content.Intent;

/**
 * The platform SDK behind PlatformHelper's static calls.
 */
public interface IQdSDKAbstract {
    void _QdopenLogin();

    void _QdopenYYBLogin(int loginMode);

    boolean _QdisSdkQuit();

    void _QddoSdkQuit(Runnable exit);

    void _QdonResume();

    void _QdonPause();

    void _QdonActivityResult(int requestCode, int responseCode, Intent data);

    void _QdshowDialog(String title, String msg);

    void _QdopenPay(String out_trade_no, int sandbox, int server_id, int server_level,
                    int product_id, int product_count, String product_name, String product_desc,
                    String user_id, String role_id, float amount, String currency,
                    String extra1, String extra2, String extra3, String extra4);

    void _QdopenUserPanel();

    void _QdSendStatistic(int eventType, String eventData);

    void _QdsetUserInfo(int uid, int serverNo, int level, String playerId, String playerName,
                        String serverName, String roleName, int gender, String extra);

    void _Qdlogin(String username, String pwd, String extra, Object object);

    void _Qdlogout(String key);

    void _QdonStart();

    void _QdonStop();

    void _QdonRestart();

    void _QdonNewIntent(Intent data);

    void _QdonDestory();

    void _QdgetPreLoading();

    void _QdgetPostLoading();

    void _Qdexit();

    int _QdgetLoginState(String key);

    String _QdgetError(String key);

    String _QdgetChannelId();

    void _QddoResUpdate(String extra);

    String _QdgetPlatformAppId();

    void _QdplayAnimation();

    void _QdCallSdkFuncFromLua(String cmd, String orderid, String extra);

    void _QdShowSplashListener();

    void _QdHideSplashListener();

    void _QdGameDialogToDoSdk();
}
