/*
 * Three-second timeout for the mobile-network request: if NetworkManager.timer is still set at
 * expiry the listener gets null, and the field is then cleared so a late network callback is
 * dropped.
 */
package com.unicom.xiaowo.verify.netutil;

import android.os.CountDownTimer;

final class NetworkTimeoutTimer extends CountDownTimer {
    private NetworkReadyListener listener;
    private NetworkManager manager;

    public NetworkTimeoutTimer(NetworkManager manager, NetworkReadyListener listener) {
        super(3000L, 1000L);
        this.manager = manager;
        this.listener = listener;
    }

    public final void onFinish() {
        if (listener != null && this.manager.timer != null) {
            listener.onNetworkReady(null);
        }
        this.manager.timer = null;
    }

    /**
     * The one-second ticks are ignored; only expiry matters.
     */
    public final void onTick(long millisUntilFinished) {}
}
