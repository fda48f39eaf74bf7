package cn.jiguang.verifysdk.api;

import cn.jiguang.verifysdk.core.VerifySession;

/**
 * On success it stores the token with its operator for verifyNumber. It clears the running flag and marks
 * the session done before forwarding, so the caller's callback can start a new getToken.
 */
class TokenResultListener implements VerifyListener {

    final VerifySDK sdk;
    final VerifySession request;
    final VerifyListener listener;

    TokenResultListener(VerifySDK sdk, VerifySession request, VerifyListener listener) {
        this.sdk = sdk;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String content, String operator) {

        if (code == VerifySDK.CODE_GET_TOKEN_SUCCEED) {
            sdk.tokenMap.put(content, operator);
        }

        sdk.isGetTokenRunning = false;

        request.markDone();
        listener.onResult(code, content, operator);

    }
}
