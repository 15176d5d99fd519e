/*
 * Stand-in for the phone-number sign-in SDK's TimeUtils, which no registry serves: StatCounter
 * uses currentTimeString for the "Time" entry of each counter.
 */
package com.mobile.auth.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static String currentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
