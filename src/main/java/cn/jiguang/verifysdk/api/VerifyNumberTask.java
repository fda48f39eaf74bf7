/*
 * Defers a verifyNumber call on the VerifySDK singleton as a Runnable, passing the stored token,
 * phone, context and listener through unchanged when run executes.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;

final class VerifyNumberTask implements Runnable {

    final VerifyListener listener;
    final Context context;
    final String phone;
    final String token;

    VerifyNumberTask(Context context, String token, String phone, VerifyListener listener) {
        this.context = context;
        this.token = token;
        this.phone = phone;
        this.listener = listener;
    }

    @Override
    public void run() {
        VerifySDK.getInstance().verifyNumber(context, token, phone, listener);
    }
}
