/*
 * Runs a two-step Unicom login over HTTP: getAccesscode posts to the prelogin path and stores the
 * returned accessCode, and login later sends that code to the auth path for a token. Both run
 * request on a new thread. request encrypts a JSON of a key from AesUtil.generateKey, a timestamp
 * and the optional code, posts it with the app id, and decrypts the answer's data with that same
 * key. Every outcome, success or failure, reaches the caller through dispatch and the shared
 * ResultDispatcher.
 */
package com.unicom.xiaowo.login;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.xiaowo.login.callback.ResultDispatcher;
import com.unicom.xiaowo.login.util.AesUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 联通一键登录：取号(prelogin)和换取登录token(auth)。请求都在后台线程执行，结果经ResultDispatcher回调
 */
public final class UniAuthHelper {
    private static volatile UniAuthHelper instance;
    /**
     * Read on the worker thread just before posting, so a setHost call changes every request that
     * has not yet reached that point.
     */
    private static volatile String host = "http://cu.example";

    private final Context context;
    // 最近一次取号成功的accessCode，login时带上
    private volatile String accessCode = "";

    private UniAuthHelper(Context context) {
        Context app = context.getApplicationContext();
        // The process-wide singleton keeps the application context, falling back to the given one
        // only when there is none.
        this.context = app != null ? app : context;
    }

    /**
     * Double-checked locking over the volatile field creates one instance; contexts passed in
     * later calls are ignored.
     */
    public static UniAuthHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (UniAuthHelper.class) {
                if (instance == null) {
                    instance = new UniAuthHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置服务地址：协议+主机+端口，不带结尾的斜杠
     */
    public static void setHost(String host) {
        UniAuthHelper.host = host;
    }

    /**
     * 取号，成功时resultData含accessCode、mobile（掩码）、operatorType
     */
    public void getAccesscode(final String appId, final String secret, final ResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request("/cu/login/prelogin", appId, secret, null, listener);
            }
        }).start();
    }

    /**
     * 用上次取号得到的accessCode换取登录token，成功时resultData含access_token
     */
    public void login(final String appId, final String secret, final ResultListener listener) {
        // Read on the caller's thread at call time, so a prelogin that finishes after login is
        // called does not affect this request.
        final String code = accessCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                request("/cu/login/auth", appId, secret, code, listener);
            }
        }).start();
    }

    // 在后台线程执行：加密参数、POST、解密data，然后回调
    private void request(String path, String appId, String secret, String code, ResultListener listener) {
        // The AES key below needs 16 characters, so a 15-character secret ends here with 参数错误 and
        // no network call.
        if (secret == null || secret.length() < 16) {
            dispatch(listener, "参数错误", null);
            return;
        }
        String msg;
        String data = null;
        try {
            String key = AesUtil.generateKey();
            JSONObject inner = new JSONObject();
            inner.put("key", key);
            inner.put("ts", String.valueOf(System.currentTimeMillis()));
            if (code != null) {
                inner.put("accessCode", code);
            }
            // Only the first 16 characters key the parameters, so "0123456789abcdefA" and
            // "0123456789abcdefB" act as the same secret here.
            String params = AesUtil.encrypt(inner.toString(), secret.substring(0, 16));
            if (params == null) {
                dispatch(listener, "参数加密失败", null);
                return;
            }
            JSONObject body = new JSONObject();
            body.put("client_id", appId);
            body.put("params", params);
            String response = post(host + path, body.toString());
            if (response == null) {
                dispatch(listener, "网络请求失败", null);
                return;
            }
            JSONObject resp = new JSONObject(response);
            msg = resp.optString("msg");
            if (resp.optInt("code", -1) == 0) {
                // The answer's data is decrypted with the key this request generated and sent
                // inside params, not with the secret.
                String plain = AesUtil.decrypt(resp.optString("data"), key);
                if (plain == null) {
                    msg = "数据解析异常";
                } else {
                    JSONObject dataObj = new JSONObject(plain);
                    // data is set only after the plaintext parses as JSON, so a non-JSON plaintext
                    // falls to the catch and is reported as a failure.
                    data = plain;
                    // Only prelogin answers update the stored accessCode, and an empty one leaves
                    // the previous code in place.
                    if (code == null && !TextUtils.isEmpty(dataObj.optString("accessCode"))) {
                        accessCode = dataObj.optString("accessCode");
                    }
                }
            } else if (TextUtils.isEmpty(msg)) {
                msg = "请求失败";
            }
        } catch (Exception e) {
            msg = "数据解析异常";
            data = null;
        }
        dispatch(listener, msg, data);
    }

    // ResultDispatcher是共享单例，设置监听与回调需一起完成
    private static void dispatch(ResultListener listener, String msg, String data) {
        ResultDispatcher dispatcher = ResultDispatcher.getInstance();
        // Holding the dispatcher's lock from setListener through the callback stops a concurrent
        // request from installing its listener in between, which would send this result to the
        // wrong caller.
        synchronized (dispatcher) {
            dispatcher.setListener(listener);
            if (data != null) {
                dispatcher.onSuccess(msg, data);
            } else {
                dispatcher.onFailure(msg);
            }
        }
    }

    /**
     * Returns the body only for HTTP 200; any other status or any exception gives null, which
     * request reports as a network failure.
     */
    private static String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = body.getBytes("UTF-8");
            // Sends a Content-Length of the exact byte count instead of a chunked body.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
