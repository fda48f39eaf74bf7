/*
 * Connectivity callback paired with NetworkTimeoutTimer: when the requested network becomes
 * available it cancels and clears NetworkManager.timer and hands the network to the listener, and
 * a network arriving after the timeout has cleared the timer does not notify the listener again.
 */
package com.unicom.xiaowo.verify.netutil;

import android.net.ConnectivityManager;
import android.net.Network;

final class NetworkRequestCallback extends ConnectivityManager.NetworkCallback {
    private NetworkManager manager;
    private NetworkReadyListener listener;

    NetworkRequestCallback(NetworkManager manager, NetworkReadyListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        try {
            if (manager.timer != null) {
                manager.timer.cancel();
                manager.timer = null;
                if (listener != null) {
                    listener.onNetworkReady(network);
                }
            }
        } catch (Exception e) {
            // If cancelling or the listener throws, the listener is called again with null so the
            // caller still gets a result.
            if (listener != null) {
                listener.onNetworkReady(null);
            }
        }
    }
}
