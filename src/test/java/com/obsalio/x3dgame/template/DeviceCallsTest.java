package com.obsalio.x3dgame.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.telvotec.x3dgame.lib.WebViewHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the game's scripts ask of the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    /**
     * A reply to the engine puts the body after this prefix, and a failed request is expected to
     * leave the prefix with nothing after it.
     */
    private static final String RESULT = "GameMain.DoNetRequest_OnGetResult ";
    /**
     * setUp replaces this activity before every test.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // start creates, resumes and idles the activity, so it is ready to answer.
        activity = GameTestSupport.start().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceFactsAreWhatTheDeviceReports() throws Exception {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setVersionRelease("15");
        // Overrides the device id that GameTestSupport.start stored.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // These dpi values make the screen 3 by 4 inches, so the diagonal is exactly 5.
        display.setXdpi(240f);
        display.setYdpi(320f);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1234567890L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        // Level 30 on scale 50 is 60 percent, which GetBatteryLevel is expected to report.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Delivers the battery broadcast to its receivers before anything reads it.
        GameTestSupport.idle();
        // Works out the expected maximum frequency from the host's /sys in the same way, so the
        // assertion holds on any machine. The result is -1 where no file is readable.
        int maxFreq = -1;
        for (File cpu : new File("/sys/devices/system/cpu").listFiles((dir, name) -> name.matches("cpu\\d+"))) {
            Path freq = cpu.toPath().resolve("cpufreq/cpuinfo_max_freq");
            maxFreq = Files.isReadable(freq) ? Math.max(maxFreq, Integer.parseInt(Files.readString(freq).trim())) : maxFreq;
        }

        assertEquals("Google Pixel 8", activity.getDeviceModel());
        // Both pairs are expected to be 720 by 1280. Floats print with a trailing ".0".
        assertEquals("720.0x1280.0 720.0x1280.0", activity.getScreenWidth() + "x" + activity.getScreenHeight()
                + " " + activity.getScreenMetricsWidth() + "x" + activity.getScreenMetricsHeight());
        // 320 is the xhdpi density bucket from the qualifiers.
        assertEquals(320, activity.getDPI());
        assertEquals(5f, activity.getScreenInches(), 0.001f); // 720/240 by 1280/320 inches
        assertEquals(60, activity.GetBatteryLevel());
        // Compares the result with the asset file in the source tree, whatever version.txt holds.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/version.txt")),
                activity.readBytesFromAssets("version.txt"));
        assertNull(activity.readBytesFromAssets("missing.txt"));
        // getOsType is expected to return the ANDROID_ID set above.
        assertEquals("9774d56d682e549c", activity.getOsType());
        // The SDK level is expected twice, and "15" is the release set through ShadowBuild.
        assertEquals("35 15 35", activity.getSdkVersion() + " " + activity.getAndroidVersion() + " " + activity.getOsVersion());
        assertEquals(1234567890L, activity.getVailMemory());
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, activity.getSDCardAvailaleSize());
        assertEquals(maxFreq, activity.getCPUMaxFreqKHz());
    }

    @Test
    public void networkAnswersFollowTheActiveNetwork() {
        // The list order is wifi, 2G, 3G, 4G, 5G, then internet.
        assertEquals("WIFI[true, false, false, false, false, true]", network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("4G[false, false, false, true, false, true]",
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // A type of -1 leaves no active network, so every check is false, including internet.
        assertEquals("NONE[false, false, false, false, false, false]", network(-1, 0));
    }

    /** The answers with a connected network of that type active, or none for -1. */
    private String network(int type, int subtype) {
        // A negative type installs a null active network. Any other type installs a connected
        // network of that type and subtype.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        // The network label followed by the list's toString, for example "4G[false, false, false,
        // true, false, true]".
        return activity.CallPlatformFunc("GetNetWorkType", "", "") + Arrays.asList(activity.isWifiConnected(),
                activity.is2GConnected(), activity.is3GConnected(), activity.is4GConnected(),
                activity.is5GConnected(), activity.isInternetConnected());
    }

    @Test
    public void macAddressIsHiddenFromTarget30On() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:1a:11:f0:c3:7e");
        // The info goes to the application's WifiManager, the same one that X3dDeviceUtil.getMac
        // looks up.
        shadowOf(activity.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        // At the test app's default target SDK the MAC is expected to come back as the empty
        // string.
        assertEquals("", activity.getMacAddress());
        // The target SDK is changed in place on the live ApplicationInfo, so the next call sees 29
        // and is expected to expose the planted MAC.
        activity.getApplicationInfo().targetSdkVersion = 29;
        assertEquals("02:1a:11:f0:c3:7e", activity.getMacAddress());
    }

    @Test
    public void clipboardGivesBackTheCopiedTextAndToastsWhenEmpty() {
        // With nothing copied, the result is null and a toast is expected to carry the
        // empty-clipboard text.
        assertNull(activity.getTextFormClipBoard());
        assertEquals("剪贴板为空", ShadowToast.getTextOfLatestToast());
        activity.copyToClipBoard("邀请码 X3D-42");
        // Runs any work that the copy posted to the main looper before the text is read back.
        GameTestSupport.idle();
        assertEquals("邀请码 X3D-42", activity.getTextFormClipBoard());
    }

    @Test
    public void vibrateRunsTheVibratorForTheGivenTime() {
        activity.vibrate(250);
        // getMilliseconds reports the duration of the latest vibrate call.
        assertEquals(250L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void openLinkAndTheUpdateAlertViewTheUrl() {
        activity.openLink("https://example.com/news");
        assertEquals("https://example.com/news", viewedUrl());
        activity.popUpdateAlertView("新版本", "请更新到 1.1.0", "更新", "取消", "https://example.com/apk");
        // texts walks the dialog's decor view in order: title, message, then both buttons.
        assertEquals(Arrays.asList("新版本", "请更新到 1.1.0", "更新", "取消"),
                GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView()));
        // Clicking the positive button is expected to start a view intent for the update url.
        assertTrue(GameTestSupport.clickInDialog("更新"));
        assertEquals("https://example.com/apk", viewedUrl());
    }

    private String viewedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next launch
        // in order.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void openBowserShowsThePageAndBackWalksHistoryThenCloses() {
        activity.OpenBowser("https://example.com/a");
        // Builds WebViewHelper from the intent that OpenBowser started, so it loads that intent's
        // url extra.
        WebViewHelper page = Robolectric.buildActivity(WebViewHelper.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The WebView is the only child that setContentView placed under android.R.id.content.
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://example.com/a", web.getLastLoadedUrl());
        // Two history entries give the page one step it can go back.
        web.pushEntryToHistory("https://example.com/a");
        web.pushEntryToHistory("https://example.com/b");
        // The first Back goes back in history and leaves the page open. The second has no history
        // left, so it finishes the page.
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void doGetRequestSendsTheBodyOrEmptyToTheGame() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        activity.DoGetRequest("http://127.0.0.1:" + closedPort + "/v");
        // The request runs off the main thread, so awaitMessage polls for up to 10 s.
        assertEquals(RESULT, GameTestSupport.awaitMessage(RESULT));

        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v", exchange -> {
            // The declared length of 5 matches the five bytes of "1.0.1".
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("1.0.1".getBytes());
            exchange.close();
        });
        server.start();
        try {
            activity.DoGetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/v");
            // Waiting for the prefix followed by "1" skips the empty reply left by the failed
            // request.
            assertEquals(RESULT + "1.0.1", GameTestSupport.awaitMessage(RESULT + "1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void filesExistAndClearCacheDeletesNestedFolders() throws Exception {
        // The layout is temp/a/b/c.bin, so clearCache has to remove nested folders.
        File dir = new File(Files.createTempDirectory("cache").toFile(), "a");
        File file = new File(dir, "b/c.bin");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        assertTrue(activity.IsFileExist(file.getPath()));
        // clearCache is expected to return 1 for a missing path and 0 after it has deleted the
        // tree.
        assertEquals(1, activity.clearCache(new File(dir, "missing").getPath()));
        assertEquals(0, activity.clearCache(dir.getPath()));
        assertFalse(activity.IsFileExist(dir.getPath()));
        // delete succeeds only on an empty directory, which confirms that a is gone. It also
        // removes the temp folder.
        assertTrue(dir.getParentFile().delete());
    }

    @Test
    public void manifestFactsComeFromThePackage() {
        // These values are read from the manifest meta-data.
        assertEquals("official", activity.getMetaData("CHANNEL_ID"));
        assertEquals("10001", activity.getMetaData("PLATFORM_APP_ID"));
        assertEquals("com.sky.mbdzz", activity.getPkgName());
    }

    @Test
    public void rebootAndRestartLaunchTheGameAgainThenExit() {
        SecurityManager old = System.getSecurityManager();
        // The installed manager allows every permission but turns System.exit into a
        // SecurityException, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) { // System.exit throws instead of ending the JVM
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // RebootApplication is expected to start MainActivity with CLEAR_TOP and then exit
            // with status 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, activity::RebootApplication).getMessage());
            assertLaunched(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            assertEquals("exit 0", assertThrows(SecurityException.class, activity::restartApp).getMessage());
            assertLaunched(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } finally {
            // Puts the previous manager back so later tests are not affected.
            System.setSecurityManager(old);
        }
    }

    private void assertLaunched(int flags) {
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Masking checks only that the listed flags are set, and allows others.
        assertEquals(flags, launch.getFlags() & flags);
    }
}
