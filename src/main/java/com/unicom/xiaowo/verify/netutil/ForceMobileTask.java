/*
 * Runnable that asks NetworkManager to route one URL over the mobile connection, logs whether that
 * worked, and then notifies the listener.
 */
package com.unicom.xiaowo.verify.netutil;

import android.content.Context;

final class ForceMobileTask implements Runnable {
    private Context context;
    private String url;
    private NetworkReadyListener listener;
    private NetworkManager manager;

    ForceMobileTask(NetworkManager manager, Context context, String url, NetworkReadyListener listener) {
        this.manager = manager;
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    public final void run() {
        boolean force = manager.forceMobileForAddress(context, url);
        Logger.info("forceMobileConnectionForAddress = " + force);
        if (listener != null) {
            // The listener gets null even when forcing succeeded, so the outcome appears only in
            // the log.
            listener.onNetworkReady(null);
        }
    }
}
