/*
 * Keeps process-wide counters as strings in one static map. increment reads the stored value,
 * treats a missing or empty one as 0, adds one and writes it back, then stores the current time
 * string under the key plus "Time"; put writes any value directly.
 */
package com.cmic.sso.sdk.counter;

import android.text.TextUtils;

import com.mobile.auth.util.TimeUtils;

import java.util.HashMap;

public class StatCounter {
    private static CounterMap<String, String> counts = new CounterMap<String, String>();

    public static void increment(String key) {
        try {
            String value = counts.get(key);
            int count = 0;
            if (!TextUtils.isEmpty(value)) {
                count = Integer.parseInt(value);
            }
            count++;
            counts.put(key, String.valueOf(count));
            counts.put(key + "Time", TimeUtils.currentTimeString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void put(String k, String v) {
        counts.put(k, v);
    }

    private static class CounterMap<K, V> extends HashMap<K, V> {
    }
}
