package com.nortetec.mm.android.library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the log server at remoteinstaller.example, which can't be had here. It serves
 * HTTPS on 127.0.0.1:443 with the key the build makes (the JVM's trust store), takes POSTs at
 * /Scripts/UploadLogs.php and /Scripts/GeoFenceEvents.php, keeps what it was sent and answers
 * with a JSON body.
 */
public class LogServer {
    public static final String UPLOAD_LOGS = "/Scripts/UploadLogs.php";
    public static final String EVENTS = "/Scripts/GeoFenceEvents.php";

    private final HttpsServer mServer;
    private final List<String> mPaths = new ArrayList<String>();
    private final List<JSONObject> mBodies = new ArrayList<JSONObject>();
    private int mNextResponseCode = 200;

    public LogServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(UPLOAD_LOGS, this::handle);
        mServer.createContext(EVENTS, this::handle);
        mServer.start();
    }

    private synchronized void handle(HttpExchange exchange) {
        try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
            mPaths.add(exchange.getRequestURI().getPath());
            mBodies.add(new JSONObject(body.next()));
            int code = mNextResponseCode;
            mNextResponseCode = 200;
            byte[] answer = new JSONObject().put("Result", code == 200 ? "OK" : "Error").toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception error) {
            exchange.close();
        }
    }

    /** The bodies POSTed to a path, in the order they came. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (int i = 0; i < mPaths.size(); i++) {
            if (mPaths.get(i).equals(path)) {
                bodies.add(mBodies.get(i));
            }
        }
        return bodies;
    }

    /** The next POST is kept and answered with this status instead of 200. */
    public synchronized void answerNext(int responseCode) {
        mNextResponseCode = responseCode;
    }

    public void stop() {
        mServer.stop(0);
    }
}
