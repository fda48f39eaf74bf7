package com.unicom.xiaowo.verify.netutil;

import android.content.Context;

final class ForceMobileTask implements Runnable {
    private Context context;
    private String url;
    private NetworkReadyListener listener;
    private NetworkManager manager;

    ForceMobileTask(NetworkManager mgr, Context ctx, String u, NetworkReadyListener l) {
        this.manager = mgr;
        this.context = ctx;
        this.url = u;
        this.listener = l;
    }

    public final void run() {
        boolean force = manager.forceMobileForAddress(context, url);
        Logger.info("forceMobileConnectionForAddress = " + force);
        if (listener != null) {
            listener.onNetworkReady(null);
        }
    }
}
