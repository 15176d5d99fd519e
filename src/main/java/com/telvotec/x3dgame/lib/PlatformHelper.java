/*
 * Static bridge between the game and a platform SDK object supplied through init: game-side calls
 * such as login, payment, lifecycle events and queries are forwarded to the matching _Qd method of
 * that object, and results coming back become messages for Unity or script calls. The SDK
 * reference, the context and the callback-name map are static, so one set is shared by the whole
 * process and the latest init wins. The SDK calls guarded by a null check do nothing, or return a
 * fixed fallback value, until init has set an SDK. Login results travel as one JSON string sent to
 * the Unity object GameMain.
 */
package com.telvotec.x3dgame.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformHelper
{
    private static final String TAG = PlatformHelper.class.getName();

    private  static Context mContext;
    private static IQdSDKAbstract mSdk;
    /**
     * Maps a callback role to a script function name; SetLuaCallback fills it and showExitDialog
     * reads it, and a put with an existing key replaces the earlier name.
     */
    private static HashMap<String, String> CallbackList =  new HashMap<String, String>();

    /**
     * Must run before the SDK calls below; it replaces any SDK and context set by an earlier call,
     * and a null sdk puts the guarded methods back into their fallback behaviour.
     */
    public static void init(IQdSDKAbstract sdk, Context mContext)
    {
        Log.d(TAG, "init");
        mSdk = sdk;
        PlatformHelper.mContext = mContext;
    }

    public static void openLogin()
    {
        Log.d(TAG, "openLogin");
        if(null!=mSdk) {
            mSdk._QdopenLogin();
        }
    }


    public static void openYYBLogin(int loginMode)
    {
        Log.d(TAG, "openYYBLogin");
        if(null!=mSdk) {
            mSdk._QdopenYYBLogin(loginMode);
        }
    }

    /**
     * Returns the SDK's answer, or false when no SDK is set.
     */
    public static boolean isSdkExit()
    {
        Log.d(TAG, "isSdkExit");
        if(null!=mSdk) {
            return mSdk._QdisSdkQuit();
        }
        return false;
    }

    /**
     * The exit Runnable is handed to the SDK; with no SDK set it is not run here at all, so the
     * caller gets no exit callback.
     */
    public static void doSdkQuit(Runnable exit)
    {
        if(null!=mSdk) {
            Log.d(TAG, "doSdkQuit");
            mSdk._QddoSdkQuit(exit);
        }
    }

    public static void onResume()
    {
        if(null!=mSdk) {
            mSdk._QdonResume();
        }
    }

    public static void onPause()
    {
        if(null!=mSdk) {
            mSdk._QdonPause();
        }
    }

    /**
     * The request code, response code and Intent go to the SDK unchanged; nothing is checked here.
     */
    public static void onActivityResult(int requestCode, int responseCode, android.content.Intent data)
    {
        if(null!=mSdk) {
            mSdk._QdonActivityResult(requestCode, responseCode, data);
        }
    }


    public static void showDialog(String title, String msg)
    {
        if(null!=mSdk) {

            mSdk._QdshowDialog(title, msg);
        }
    }

    /**
     * @param out_trade_no 游戏方订单号
     * @param sandbox 是否沙箱模式
     * @param server_id 充值接入的游戏区服ID
     * @param server_level 充值用户当前角色等级
     * @param product_id 充值商品编号
     * @param product_count 充值商品数量
     * @param product_name 充值商品名称
     * @param product_desc 充值商品描述
     * @param user_id 充值用户ID
     * @param role_id 充值用户角色ID
     * @param amount 充值商品总金额
     * @param currency 货币单位
     * @param extra1 游戏方透传参数
     * @param extra2 游戏方透传参数
     * @param extra3 游戏方透传参数
     * @param extra4 游戏方透传参数
     */
    public static void openPay(String out_trade_no, int sandbox, int server_id, int server_level,
                               int product_id, int product_count, String product_name, String product_desc,
                               String user_id, String role_id, float amount, String currency,
                               String extra1, String extra2, String extra3, String extra4)
    {
        // All sixteen arguments reach the SDK unchanged and in the same order; nothing is
        // validated here, and with no SDK set the payment request is silently dropped.
        if(null!=mSdk) {

            mSdk._QdopenPay(out_trade_no, sandbox, server_id, server_level,product_id, product_count, product_name,
                    product_desc,user_id,role_id,amount,currency, extra1, extra2, extra3, extra4);
        }
    }


    public static void openUserPanel()
    {
        if(mSdk!=null) {
            mSdk._QdopenUserPanel();
        }
    }

    public static void sendSDKStatistic(int eventType, String eventData)
    {
        if(mSdk!=null) {
            mSdk._QdSendStatistic(eventType, eventData);
        }
    }

    public static void setUserInfo(int uid, int serverNo, int level, String playerId, String playerName,String serverName, String roleName, int gender, String extra)
    {
        if(mSdk!=null) {
            mSdk._QdsetUserInfo(uid, serverNo, level, playerId, playerName, serverName, roleName, gender, extra);
        }
    }

    public static void login(String username, String pwd, String extra, Object object)
    {
        Log.d(TAG, "login");
        if(null!=mSdk) {
            mSdk._Qdlogin(username, pwd, extra, object);
        }
    }

    public static void logout(String key)
    {
        Log.d(TAG, "logout");
        if(null!=mSdk) {
            mSdk._Qdlogout(key);
        }
    }

    public static void onStart() {
        Log.d(TAG, "onStart");
        if(null!=mSdk) {
            mSdk._QdonStart();
        }
    }

    public static void onStop() {
        Log.d(TAG, "onStop");
        if(null!=mSdk) {
            mSdk._QdonStop();
        }
    }

    public static void onRestart() {
        Log.d(TAG, "onRestart");
        if(null!=mSdk) {
            mSdk._QdonRestart();
        }
    }

    public static void onNewIntent(android.content.Intent data) {
        Log.d(TAG, "onNewIntent");
        if(null!=mSdk) {
            mSdk._QdonNewIntent(data);
        }
    }

    public static void onDestory() {
        Log.d(TAG, "onDestory");
        if(null!=mSdk) {
            mSdk._QdonDestory();
        }
    }

    public static void pre_loading() {
        Log.d(TAG, "pre_loading");
        if(null!=mSdk) {
            mSdk._QdgetPreLoading();
        }
    }

    public static void post_loading() {
        Log.d(TAG, "post_loading");
        if(null!=mSdk) {
            mSdk._QdgetPostLoading();
        }
    }

    public static void exit() {
        Log.d(TAG, "exit");
        if(null!=mSdk) {
            mSdk._Qdexit();
        }
    }

    /**
     * -3 is what callers get when no SDK is set; any other value comes from the SDK.
     */
    public static int getLoginState(String key)
    {
        Log.d(TAG, "getLoginState");
        if(null!=mSdk) {
            return mSdk._QdgetLoginState(key);
        }
        return -3;
    }

    public static String getError(String key)
    {
        Log.d(TAG, "getError");
        if(null!=mSdk) {
            return mSdk._QdgetError(key);
        }

        // Returned in place of an SDK error text when init has not set an SDK.
        return "[FATAL ERROR] Platform SDK is not inited yet.";
    }

    public static String getChannelId()
    {
        Log.d(TAG, "getChannelId");
        if(null!=mSdk) {
            return mSdk._QdgetChannelId();
        }
        // With no SDK set the channel id is "0"; getPlatformAppId uses the same fallback.
        return "0";
    }

    /**
     * This call reaches mSdk without a null check, so init must have set an SDK before it is used.
     */
    public static void DoResUpdate(String extra)
    {
        Log.d(TAG, "DoResUpdate");
        mSdk._QddoResUpdate(extra);
    }

    public static String getPlatformAppId()
    {
        Log.d(TAG, "getPlatformAppId");
        if(null!=mSdk) {
            return mSdk._QdgetPlatformAppId();
        }
        return "0";
    }

    public static void playAnimation()
    {
        Log.d(TAG, "playAnimation");
        if(null!=mSdk) {
            mSdk._QdplayAnimation();
        }
    }

    /**
     * Reports code 1 with empty channel, pass and message fields, followed by the key/value pairs
     * in result.
     */
    public static void loginResult(String[] result)
    {
        Log.d(TAG, "native loginResult");
        nativeLoginCallback(1,"","","", result);
    }

    /**
     * Forwards everything unchanged; extra must follow the key/value layout read by
     * nativeLoginCallback.
     */
    public static void loginResult(int code, String channelInfo, String passInfo, String message, String[] extra)
    {
        Log.d(TAG, "native loginResult");
        nativeLoginCallback(code, channelInfo, passInfo, message, extra);
    }


    public static void logoutCallback()
    {
        Log.d(TAG, "native logoutCallback");
        nativeLogoutCallback();
    }

    /**
     * Empty body, so logoutCallback only logs and nothing further happens.
     */
    private static void nativeLogoutCallback()
    {
    }

    // extra 按 key, value 交替排列
    private static void nativeLoginCallback(int code, String channelInfo, String passInfo, String message, String[] extra)
    {
        // Builds one flat JSON object: the four fixed fields first, then the extra pairs. Example:
        // code 0, channel "ch", pass "p", message "ok" and extra {"uid","42"} give
        // {"code":0,"channelInfo":"ch","passInfo":"p","message":"ok","uid":"42"}.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("code", code);
            jsonObject.put("channelInfo", channelInfo);
            jsonObject.put("passInfo", passInfo);
            jsonObject.put("message", message);
            // Steps two at a time, reading extra[i] as key and extra[i+1] as value, so extra must
            // be non-null with an even length; a key equal to one of the four fixed names
            // overwrites that field, since put replaces an existing name.
            for(int i = 0; i < extra.length; i = i + 2){
                jsonObject.put(extra[i], extra[i+1]);
            }
            // Sent only after every field was added; on a JSONException the stack trace is printed
            // and Unity receives nothing.
            UnityPlayer.UnitySendMessage("GameMain", "LoginResult",jsonObject.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static void callSdkFunc(String cmd, String orderid, String extra){
        if(null!=mSdk) {
            mSdk._QdCallSdkFuncFromLua(cmd, orderid, extra);
        }
    }

    /**
     * Does not involve mSdk; the call goes straight to the native implementation.
     */
    public static void callScriptFunc(int userId, String extra){
        nativeCallScriptFunc(userId, extra);
    }

    private native static void nativeCallScriptFunc(int userId, String extra);

    public static void SetLuaCallback(String key, String value){
        CallbackList.put(key,value);
    }

    //错误提示弹窗
    public static void showExitDialog(String content){
        // Looks up the name registered under "showExitDialog"; if SetLuaCallback was never called
        // with that key, get returns null and null is passed on as the function name.
        String callbackname = CallbackList.get("showExitDialog");
        PlatformInterfaceManager.Instance().CallScriptFunc(callbackname,content);
    }

    //通知脚本登出，回到登录页面
    public static void relogin(){
        // Uses the fixed function name "logout" rather than a name from CallbackList.
        PlatformInterfaceManager.Instance().CallScriptFunc("logout","");
    }

    /**
     * 定制的闪屏开屏回调方法
     */
    public static void setShowSplashListener() {
        if(null!=mSdk) {
            mSdk._QdShowSplashListener();
        }
    }

    /**
     * 定制的闪屏关闭闪屏的回调方法
     */
    public static void setHideSplashListener() {
        if(null!=mSdk) {
            mSdk._QdHideSplashListener();
        }
    }

    /**
     * 定制的游戏方的弹窗 点击某个按钮回调方法
     */
    public static void GameDialogToDoSdk() {
        if(null!=mSdk) {
            mSdk._QdGameDialogToDoSdk();
        }
    }

}
