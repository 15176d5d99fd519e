/*
 * Answers the game's scripts with device, storage, screen, memory and network facts, and offers
 * two UI actions: opening a link and an update dialog. The calls that use the stored activity need
 * init to have run first: memory, assets, screen, network, the link and the dialog. The rest read
 * Build, Runtime, Debug, Environment or /sys directly and work without it. Every network query
 * goes through activeNetwork, which drops a network that is not connected. The five generation
 * checks all compare the label that GetNetWorkType returns.
 */
package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device, storage, screen and network facts for the game's scripts, read from the Activity given
 * to init.
 */
public class Unity3DHelper {
    /**
     * Shared by every static call. It stays null until init, so any method that uses it throws
     * NullPointerException before then.
     */
    private static Activity sActivity;

    /**
     * A later call replaces the activity for every method at once.
     */
    public static void init(Activity activity) {
        sActivity = activity;
    }

    /**
     * Takes its own Context instead of sActivity, so it can be called before init.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModelWithManu() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // The API level as decimal text, for example 35 becomes "35".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getNumberOfCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest cpuinfo_max_freq of the CPUs under /sys, or -1 when none can be read.
     */
    public static int getCPUMaxFreqKHz() {
        // Stays -1 when no cpuN entry yields a readable number.
        int max = -1;
        File[] cpus = new File("/sys/devices/system/cpu").listFiles();
        // listFiles gives null when the directory is missing or cannot be listed.
        if (cpus == null) {
            return max;
        }
        for (File cpu : cpus) {
            // Keeps entries such as cpu0 or cpu12 and skips every name that is not "cpu" followed
            // only by digits.
            if (!cpu.getName().matches("cpu\\d+")) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(cpu, "cpufreq/cpuinfo_max_freq")))) {
                // An empty file makes readLine return null, and parseInt then throws
                // NumberFormatException, which is caught like a read error. With cpu0 at 1800000
                // and cpu4 at 2400000 the result is 2400000.
                max = Math.max(max, Integer.parseInt(reader.readLine()));
            } catch (IOException | NumberFormatException e) {
                // this CPU reports no maximum frequency
            }
        }
        return max;
    }

    public static long getNativeHeapAllocateSize() {
        return Debug.getNativeHeapAllocatedSize();
    }

    public static long getNativeHeapSize() {
        return Debug.getNativeHeapSize();
    }

    public static long getNativeHeapFreeSize() {
        return Debug.getNativeHeapFreeSize();
    }

    public static long getVailMemory() {
        // Uses sActivity, so init must have run.
        ActivityManager am = (ActivityManager) sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is a count of bytes.
        return info.availMem;
    }

    /**
     * Battery percent, as BatteryReceiver last heard it (-1 before the first broadcast).
     */
    public static int getLevel() {
        return BatteryReceiver.level;
    }

    public static String getSdcardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static long getSDCardAvailaleSize() {
        // Available bytes at the external storage root, from the same path that getSdcardRootPath
        // returns.
        return new StatFs(getSdcardRootPath()).getAvailableBytes();
    }

    public static boolean checkSDCardUsable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The asset's bytes, or null when it is missing or unreadable.
     */
    public static byte[] readBytesFromAssets(String path) {
        // A missing asset throws FileNotFoundException, which is an IOException, so it ends in
        // null. The try block closes the stream even when readAll fails.
        try (InputStream in = sActivity.getAssets().open(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read stops returning bytes. The caller opened the
     * stream and must close it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // An empty stream gives an empty array, not null.
        return out.toByteArray();
    }

    private static DisplayMetrics realMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the whole display, including areas that system bars may cover.
        sActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static float getScreenWidth() {
        return realMetrics().widthPixels;
    }

    public static float getScreenHeight() {
        return realMetrics().heightPixels;
    }

    public static float getScreenMetricsWidth() {
        // These are the Resources metrics, not the real ones, so they can be smaller than
        // getScreenWidth where system bars are excluded.
        return sActivity.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getScreenMetricsHeight() {
        return sActivity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The diagonal in inches, from the real size and the physical dots per inch.
     */
    public static float getScreenInches() {
        DisplayMetrics m = realMetrics();
        // xdpi is a float, so the division keeps fractions. For example, 720 px at 240 dpi is 3 in
        // and 1280 px at 320 dpi is 4 in, so hypot gives 5 in.
        return (float) Math.hypot(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi);
    }

    public static int getDPI() {
        // densityDpi is the density bucket, for example 320 for xhdpi, not the measured xdpi or
        // ydpi.
        return sActivity.getResources().getDisplayMetrics().densityDpi;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is present but not connected counts the same as no network.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isInternetConnected() {
        return activeNetwork() != null;
    }

    public static boolean isWifiConnected() {
        // Each check queries the network again. The constant comes first in the comparison, so it
        // cannot throw on the returned label.
        return "WIFI".equals(GetNetWorkType());
    }

    public static boolean is2GConnected() {
        return "2G".equals(GetNetWorkType());
    }

    public static boolean is3GConnected() {
        return "3G".equals(GetNetWorkType());
    }

    public static boolean is4GConnected() {
        return "4G".equals(GetNetWorkType());
    }

    public static boolean is5GConnected() {
        return "5G".equals(GetNetWorkType());
    }

    /**
     * WIFI, 2G, 3G, 4G, 5G or MOBILE (a generation not known here) for the connected network,
     * OTHER for any other kind, NONE without one.
     */
    public static String GetNetWorkType() {
        NetworkInfo info = activeNetwork();
        if (info == null) {
            return "NONE";
        }
        // Wi-Fi is decided by type alone. The subtype is read only for mobile networks.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "OTHER";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted as 4G here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                // Any subtype not listed above, such as NETWORK_TYPE_UNKNOWN, is reported as
                // MOBILE.
                return "MOBILE";
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, or "" without one.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, and the loopback, are skipped before any address is
                // read.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are passed over. The first IPv4 address in the system's
                    // enumeration order wins.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while enumerating ends the search, and the method returns the empty
            // string.
            e.printStackTrace();
        }
        return "";
    }

    public static void openLink(String url) {
        // Passes the url to whichever activity handles ACTION_VIEW for it, for example a browser
        // for an http link.
        sActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * ok opens the url, cancel closes the dialog.
     */
    public static void popUpdateAlertView(String title, String message, String okStr, String cancelStr, final String url) {
        // The builder is tied to sActivity, so the dialog belongs to that activity's window.
        new AlertDialog.Builder(sActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // url is declared final so the anonymous listener can capture it. The
                        // cancel button has a null listener, so it only dismisses the dialog.
                        openLink(url);
                    }
                })
                .setNegativeButton(cancelStr, null)
                .show();
    }
}
