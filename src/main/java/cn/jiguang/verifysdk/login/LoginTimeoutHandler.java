/*
 * Reports a login timeout on the main thread: when CODE_TIME_OUT arrives and a session is stored,
 * it notifies the listener with fixed arguments and then sends CODE_TIME_OUT to the session.
 * CuLoginListener removes the message when the reply comes first.
 */
package cn.jiguang.verifysdk.login;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.verifysdk.api.VerifySDK;

class LoginTimeoutHandler extends Handler {
    final CuAuthHelper authHelper;

    LoginTimeoutHandler(CuAuthHelper authHelper, Looper looper) {
        super(looper);
        this.authHelper = authHelper;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == VerifySDK.CODE_TIME_OUT && authHelper.callback != null) {
            if (authHelper.verifyListener != null) {
                authHelper.verifyListener.onResult(0, "", "");
            }
            authHelper.callback.sendMessage(VerifySDK.CODE_TIME_OUT);
        }
    }
}
