/*
 * Stand-in for the CM operator's login library (com.cmic.sso.sdk.auth), which cannot be had.
 * It asks the stand-in server instead of the operator's gateway: every request is a POST of
 * JSON {"appId","ts","sign"} to {host}/cm/..., with sign = md5(appId + appKey + ts).
 */
package com.cmic.sso.sdk.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Requests run on a new background thread and answers are handed on from there, except a
 * cancelled login, which is handed on from the main thread where the dialog lives.
 */
public class AuthHelper {

    private static final String TAG = "CmAuthHelper";
    private static final int CODE_SUCCESS = 103000;
    private static volatile String host = "http://cm.example";
    private static AuthHelper instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean debug;

    private AuthHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context. A null context throws.
     */
    public static synchronized AuthHelper getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AuthHelper(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Scheme + host + port, no trailing slash.
     */
    public static void setHost(String newHost) {
        host = newHost;
    }

    /**
     * When on, each request and answer is logged.
     */
    public void setDebugMode(boolean enable) {
        debug = enable;
    }

    /**
     * Number-check token. The answer JSON is handed on as the server gave it; a network failure
     * gives {"resultCode":102102,"resultDesc":"网络异常"}.
     */
    public void getToken(final String appId, final String appKey, final TokenListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handOn(listener, post("/cm/token", appId, appKey));
            }
        }, "cm-token").start();
    }

    /**
     * Login: pre-login, then a dialog with the masked number. Confirming asks for the login
     * token; "取消" or the back key gives 200020. A failed pre-login is handed on as is.
     */
    public void loginAuth(final String appId, final String appKey, final String logo,
            final TokenListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = post("/cm/prelogin", appId, appKey);
                if (answer.optInt("resultCode", -1) != CODE_SUCCESS) {
                    handOn(listener, answer);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(appId, appKey, logo, answer.optString("securityphone"), listener);
                    }
                });
            }
        }, "cm-prelogin").start();
    }

    // 授权弹框，在主线程调用
    private void showDialog(final String appId, final String appKey, String logo, String number,
            final TokenListener listener) {
        // Only the first of confirm, cancel and back is answered.
        final AtomicBoolean answered = new AtomicBoolean();
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("一键登录")
                    .setMessage(number)
                    .setPositiveButton("本机号码一键登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (answered.compareAndSet(false, true)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handOn(listener, post("/cm/login", appId, appKey));
                                    }
                                }, "cm-login").start();
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (answered.compareAndSet(false, true)) {
                                handOn(listener, answer(200020, "用户取消登录"));
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (answered.compareAndSet(false, true)) {
                                handOn(listener, answer(200020, "用户取消登录"));
                            }
                        }
                    });
            if (!TextUtils.isEmpty(logo)) {
                int logoId = context.getResources().getIdentifier(logo, "drawable",
                        context.getPackageName());
                if (logoId != 0) {
                    builder.setIcon(logoId);
                }
            }
            builder.show();
        } catch (Throwable e) {
            // The dialog could not be shown (for example no window for this context).
            Log.w(TAG, "show login dialog e:" + e);
            if (answered.compareAndSet(false, true)) {
                handOn(listener, answer(200040, "授权页显示失败"));
            }
        }
    }

    private void handOn(TokenListener listener, JSONObject json) {
        if (debug) {
            Log.d(TAG, "result: " + json);
        }
        try {
            listener.onResult(json);
        } catch (Throwable e) {
            Log.w(TAG, "listener e:" + e);
        }
    }

    /**
     * Blocking; always returns an answer, the network error one when the request fails or the
     * body is not JSON.
     */
    private JSONObject post(String path, String appId, String appKey) {
        String url = host + path;
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            JSONObject body = new JSONObject();
            body.put("appId", appId);
            body.put("ts", ts);
            body.put("sign", md5(appId + appKey + ts));
            if (debug) {
                Log.d(TAG, "POST " + url + " " + body);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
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
            JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
            if (debug) {
                Log.d(TAG, "answer " + url + " " + answer);
            }
            return answer;
        } catch (Throwable e) {
            if (debug) {
                Log.d(TAG, "POST " + url + " failed: " + e);
            }
            return answer(102102, "网络异常");
        }
    }

    private static JSONObject answer(int code, String desc) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", code);
            json.put("resultDesc", desc);
        } catch (Throwable ignored) {
        }
        return json;
    }

    // 小写十六进制 md5
    private static String md5(String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
