package com.obsalio.x3dgame.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obsalio.x3dgame.funtap.X3dPrivacyDialog;
import com.sky.mbdzz.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telvotec.x3dgame.lib.PlatformHelper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformSdkTest {
    private static final String AGREEMENT = "/api/privacy/shule/taptap/user_agreement.txt";
    private static final String POLICY = "/api/privacy/shule/taptap/user_privacy.txt";

    /**
     * The privacy text host on this machine (the tests' hosts file names it as 127.0.0.1, the trust
     * store accepts its certificate). It counts the requests for each path, answers once release
     * opens, with the path as the text, and with 404 to the first request when failFirst.
     */
    private static HttpsServer privacyHost(Map<String, Integer> hits, CountDownLatch release, boolean failFirst) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = PlatformSdkTest.class.getResourceAsStream("/privacy-host.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int count = hits.merge(path, 1, Integer::sum);
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("<b>" + path + "</b>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(failFirst && count == 1 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String shownText(Dialog dialog) throws InterruptedException {
        for (int i = 0; i < 100 && dialog.findViewById(R.id.x3dgame_loading_progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            GameTestSupport.idle();
        }
        return ((TextView) dialog.findViewById(R.id.x3dgame_protocol_tv_protocol_content)).getText().toString();
    }

    @Test
    public void privacyAgreementLoadsCachesAndOnlyClosesOnAChoice() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        CountDownLatch release = new CountDownLatch(1);
        HttpsServer server = privacyHost(hits, release, false);
        try {
            MainActivity activity = GameTestSupport.start().get();
            Dialog dialog = GameTestSupport.showingDialog();
            assertTrue(dialog instanceof X3dPrivacyDialog);
            assertEquals(View.GONE, dialog.findViewById(R.id.x3dgame_protocol_tv_protocol_content).getVisibility());
            release.countDown();
            assertEquals(AGREEMENT, shownText(dialog));

            GameTestSupport.clickInDialog("隐私政策");
            assertEquals(POLICY, shownText(dialog));
            GameTestSupport.clickInDialog("用户协议");
            assertEquals(AGREEMENT, shownText(dialog));
            assertEquals(Map.of(AGREEMENT, 1, POLICY, 1), hits);

            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(dialog.isShowing());
            GameTestSupport.clickInDialog("同意");
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void privacyFailureShowsTheErrorRetriesAndRefuseQuits() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        HttpsServer server = privacyHost(hits, new CountDownLatch(0), true);
        try {
            MainActivity activity = GameTestSupport.start().get();
            Dialog dialog = GameTestSupport.showingDialog();
            assertEquals("加载异常", shownText(dialog));
            GameTestSupport.clickInDialog("用户协议");
            assertEquals(AGREEMENT, shownText(dialog));
            assertEquals(Integer.valueOf(2), hits.get(AGREEMENT));

            GameTestSupport.clickInDialog("拒绝");
            assertFalse(dialog.isShowing());
            assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("quitGame", false));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void signInAnswersTheGame() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity activity = GameTestSupport.start().get();
        activity.OpenLogin();
        assertTrue(GameTestSupport.awaitMessage("GameMain.LoginResult").contains("\"name\":\"guest_a1b2c3\""));
        PlatformHelper.login("alice", "secret", "", null);
        String alice = GameTestSupport.awaitMessage("GameMain.LoginResult");
        assertTrue(alice.contains("\"name\":\"alice\""));
        assertEquals(1, PlatformHelper.getLoginState(""));
        assertEquals("", PlatformHelper.getError(""));

        activity.CallPlatformFunc("SetLuaCallback", "showExitDialog", "onError");
        PlatformHelper.login("", "", "", null);
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"onError\",\"data\":\"account name is empty\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
        assertEquals(-1, PlatformHelper.getLoginState(""));
        assertEquals("account name is empty", PlatformHelper.getError(""));

        activity.Logout("");
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"logout\",\"data\":\"\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
        assertEquals(0, PlatformHelper.getLoginState(""));
    }

    @Test
    public void fallbacksHoldUntilTheSdkIsSetThenTheManifestAnswers() {
        PlatformHelper.init(null, null);
        assertEquals("0", PlatformHelper.getChannelId());
        assertEquals("0", PlatformHelper.getPlatformAppId());
        assertEquals(-3, PlatformHelper.getLoginState(""));
        assertEquals("[FATAL ERROR] Platform SDK is not inited yet.", PlatformHelper.getError(""));

        MainActivity activity = GameTestSupport.start().get();
        assertEquals("official", activity.getChannelId());
        assertEquals("10001", PlatformHelper.getPlatformAppId());
    }

    @Test
    public void payIsUnpaidAndTheGameKeepsItsOwnDialogs() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        activity.CallPlatformFunc("SetLuaCallback", "showExitDialog", "onError");
        activity.OpenPay("order-1", 0, 1, 1, 1, 600, "gems", "gem_1", "r1", "hero", 6.0f,
                "sign", "60 gems", "cb", "notice", "10");
        assertEquals("GameMain.CallScriptFunc {\"callback\":\"onError\",\"data\":\"order order-1 is unpaid\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
        assertEquals("order order-1 is unpaid", PlatformHelper.getError(""));

        activity.exitDialog();
        assertEquals("[提示, 确定要退出游戏吗？, 取消, 确定]",
                GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView()).toString());
        PlatformHelper.showDialog("公告", "今晚维护");
        assertTrue(GameTestSupport.texts(GameTestSupport.showingDialog().getWindow().getDecorView())
                .containsAll(List.of("公告", "今晚维护", "确定")));
        PlatformHelper.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callScriptFuncReachesTheNativeSide() throws Exception {
        GameTestSupport.start();
        PlatformHelper.callScriptFunc(7, "say \"hi\"");
        assertEquals("GameMain.CallScriptFunc {\"callback\":7,\"data\":\"say \\\"hi\\\"\"}",
                GameTestSupport.awaitMessage("GameMain.CallScriptFunc"));
    }
}
