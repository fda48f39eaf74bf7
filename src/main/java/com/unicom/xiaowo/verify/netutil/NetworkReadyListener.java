/*
 * Implemented by callers of NetworkManager.requestMobileNetwork to learn the chosen network.
 */
package com.unicom.xiaowo.verify.netutil;

import android.net.Network;

/**
 * 蜂窝网络就绪回调；network为null时使用默认网络
 */
public interface NetworkReadyListener {
    void onNetworkReady(Network network);
}
