/*
 * Turns the CU SDK's JSON access-code reply into a message for the session. The OperatorResult
 * passed in is the one CuAuthHelper.getAccessCode already placed in the session's token response,
 * so parsing fills the data the session reports. A successful parse copies operator and token onto
 * the session and sends CODE_GET_TOKEN_SUCCEED; a failed parse, malformed JSON or any other
 * throwable sends WHAT_CU_TOKEN_FAIL.
 */
package cn.jiguang.verifysdk.login;

import com.unicom.xiaowo.verify.ResultListener;

import org.json.JSONObject;

import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.core.OperatorResult;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.JLog;

class CuAccessCodeListener implements ResultListener {
    final CuAuthHelper authHelper;
    final OperatorResult result;

    final VerifySession session;

    CuAccessCodeListener(CuAuthHelper authHelper, OperatorResult result, VerifySession session) {
        this.authHelper = authHelper;
        this.result = result;

        this.session = session;
    }

    @Override
    public void onResult(String result) {
        try {
            JLog.debug("JVerificationInterface", "cu getAccessCode result received");
            JSONObject resultObj = new JSONObject(result);
            if (this.result.parseCuResult(resultObj)) {
                session.carrier = this.result.operator;
                session.message = this.result.token;
                session.sendMessage(VerifySDK.CODE_GET_TOKEN_SUCCEED);
            } else {
                session.sendMessage(VerifySDK.WHAT_CU_TOKEN_FAIL);
            }
        } catch (Throwable e) {
            JLog.warn("JVerificationInterface", "cucc getAccessCode e: " + e);
            session.sendMessage(VerifySDK.WHAT_CU_TOKEN_FAIL);
        }
    }
}
