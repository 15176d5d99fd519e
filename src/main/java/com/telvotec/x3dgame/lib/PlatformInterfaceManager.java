package com.telvotec.x3dgame.lib;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry of the platform functions by name, and the way back to the script's callbacks.
 */
public class PlatformInterfaceManager {
    private static final String TAG = PlatformInterfaceManager.class.getName();
    private static PlatformInterfaceManager mInstance;

    private final HashMap<String, PlatformInterface> functions = new HashMap<String, PlatformInterface>();

    public static synchronized PlatformInterfaceManager Instance() {
        if (mInstance == null) {
            mInstance = new PlatformInterfaceManager();
        }
        return mInstance;
    }

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public void RegistPlatformFunc(String name, PlatformInterface function) {
        functions.put(name, function);
    }

    /**
     * Returns the function's answer, or "" when no function has that name.
     */
    public String CallPlatformFunc(String name, String data, String callbackName) {
        PlatformInterface function = functions.get(name);
        if (function == null) {
            Log.e(TAG, "CallPlatformFunc: no platform function " + name);
            return "";
        }
        return function.PlatformFunc(data, callbackName);
    }

    /**
     * Sends e.g. {"callback":"DoBackPress","data":""} to CallScriptFunc on the GameMain object.
     */
    public void CallScriptFunc(String callbackName, String data) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("callback", callbackName);
            obj.put("data", data);
            UnityPlayer.UnitySendMessage("GameMain", "CallScriptFunc", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
