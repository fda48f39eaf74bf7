/*
 * Handles the CU SDK's login reply after CuAuthHelper.loginAuth. It first cancels the pending
 * timeout, then parses into authHelper.authResult and maps resultCode 0 to CODE_LOGIN_SUCCEED with
 * the token, 1 to CODE_LOGIN_FAILED and 2 to CODE_LOGIN_CANCLED, each of the last two carrying the
 * result message.
 */
package cn.jiguang.verifysdk.login;

import com.unicom.xiaowo.login.ResultListener;

import org.json.JSONObject;

import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.utils.JLog;

class CuLoginListener implements ResultListener {
    final CuAuthHelper authHelper;

    CuLoginListener(CuAuthHelper authHelper) {
        this.authHelper = authHelper;
    }

    @Override
    public void onResult(String result) {
        try {
            authHelper.timeoutHandler.removeMessages(VerifySDK.CODE_TIME_OUT);
            JLog.debug("JVerificationInterface", "cu login result received");
            JSONObject resultObj = new JSONObject(result);
            if (authHelper.authResult.parseCuAccessToken(resultObj)) {
                // A parsed result with any code other than 0, 1 or 2 sends no message to the
                // session.
                if (authHelper.authResult.resultCode == 0) {
                    authHelper.callback.message = authHelper.authResult.token;
                    authHelper.callback.carrier = "CU";
                    authHelper.callback.sendMessage(VerifySDK.CODE_LOGIN_SUCCEED);
                } else if (authHelper.authResult.resultCode == 1) {
                    authHelper.callback.message = authHelper.authResult.resultMsg;
                    authHelper.callback.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
                } else if (authHelper.authResult.resultCode == 2) {
                    authHelper.callback.message = authHelper.authResult.resultMsg;
                    authHelper.callback.sendMessage(VerifySDK.CODE_LOGIN_CANCLED);
                }
            } else {
                authHelper.callback.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
            }
        } catch (Throwable e) {
            JLog.warn("JVerificationInterface", "cucc loginAuth e: " + e);
            authHelper.callback.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
        }
        // Runs after every branch, including failures and exceptions, so the listener is notified
        // once per reply with fixed arguments; LoginTimeoutHandler makes the same call on timeout.
        if (authHelper.verifyListener != null) {
            authHelper.verifyListener.onResult(0, "", "");
        }
    }
}
