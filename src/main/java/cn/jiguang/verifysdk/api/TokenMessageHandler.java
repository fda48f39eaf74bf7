/*
 * Handles the outcome messages of a number-verification token request, with what as the code and
 * obj as the VerifySession. A per-operator fail message makes it try the next operator through
 * callOperator and stop there. Other codes set a session message. Success encrypts the token with
 * uid, carrier and platform. A generic failure checks the READ_PHONE_STATE permission and may
 * report and restart the request when config was not fetched and the operator result is retryable.
 * Otherwise it clears the session's pending timeout and posts GOT_RESULT to the main handler with
 * the final code in arg1.
 */
package cn.jiguang.verifysdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.core.TokenResponse;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.AesCrypto;
import cn.jiguang.verifysdk.utils.AppKeyUtil;
import cn.jiguang.verifysdk.utils.CommonUtils;
import cn.jiguang.verifysdk.utils.JLog;

import org.json.JSONObject;

class TokenMessageHandler extends Handler {

    TokenMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

        VerifySession session = (VerifySession) msg.obj;

        // Each of these three codes means one operator failed. The session's result record decides
        // which operator is tried next, and no GOT_RESULT is sent for this message.
        if (msg.what == VerifySDK.WHAT_CT_TOKEN_FAIL || msg.what == VerifySDK.WHAT_CU_TOKEN_FAIL
                || msg.what == VerifySDK.WHAT_CM_TOKEN_FAIL) {
            // getNextOperator returns the same carrier if it has no result yet, else the first of
            // CT, CM, CU without one, or null once all three have results.
            String loopCarrier = session.getNextOperator(session.carrier);
            VerifySDK.getInstance().callOperator(session.config, loopCarrier, session);
            return;
        }

        // Set before the switch so that the success and permission branches can override it.
        session.tokenResponse.code = msg.what;

        // Both flags start true, so codes that leave them alone, such as CODE_TIME_OUT, pass
        // msg.what straight into arg1.
        boolean haveReadPhonePermission = true;
        boolean tokenEncrypted = true;

        switch (msg.what) {

            case VerifySDK.CODE_CONFIG_INVALID:
                session.message = "fetch config failed";
                break;

            case VerifySDK.CODE_GET_TOKEN_SUCCEED:
                String appKey = JCoreInterface.getAppKey();
                long uid = JCoreInterface.getUid();
                String encryptedToken = "";
                // Same gate as in the login handler: an empty app key or a zero uid turns the
                // success into CODE_INTERNAL_ENCRYPT_ERROR.
                if(!TextUtils.isEmpty(appKey) && uid != 0){
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("uid", uid);
                        jObject.put("token", session.message);
                        jObject.put("carrier", session.carrier);
                        jObject.put("platform", "a");//a表示android
                        // The key is characters 8 to 23 of the app key digest; unlike the login
                        // payload, no time field is included.
                        String signKey = AppKeyUtil.digest(appKey).substring(8, 24);
                        encryptedToken = AesCrypto.encrypt(jObject.toString(), signKey);
                    }catch (Throwable e){
                        tokenEncrypted = false;
                        JLog.debug("JVerificationInterface", "token encrypt error:"+e.getMessage());
                    }
                }else{
                    tokenEncrypted = false;
                    JLog.debug("JVerificationInterface", "token not encrypted , appKey is: " + " " + appKey + " , uid is : " + " " + uid);
                }

                // An empty cipher text means failure and leaves the raw token in session.message.
                if(TextUtils.isEmpty(encryptedToken)){
                    tokenEncrypted = false;
                }else{
                    session.message = encryptedToken;
                }

                if(!tokenEncrypted){
                    session.tokenResponse.code = VerifySDK.CODE_INTERNAL_ENCRYPT_ERROR;
                    session.tokenResponse.message = "internal error while requesting token";
                }
                break;
            case VerifySDK.CODE_GET_TOKEN_FAILED:
                // A failure without READ_PHONE_STATE is reported as CODE_NO_READ_PHONE_PERMISSION,
                // both in tokenResponse.code and in arg1.
                haveReadPhonePermission = !CommonUtils.hasNoReadPhoneStatePermission(session.context);
                if (haveReadPhonePermission) {
                    session.message = "fetch token failed";
                    // The retry path applies only when config was not fetched for this session and
                    // the first non-null operator result, checked in the order CM, CT, CU, has a
                    // retryable code.
                    if (!session.configFetched) {
                        if (session.tokenResponse.needsRetry()) {
                            // The finished attempt is recorded and reported as a config failure
                            // before the request is restarted.
                            session.tokenResponse.code = VerifySDK.CODE_CONFIG_INVALID;
                            session.message = "fetch config failed";
                            session.reportVerify();
                            // reportVerify has already swapped in an unstamped TokenResponse. This
                            // one carries the current time in seconds, which reportVerify needs
                            // (time above 0) in order to report the next attempt.
                            session.tokenResponse = new TokenResponse(System.currentTimeMillis() / 1000);
                            VerifySDK.getInstance().getToken(false, session);
                            // The early return skips the GOT_RESULT post, so the restarted request
                            // is what delivers a result.
                            return;
                        }
                    }
                } else {
                    session.tokenResponse.code = VerifySDK.CODE_NO_READ_PHONE_PERMISSION;
                    session.message = "don't have READ_PHONE_STATE permission";
                }

                break;
            case VerifySDK.CODE_TIME_OUT: //超时
                session.message = "request timeout";
                break;

        }

        // Clears a queued CODE_TIME_OUT for this session on this handler so the timeout cannot
        // post a second result.
        removeMessages(VerifySDK.CODE_TIME_OUT, session);
        Message sendmsg = VerifySDK.getInstance().mainHandler.obtainMessage();
        sendmsg.what = VerifySDK.GOT_RESULT;
        sendmsg.obj = session;
        // arg1 is chosen in this order: encryption error first, then missing permission, then the
        // incoming code.
        if (!tokenEncrypted) {
            sendmsg.arg1 = VerifySDK.CODE_INTERNAL_ENCRYPT_ERROR;
        } else {
            if (haveReadPhonePermission) {
                sendmsg.arg1 = msg.what;
            } else {
                sendmsg.arg1 = VerifySDK.CODE_NO_READ_PHONE_PERMISSION;
            }
        }
        VerifySDK.getInstance().mainHandler.sendMessage(sendmsg);

    }

}
