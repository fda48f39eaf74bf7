/*
 * Wraps a caller's listener for a login-token request. On CODE_LOGIN_SUCCEED it records the
 * token-to-operator pair in the SDK's tokenMap. For any code it then clears isLoginRunning and
 * marks the session done before passing the result through unchanged.
 */
package cn.jiguang.verifysdk.api;

import cn.jiguang.verifysdk.core.VerifySession;

class LoginResultListener implements VerifyListener {

    final VerifySession session;
    final VerifyListener listener;
    final VerifySDK sdk;

    LoginResultListener(VerifySDK sdk, VerifySession session, VerifyListener listener) {
        this.sdk = sdk;
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String content, String operator) {
        if (code == VerifySDK.CODE_LOGIN_SUCCEED) {
            sdk.tokenMap.put(content, operator);
        }
        sdk.isLoginRunning = false;
        session.markDone();
        listener.onResult(code, content, operator);
    }

}
