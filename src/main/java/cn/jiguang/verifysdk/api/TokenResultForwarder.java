/*
 * Sits between the token step and the caller's listener for a number verification. A
 * CODE_GET_TOKEN_SUCCEED result does not reach the listener here. Instead, the token and operator
 * go to an AsyncTokenRequest run through JCoreInterface.asyncExecute, which continues to
 * realVerifyNumber. Any other code ends the request: isVerifyRunning is cleared, the session is
 * marked done and the result is passed through.
 */
package cn.jiguang.verifysdk.api;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.core.VerifySession;

class TokenResultForwarder implements VerifyListener {

    final String phoneNumber;
    final VerifySession session;
    final VerifyListener listener;
    final VerifySDK sdk;

    TokenResultForwarder(VerifySDK sdk, String phoneNumber, VerifySession session, VerifyListener listener) {
        this.sdk = sdk;
        this.phoneNumber = phoneNumber;
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String content, String operator) {
        switch (code) {
            case VerifySDK.CODE_GET_TOKEN_SUCCEED:
                JCoreInterface.asyncExecute(new AsyncTokenRequest(this, content, operator));
                break;
            default:
                sdk.isVerifyRunning = false;
                session.markDone();
                listener.onResult(code, content, operator);
                break;
        }
    }

}
