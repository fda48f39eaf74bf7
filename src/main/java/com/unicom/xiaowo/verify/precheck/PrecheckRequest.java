/*
 * Background job that performs one GET of the precheck URL with the given headers over the given
 * Network, which may be null, and passes the response text to PrecheckResponseHandler.
 */
package com.unicom.xiaowo.verify.precheck;

import android.net.Network;

import com.unicom.xiaowo.verify.netutil.Logger;

import java.util.HashMap;

final class PrecheckRequest implements Runnable {
    private String url;
    private HashMap headers;
    private Network network;
    private PrecheckResponseHandler callback;
    private PrecheckHelper owner;

    PrecheckRequest(PrecheckHelper helper, String url, HashMap headers, Network network, PrecheckResponseHandler callback) {
        this.owner = helper;
        this.url = url;
        this.headers = headers;
        this.network = network;
        this.callback = callback;
    }

    public final void run() {
        try {
            String response = this.owner.client.requestGet(url, headers, network);
            callback.handleResponse(response);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }
}
