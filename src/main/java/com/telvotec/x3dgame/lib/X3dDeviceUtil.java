package com.telvotec.x3dgame.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

public class X3dDeviceUtil {

    /**
     * The Wi-Fi MAC address, or null when it can't be read.
     */
    public static String getMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || wifi.getConnectionInfo() == null) {
            return null;
        }
        return wifi.getConnectionInfo().getMacAddress();
    }
}
