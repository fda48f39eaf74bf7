package cn.jiguang.verifysdk.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.core.OperatorResult;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.response.AuthResponse;
import cn.jiguang.verifysdk.utils.AppKeyUtil;
import cn.jiguang.verifysdk.utils.HttpClient;
import cn.jiguang.verifysdk.utils.JLog;

/**
 * Talks to the CT gateway itself. Each request runs on a new thread and ends in exactly one
 * session code. Like CuAuthHelper it is one shared instance, so callback and accessCode hold
 * only the latest login's state.
 */
public class CtAuthHelper {
    private static final String TAG = "JVerificationInterface";
    private static volatile String host = "http://ct.example";
    private static volatile CtAuthHelper instance;
    VerifySession callback;
    // 预登录取得的 accessCode，登录时带上
    String accessCode;
    String logo;

    private CtAuthHelper() {
    }

    public static CtAuthHelper getInstance() {
        if (instance == null) {
            synchronized (CtAuthHelper.class) {
                if (instance == null) {
                    instance = new CtAuthHelper();
                }
            }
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
     * Verify path. 2000 with the access code on success, 3 otherwise. A dispatch answer of 30002
     * sends the same body to each listed url until one answers result 0.
     */
    public void getAccessCode(Context context, final String appId, final String appKey,
            final VerifySession session) {
        final OperatorResult result = new OperatorResult("CT");
        try {
            // Attached first so the session can read the code even on failure.
            session.tokenResponse.ctResult = result;
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                result.resultCode = VerifySDK.CODE_CONFIG_INVALID;
                result.resultMsg = "fetch config failed";
                session.sendMessage(VerifySDK.WHAT_CT_TOKEN_FAIL);
                return;
            }
            JLog.info(TAG, "start ct getAccessCode");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int code = VerifySDK.WHAT_CT_TOKEN_FAIL;
                    try {
                        JSONObject body = signedBody(appId, appKey);
                        String key = AppKeyUtil.digest(appKey).substring(8, 24);
                        AuthResponse response = new AuthResponse();
                        response.parseResponse(post(host + "/ct/auth/dispatch", body), key);
                        if (response.getResult() == 30002) {
                            ArrayList<String> urls = response.getUrls();
                            for (String url : urls) {
                                response = new AuthResponse();
                                response.parseResponse(post(url, body), key);
                                if (response.getResult() == 0) {
                                    break;
                                }
                            }
                        }
                        if (result.setCtccResult(response.getResult(), response.getAccessCode(),
                                response.getMsg(), response.getOperatorType())) {
                            session.carrier = "CT";
                            session.message = result.token;
                            code = VerifySDK.CODE_GET_TOKEN_SUCCEED;
                        }
                    } catch (Throwable e) {
                        JLog.warn(TAG, "ctcc getAccessCode e: " + e);
                    }
                    session.sendMessage(code);
                }
            }, "ct-token").start();
        } catch (Throwable e) {
            JLog.warn(TAG, "ctcc getAccessCode e:" + e);
            session.sendMessage(VerifySDK.WHAT_CT_TOKEN_FAIL);
        }
    }

    /**
     * Login path, step one: the pre-login. On success CtLoginActivity opens with the masked
     * number; any failure sends 6001.
     */
    public void requestAccessCode(final Context context, final String appId, final String secret,
            final VerifySession session) {
        final OperatorResult result = new OperatorResult("CT");
        // Kept on the fields because loginAuth and notifyResult read them later.
        callback = session;
        accessCode = null;
        try {
            session.tokenResponse.ctResult = result;
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secret)) {
                result.resultCode = VerifySDK.CODE_CONFIG_INVALID;
                result.resultMsg = "fetch config failed";
                session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
                return;
            }
            JLog.info(TAG, "start ct preLogin");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String answer = post(host + "/ct/login/prelogin", signedBody(appId, secret));
                        // As in CuFetchAccessCodeListener: the timeout is cleared first, and a
                        // reply for a session already done is dropped and opens no page.
                        session.cancelMessages(VerifySDK.CODE_TIME_OUT);
                        if (session.done) {
                            return;
                        }
                        JLog.debug(TAG, "ct preLogin result received");
                        if (answer != null && result.parseCtResultData(new JSONObject(answer))) {
                            accessCode = result.token;
                            Intent intent = new Intent();
                            // The context may not be an Activity, so a new task is needed.
                            intent.setClass(context, CtLoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("mobile", result.mobile);
                            intent.putExtra("operator", "CT");
                            intent.putExtra("appId", appId);
                            intent.putExtra("appSecret", secret);
                            if (logo != null) {
                                intent.putExtra("logo", logo);
                            }
                            context.startActivity(intent);
                        } else {
                            session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
                        }
                    } catch (Throwable e) {
                        JLog.warn(TAG, "ctcc preLogin e: " + e);
                        session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
                    }
                }
            }, "ct-prelogin").start();
        } catch (Throwable e) {
            JLog.warn(TAG, "ctcc requestAccessCode e:" + e);
            session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
        }
    }

    /**
     * Login path, step two, called from CtLoginActivity: trades the pre-login access code for a
     * login token. 6000 or 6001, then listener.onResult(0, "", "") so the screen closes.
     */
    public void loginAuth(final String appId, final String secret, final VerifyListener listener) {
        final VerifySession session = callback;
        final String code = accessCode;
        final OperatorResult result = new OperatorResult("CT");
        if (session != null) {
            session.tokenResponse.ctResult = result;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int what = VerifySDK.CODE_LOGIN_FAILED;
                try {
                    JSONObject body = signedBody(appId, secret);
                    body.put("accessCode", code);
                    String answer = post(host + "/ct/login/token", body);
                    JLog.debug(TAG, "ct login result received");
                    boolean ok = answer != null && result.parseCtAccessToken(new JSONObject(answer));
                    if (session != null) {
                        if (ok) {
                            session.message = result.token;
                            session.carrier = "CT";
                            what = VerifySDK.CODE_LOGIN_SUCCEED;
                        } else {
                            session.message = result.resultMsg;
                        }
                    }
                } catch (Throwable e) {
                    JLog.warn(TAG, "ctcc loginAuth e: " + e);
                }
                if (session != null) {
                    session.sendMessage(what);
                }
                if (listener != null) {
                    listener.onResult(0, "", "");
                }
            }
        }, "ct-login").start();
    }

    // 快速登录结果回调
    public void notifyResult(int type) {
        // Does nothing before any login has set callback. Codes other than 6002 and 6003 keep
        // the previous message.
        if (callback != null) {
            if (type == VerifySDK.CODE_LOGIN_CANCLED) {
                callback.message = "用户取消登录";
            } else if (type == VerifySDK.CODE_LOGIN_UI_ERROR) {
                callback.message = "UI 资源加载异常";
            }
            callback.carrier = "CT";
            callback.sendMessage(type);
        }
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * {"appId","ts","sign"} with sign = md5(appId + secret + ts).
     */
    private static JSONObject signedBody(String appId, String secret) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        body.put("ts", ts);
        body.put("sign", AppKeyUtil.digest(appId + secret + ts));
        return body;
    }

    /**
     * Blocking POST of JSON; the answer text, or null when the request fails.
     */
    private static String post(String url, JSONObject body) {
        JLog.debug(TAG, "ct post " + url);
        return new HttpClient(url).send(body.toString(), null);
    }
}
