/*
 * Starts each pre-fetch request on its own new thread as a PrecheckRequest that receives this
 * helper, which holds one RequestHelper in its client field.
 */
package com.unicom.xiaowo.verify.precheck;

import android.net.Network;

import com.unicom.xiaowo.verify.crypto.RequestHelper;

import java.util.HashMap;

public class PrecheckHelper {
    final RequestHelper client = new RequestHelper();

    /**
     * 在新线程中发起预取号请求，结果交给handler
     */
    void start(String url, HashMap headers, Network network, PrecheckResponseHandler handler) {
        new Thread(new PrecheckRequest(this, url, headers, network, handler)).start();
    }
}
