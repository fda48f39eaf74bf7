/*
 * Resumes the precheck once a network is ready, or null when none was obtained, by calling
 * PrecheckManager.requestWithNetwork with the context, URL and callback captured when the mobile
 * network was requested.
 */
package com.unicom.xiaowo.verify.precheck;

import android.content.Context;
import android.net.Network;

import com.unicom.xiaowo.verify.netutil.NetworkReadyListener;

final class NetworkReadyAdapter implements NetworkReadyListener {
    private Context context;
    private String url;
    private PrecheckCallback callback;
    private PrecheckManager manager;

    NetworkReadyAdapter(PrecheckManager manager, Context context,
                        String url, PrecheckCallback callback) {
        this.manager = manager;
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    public final void onNetworkReady(Network network) {
        manager.requestWithNetwork(this.context, this.url, network, this.callback);
    }
}
