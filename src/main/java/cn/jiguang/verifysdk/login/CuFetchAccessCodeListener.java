/*
 * Handles the CU SDK's access-code reply in the login flow: on success it opens CtLoginActivity
 * with the phone number and credentials, otherwise it reports CODE_LOGIN_FAILED to the session. It
 * parses into authHelper.authResult, the result that requestAccessCode created and placed in the
 * session.
 */
package cn.jiguang.verifysdk.login;

import android.content.Intent;

import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.JLog;

import com.unicom.xiaowo.login.ResultListener;

import org.json.JSONObject;

class CuFetchAccessCodeListener implements ResultListener {
    final CuAuthHelper authHelper;
    final VerifySession session;
    final String mAppId;
    final String mAppSecret;

    CuFetchAccessCodeListener(CuAuthHelper authHelper, VerifySession session, String mAppId, String mAppSecret) {
        this.authHelper = authHelper;
        this.session = session;
        this.mAppId = mAppId;
        this.mAppSecret = mAppSecret;
    }

    @Override
    public void onResult(String result) {
        try {
            // The timeout is cancelled before the done check, so even a reply for a finished
            // session clears its pending timeout.
            session.cancelMessages(VerifySDK.CODE_TIME_OUT);
            if (session.done) {
                return;
            }
            JLog.debug("JVerificationInterface", "cu getAccessCode result received");
            JSONObject resultObj = new JSONObject(result);
            if (authHelper.authResult.parseCuResultData(resultObj)) {
                Intent intent = new Intent();
                intent.setClass(authHelper.context, CtLoginActivity.class);
                // 在新任务栈中开启
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("mobile", authHelper.authResult.mobile);
                intent.putExtra("operator", "CU");
                intent.putExtra("appId", mAppId);
                intent.putExtra("appSecret", mAppSecret);
                // The logo extra is added only when setLogo was called with a non-null name.
                if (authHelper.logo != null) {
                    intent.putExtra("logo", authHelper.logo);
                }
                authHelper.context.startActivity(intent);
            } else {
                session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
            }
        } catch (Throwable e) {
            JLog.warn("JVerificationInterface", "cucc getAccesscode e: " + e);
            session.sendMessage(VerifySDK.CODE_LOGIN_FAILED);
        }
    }
}
