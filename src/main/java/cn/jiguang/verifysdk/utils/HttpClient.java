package cn.jiguang.verifysdk.utils;

import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON. The SDK's API answers {"code": int, "content": string}.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    private final String url;

    public HttpClient(String url) {
        this.url = url;
    }

    /**
     * Returns the answer's (code, content), or null when no readable answer came. retry allows one
     * more attempt after a failed connection.
     */
    public Pair<Integer, String> post(String body, String appKey, boolean retry) {
        String text = send(body, appKey);
        if (text == null) {
            return retry ? post(body, appKey, false) : null;
        }
        try {
            JSONObject answer = new JSONObject(text);
            return new Pair<>(answer.getInt("code"), answer.optString("content"));
        } catch (Throwable e) {
            JLog.warn(TAG, "post " + url + " answer e:" + e);
            return null;
        }
    }

    /**
     * Posts the JSON body and returns the answer's text, or null when the request fails. An app
     * key, when given, goes in the Authorization header.
     */
    public String send(String body, String appKey) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (appKey != null) {
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString((appKey + ":").getBytes("UTF-8"), Base64.NO_WRAP));
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            conn.disconnect();
            return bytes.toString("UTF-8");
        } catch (Throwable e) {
            JLog.warn(TAG, "post " + url + " e:" + e);
            return null;
        }
    }
}
