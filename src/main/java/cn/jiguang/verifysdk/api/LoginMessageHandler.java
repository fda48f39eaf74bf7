/*
 * Handles the outcome messages of a login-token request on a looper thread. In each message, what
 * is the result code and obj is the VerifySession. It writes a message text onto the session. On
 * success it wraps the raw token with uid, carrier, platform and a timestamp in seconds into JSON,
 * then AES-encrypts that JSON with a key cut from the app key digest. It then cancels any pending
 * timeout for that session and forwards the session to the SDK's main handler as GOT_LOGIN_RESULT,
 * with the final code in arg1.
 */
package cn.jiguang.verifysdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.AesCrypto;
import cn.jiguang.verifysdk.utils.AppKeyUtil;
import cn.jiguang.verifysdk.utils.JLog;

import org.json.JSONObject;

class LoginMessageHandler extends Handler {

    LoginMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

        VerifySession session = (VerifySession) msg.obj;

        // The raw code is stored first because the success branch may overwrite it with
        // CODE_INTERNAL_ENCRYPT_ERROR.
        session.tokenResponse.code = msg.what;

        JLog.debug("JVerificationInterface", "login handler got msg:" + msg.what);

        // Stays true for every non-success code, so only the success branch can turn arg1 into an
        // encryption error.
        boolean tokenEncrypted = true;

        switch (msg.what) {
            case VerifySDK.CODE_CONFIG_INVALID:
                session.message = "fetch config failed";
                break;
            case VerifySDK.CODE_TIME_OUT: //超时
                session.message = "request timeout";
                break;
            case VerifySDK.CODE_LOGIN_SUCCEED:
                String appKey = JCoreInterface.getAppKey();
                long uid = JCoreInterface.getUid();
                String encryptedToken = "";
                // Encryption needs both a non-empty app key and a non-zero uid; without them the
                // success is turned into an encryption error.
                if(!TextUtils.isEmpty(appKey) && uid != 0){
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("uid", uid);
                        jObject.put("token", session.message);
                        jObject.put("carrier", session.carrier);
                        jObject.put("platform", "a");//a表示android
                        jObject.put("time", System.currentTimeMillis()/1000);
                        // The key is the 16 characters at positions 8 to 23 of the app key digest;
                        // a digest shorter than 24 characters throws here and is caught as an
                        // encryption failure.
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

                // An empty cipher text, whether from a caught exception or from the skipped
                // branch, also counts as failure, and session.message then keeps the raw token.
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
            case VerifySDK.CODE_LOGIN_FAILED: //失败
                session.message = "fetch loginToken failed";
                break;
            case VerifySDK.CODE_LOGIN_CANCLED: //取消
                session.message = "fetch loginToken canceled";
                break;

        }

        // Removes any CODE_TIME_OUT queued on this handler for this session, so a late timeout
        // cannot produce a second result for the same request.
        removeMessages(VerifySDK.CODE_TIME_OUT, session);
        Message sendmsg = VerifySDK.getInstance().mainHandler.obtainMessage();
        sendmsg.what = VerifySDK.GOT_LOGIN_RESULT;
        sendmsg.obj = session;
        // arg1 holds CODE_INTERNAL_ENCRYPT_ERROR when encryption failed and the incoming code
        // otherwise; for example, CODE_LOGIN_CANCLED passes through unchanged.
        if(!tokenEncrypted){
            sendmsg.arg1 = VerifySDK.CODE_INTERNAL_ENCRYPT_ERROR;
        }else{
            sendmsg.arg1 = msg.what;
        }
        VerifySDK.getInstance().mainHandler.sendMessage(sendmsg);
    }
}
