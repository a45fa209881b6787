/*
 * Blocking HTTP helper; callers must run it off the main thread, as sendEvent does on an
 * AsyncTask.
 */
package com.nortetec.mm.android.library.utils;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class HttpRequests {

    /**
     * POSTs a JSON body. The answer holds the HTTP status as ResponseCode and the body as
     * Response. Throws when no connection can be made.
     */
    public static JSONObject post(String url, String body, Context context) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is sent as UTF-8 bytes, matching the charset declared in Content-Type.
                out.write(body.getBytes("UTF-8"));
            }
            JSONObject result = new JSONObject();
            result.put("ResponseCode", connection.getResponseCode());
            // The status is read first; getErrorStream is non-null when the server sent an error
            // body, which getInputStream would throw on instead, so a 500 yields
            // {"ResponseCode":500,"Response":<its body>}.
            InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
            try (Scanner answer = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // hasNext guards an empty body, for which next() would throw; Response is then
                // empty.
                result.put("Response", answer.hasNext() ? answer.next() : "");
            }
            return result;
        } finally {
            // Disconnects on success and on any exception.
            connection.disconnect();
        }
    }
}
