/*
 * Sends a GET to the URL and returns the body as UTF-8 text. Connecting and reading each give up
 * after ten seconds. Any IOException or RuntimeException becomes null, as does a status outside
 * 2xx, and the finally block disconnects whichever way the method leaves.
 */
package com.obsalio.x3dgame.funtap;

import com.telvotec.x3dgame.lib.Unity3DHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class X3dHttpUtil {
    private static final int TIMEOUT_MS = 10000;

    /**
     * The body of an HTTP(S) GET as UTF-8 text, or null when the request fails or the server does
     * not answer 2xx.
     */
    public static String SendGetRequest(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 301 /
            // 100 is 3 and returns null before the body is read.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(Unity3DHelper.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
