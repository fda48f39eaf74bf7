/*
 * Process-wide entry point to the CU SDK for two flows. getAccessCode fetches a token through the
 * verify helper and reports through CuAccessCodeListener. The login flow runs requestAccessCode,
 * whose CuFetchAccessCodeListener opens the login screen, then loginAuth, which arms a timeout on
 * the main-thread handler and logs in through CuLoginListener. Both flows store the session in
 * callback, and loginAuth reads callback.tokenResponse, so it needs an earlier requestAccessCode
 * or getAccessCode call.
 */
package cn.jiguang.verifysdk.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.core.OperatorResult;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.JLog;

public class CuAuthHelper {
    private com.unicom.xiaowo.verify.UniAuthHelper verifyHelper;
    private com.unicom.xiaowo.login.UniAuthHelper loginHelper;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile CuAuthHelper instance;
    Context context;
    OperatorResult authResult;
    VerifySession callback;
    VerifyListener verifyListener;

    /**
     * Runs on the main looper; loginAuth posts CODE_TIME_OUT here and CuLoginListener removes it
     * when the login reply arrives.
     */
    Handler timeoutHandler = new LoginTimeoutHandler(this, Looper.getMainLooper());

    private CuAuthHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first successful call's context is kept; later context arguments are ignored. If
     * either SDK helper throws during setup, instance stays null, this returns null, and the next
     * call tries again.
     */
    public static CuAuthHelper getInstance(final Context context) {
        if (instance == null) {
            synchronized (CuAuthHelper.class) {
                if (instance == null) {
                    try {
                        com.unicom.xiaowo.verify.UniAuthHelper verifyHelper = com.unicom.xiaowo.verify.UniAuthHelper
                                .getInstance(context);
                        CuAuthHelper helper = new CuAuthHelper(context);
                        helper.verifyHelper = verifyHelper;
                        helper.loginHelper = com.unicom.xiaowo.login.UniAuthHelper.getInstance(context);
                        instance = helper;
                    } catch (Throwable e) {
                        JLog.error("JVerificationInterface", "init cucc sdk failed:" + e);
                    }
                }
            }
        }
        return instance;
    }

    public void getAccessCode(String key, String secret, VerifySession resp) {
        OperatorResult result = new OperatorResult("CU");
        callback = resp;
        try {
            resp.tokenResponse.cuResult = result;
            // Missing credentials end the request at once, with CODE_CONFIG_INVALID recorded in
            // the result the session already holds.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
                result.resultCode = VerifySDK.CODE_CONFIG_INVALID;
                result.resultMsg = "fetch config failed";
                resp.sendMessage(VerifySDK.WHAT_CU_TOKEN_FAIL);
                return;
            }
            JLog.info("JVerificationInterface", "start cu getAccessCode");
            verifyHelper.getAccessCode(key, secret, new CuAccessCodeListener(this, result, resp));

        } catch (Throwable e) {
            JLog.warn("JVerificationInterface", "cucc getAccessCode e:" + e);
            resp.sendMessage(VerifySDK.WHAT_CU_TOKEN_FAIL);
        }
    }

    public void requestAccessCode(String key, String secret, VerifySession resp) {
        authResult = new OperatorResult("CU");
        callback = resp;
        resp.tokenResponse.cuResult = authResult;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            authResult.resultCode = VerifySDK.CODE_CONFIG_INVALID;
            authResult.resultMsg = "fetch config failed";
            resp.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
            return;
        }
        JLog.info("JVerificationInterface", "start cu getAccessCode");
        // Unlike getAccessCode, this path has no try/catch, so a throwable from the SDK call
        // reaches the caller.
        loginHelper.getAccesscode(key, secret, new CuFetchAccessCodeListener(this, resp, key, secret));
    }

    public void loginAuth(String appKey, String appSecret, VerifyListener listener) {

        authResult = new OperatorResult("CU");
        callback.tokenResponse.cuResult = authResult;
        timeoutHandler.sendEmptyMessageDelayed(VerifySDK.CODE_TIME_OUT, VerifySDK.LOGIN_TIME_OUT);
        verifyListener = listener;
        loginHelper.login(appKey, appSecret, new CuLoginListener(this));

    }

    // 快速登录结果回调
    public void notifyResult(int type) {
        // Does nothing until a session is stored; only the cancel and UI-error types overwrite the
        // message, while other types keep the message the session already had.
        if (callback != null) {
            if (type == VerifySDK.CODE_LOGIN_CANCLED) {
                callback.message = "用户取消登录";
            } else if (type == VerifySDK.CODE_LOGIN_UI_ERROR) {
                callback.message = "UI 资源加载异常";
            }
            callback.carrier = "CU";
            callback.sendMessage(type);
        }
    }

    String logo;

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
