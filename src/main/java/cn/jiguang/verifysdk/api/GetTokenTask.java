/*
 * Wraps a getToken call on the VerifySDK singleton as a Runnable, keeping the context and listener
 * until run executes it.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;

final class GetTokenTask implements Runnable {

    final VerifyListener listener;
    final Context context;

    GetTokenTask(Context context, VerifyListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        VerifySDK.getInstance().getToken(context, listener);
    }
}
