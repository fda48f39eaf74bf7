/*
 * Resets NetworkManager, then turns the raw precheck response into a callback result. An empty or
 * null response gives code 2 with an empty message, and any other text gives code 1 with the body.
 */
package com.unicom.xiaowo.verify.precheck;

import android.text.TextUtils;

import com.unicom.xiaowo.verify.netutil.Logger;
import com.unicom.xiaowo.verify.netutil.NetworkManager;

public class PrecheckResponseHandler {
    final PrecheckCallback listener;

    public void handleResponse(String response) {
        Logger.info("precheck:" + response);
        NetworkManager.getInstance().reset();
        if (TextUtils.isEmpty(response)) {
            this.listener.onResult(2, "");
        } else {
            this.listener.onResult(1, response);
        }
    }

    PrecheckResponseHandler(PrecheckManager manager, PrecheckCallback callback) {
        this.listener = callback;
    }
}
