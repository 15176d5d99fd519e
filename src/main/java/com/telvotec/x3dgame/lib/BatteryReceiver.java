/*
 * Turns each BATTERY_CHANGED broadcast's level and scale into a percentage held in a static field,
 * which stays -1 until a valid broadcast arrives.
 */
package com.telvotec.x3dgame.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level in percent from the BATTERY_CHANGED broadcasts, for Unity3DHelper.getLevel.
 */
public class BatteryReceiver extends BroadcastReceiver {
    static int level = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (raw >= 0 && scale > 0) {
            // Uses integer arithmetic, so raw 45 on scale 50 gives 90. A negative raw or a zero
            // scale leaves the last value in place.
            level = raw * 100 / scale;
        }
    }
}
