/*
 * Stand-in for the privacy agreement's text host (privacy-host.example), an outside server that
 * can't be had here. Over HTTPS, with its own certificate (privacy-host.p12 beside this file), it
 * serves the two texts X3dPrivacyDialog asks for from user_agreement.txt and user_privacy.txt beside
 * this file, and answers 404 to any other path. It listens on a free loopback port as the HTTPS
 * proxy: start() points the https.proxyHost / https.proxyPort settings at it and has this JVM trust
 * its certificate, so the dialog's URLs stay as they are; each CONNECT is answered by this host.
 */
package com.obsalio.x3dgame.privacyhost;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PrivacyTextHost implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, String> TEXTS = Map.of(
            "/api/privacy/shule/taptap/user_agreement.txt", "user_agreement.txt",
            "/api/privacy/shule/taptap/user_privacy.txt", "user_privacy.txt");

    private final ServerSocket server;
    private final SSLSocketFactory tls;

    private PrivacyTextHost(ServerSocket server, SSLSocketFactory tls) {
        this.server = server;
        this.tls = tls;
    }

    /** Starts the host on a free loopback port and points this JVM's HTTPS settings at it. */
    public static PrivacyTextHost start() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = PrivacyTextHost.class.getResourceAsStream("privacy-host.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        InetAddress loopback = InetAddress.getLoopbackAddress();
        PrivacyTextHost host = new PrivacyTextHost(new ServerSocket(0, 50, loopback), serverContext.getSocketFactory());
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(host.server.getLocalPort()));
        daemon(host::accept);
        return host;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "privacy-text-host");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException closed) {
            // close() ends the host
        }
    }

    /** Answers the CONNECT, then one GET inside TLS. */
    private void serve(Socket socket) {
        try (Socket plain = socket) {
            head(plain.getInputStream());
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (Socket secure = tls.createSocket(plain, null, true)) {
                String path = head(secure.getInputStream()).split(" ")[1];
                String file = TEXTS.get(path);
                byte[] body = file == null ? ("no text at " + path).getBytes(StandardCharsets.UTF_8) : read(file);
                OutputStream out = secure.getOutputStream();
                out.write(("HTTP/1.1 " + (file == null ? "404 Not Found" : "200 OK")
                        + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A request's line and headers, up to the blank line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("request ended early");
            }
            head.append((char) c);
        }
        return head.toString();
    }

    private static byte[] read(String file) throws IOException {
        try (InputStream in = PrivacyTextHost.class.getResourceAsStream(file)) {
            return in.readAllBytes();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
