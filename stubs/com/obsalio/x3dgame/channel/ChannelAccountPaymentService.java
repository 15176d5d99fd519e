/*
 * Stand-in for the channel's account and payment service, which is not rebuilt. Sign-in answers
 * with an account for the name given and refuses an empty name; payment always answers unpaid;
 * it keeps the user info it is given. Every other call the game hands on (lifecycle, statistics,
 * panels, splash) is logged under the tag "Channel", and does no more.
 */
package com.obsalio.x3dgame.channel;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ChannelAccountPaymentService {
    public static final String TAG = "Channel";

    private final Map<String, String> userInfo = new HashMap<String, String>();

    /**
     * The account as key/value pairs ("uid", "name"); the uid is derived from the name.
     */
    public String[] login(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("account name is empty");
        }
        String uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        return new String[]{"uid", uid, "name", name};
    }

    public String[] guestLogin(String deviceId) {
        return login("guest_" + deviceId);
    }

    public boolean pay(String orderId, float amount) {
        return false;
    }

    public void keepUserInfo(String key, String value) {
        userInfo.put(key, value);
    }

    /** A call the game hands on, by name with its arguments, e.g. "SendStatistic [5, p1,p2]". */
    public void call(String name, Object... args) {
        Log.i(TAG, args.length == 0 ? name : name + " " + Arrays.toString(args));
    }
}
