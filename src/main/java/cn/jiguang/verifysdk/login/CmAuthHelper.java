/*
 * Wraps the CM library's AuthHelper in one process-wide instance. getAccessCode (verify) and
 * requestAccessCode (login) each create a fresh OperatorResult, attach it to the session's
 * tokenResponse and finish with session.sendMessage. Each result is sent at once for empty config
 * or a synchronous throw, otherwise from the library's callback. setLogo affects only
 * requestAccessCode calls made after it. setDebug and both calls use authHelper, so they need a
 * non-null instance from getInstance.
 */
package cn.jiguang.verifysdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.cmic.sso.sdk.auth.AuthHelper;
import com.cmic.sso.sdk.auth.TokenListener;

import org.json.JSONObject;

import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.core.OperatorResult;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.JLog;

/**
 * Routes the CM library's answers into VerifySession codes. Every call ends in exactly one code:
 * number check 2000 or 1, login 6000, 6001 or 6002. The library answers on its own threads.
 */
public class CmAuthHelper {
    private static final String TAG = "JVerificationInterface";
    /**
     * volatile makes double-checked locking work: a thread that reads a non-null instance also
     * sees its authHelper.
     */
    private static volatile CmAuthHelper instance;
    private AuthHelper authHelper;
    String logo;

    private CmAuthHelper() {
    }

    /**
     * Returns null if the library's getInstance throws. Nothing is published then, and a later
     * call tries again.
     */
    public static CmAuthHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (CmAuthHelper.class) {
                if (instance == null) {
                    try {
                        // Built in a local variable and published only after authHelper is set, so
                        // no thread ever sees a half-built instance.
                        CmAuthHelper helper = new CmAuthHelper();
                        helper.authHelper = AuthHelper.getInstance(context);
                        instance = helper;
                    } catch (Throwable e) {
                        // On a throw only the log is written; instance stays null, and the next
                        // getInstance tries again.
                        JLog.error(TAG, "init cmcc sdk failed:" + e);
                    }
                }
            }
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        authHelper.setDebugMode(debug);
    }

    /**
     * Verify path. 2000 with the token on success, 1 otherwise. On failure the SIM's own operator
     * from the answer (105012 CT, 105013 CU) becomes the session carrier, so it is tried next.
     */
    public void getAccessCode(String appId, String appKey, final VerifySession session) {
        // A new OperatorResult per call, so an earlier request's callback writes to its own
        // object, not to this one.
        final OperatorResult result = new OperatorResult("CM");
        try {
            // Attached first so the session can read the code even on failure.
            session.tokenResponse.cmResult = result;
            // TextUtils.isEmpty catches null and "", but not whitespace-only values.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                result.resultCode = VerifySDK.CODE_CONFIG_INVALID;
                result.resultMsg = "fetch config failed";
                // Sent at once on the caller's thread; the library is never called in this case.
                session.sendMessage(VerifySDK.WHAT_CM_TOKEN_FAIL);
                return;
            }
            JLog.info(TAG, "start cm getToken");
            authHelper.getToken(appId, appKey, new TokenListener() {
                @Override
                public void onResult(JSONObject json) {
                    // Starts as failure, so a parse that throws or fails still sends a failure
                    // code.
                    int code = VerifySDK.WHAT_CM_TOKEN_FAIL;
                    try {
                        JLog.debug(TAG, "cm getToken result: " + json);
                        if (result.parseCmccToken(json)) {
                            session.carrier = "CM";
                            session.message = result.token;
                            code = VerifySDK.CODE_GET_TOKEN_SUCCEED;
                        } else if (!TextUtils.isEmpty(result.operator)) {
                            // When the answer names no operator, the session carrier is left as it
                            // was.
                            session.carrier = result.operator;
                        }
                    } catch (Throwable e) {
                        JLog.warn(TAG, "cmcc getToken e: " + e);
                    }
                    // Outside the try, so the code is sent even when parsing throws.
                    session.sendMessage(code);
                }
            });
        } catch (Throwable e) {
            // Catches a throw from authHelper.getToken before any callback was registered.
            JLog.warn(TAG, "cmcc getAccessCode e:" + e);
            session.sendMessage(VerifySDK.WHAT_CM_TOKEN_FAIL);
        }
    }

    /**
     * Login path; the library shows its own dialog. 6000 with the login token, 6002 when the user
     * cancels (200020), 6001 otherwise.
     */
    public void requestAccessCode(String appId, String appKey, final VerifySession session) {
        final OperatorResult result = new OperatorResult("CM");
        try {
            session.tokenResponse.cmResult = result;
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                result.resultCode = VerifySDK.CODE_CONFIG_INVALID;
                result.resultMsg = "fetch config failed";
                // Unlike the verify path, the login path reports empty config directly as
                // CODE_LOGIN_FAILED.
                session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
                return;
            }
            JLog.info(TAG, "start cm loginAuth");
            // logo is null unless setLogo was called earlier.
            authHelper.loginAuth(appId, appKey, logo, new TokenListener() {
                @Override
                public void onResult(JSONObject json) {
                    int code = VerifySDK.CODE_LOGIN_FAILED;
                    try {
                        JLog.debug(TAG, "cm loginAuth result: " + json);
                        if (result.parseCmccSignOnce(json)) {
                            session.carrier = "CM";
                            session.message = result.token;
                            code = VerifySDK.CODE_LOGIN_SUCCEED;
                        } else if (result.resultCode == 200020) {
                            session.carrier = "CM";
                            session.message = "用户取消登录";
                            code = VerifySDK.CODE_LOGIN_CANCLED;
                        }
                    } catch (Throwable e) {
                        JLog.warn(TAG, "cmcc loginAuth e: " + e);
                    }
                    // Exactly one of 6000, 6002 or the default 6001 reaches the session.
                    session.sendMessage(code);
                }
            });
        } catch (Throwable e) {
            JLog.warn(TAG, "cmcc requestAccessCode e:" + e);
            session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
        }
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
