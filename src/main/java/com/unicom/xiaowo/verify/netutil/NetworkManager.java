/*
 * Puts requests on the cellular network. From API 21 requestMobileNetwork registers a cellular
 * INTERNET NetworkRequest on a thread with a Looper, guarded by a NetworkTimeoutTimer, and a
 * NetworkRequestCallback; older versions hand the work to a ForceMobileTask thread, while
 * forceMobileForAddress enables HIPRI and adds a host route through hidden methods called by
 * reflection. The timer, callback and ConnectivityManager are shared fields of the singleton, and
 * reset unregisters the callback and cancels the timer.
 */
package com.unicom.xiaowo.verify.netutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.unicom.xiaowo.verify.sms.ReflectHelper;

/**
 * WIFI与流量同开时把请求切到蜂窝网络：API 21起用requestNetwork，之前用HIPRI路由
 */
public final class NetworkManager {
    /**
     * Same value as the platform's TYPE_MOBILE_HIPRI, used by the hidden pre-21 calls below.
     */
    private static final int TYPE_MOBILE_HIPRI = 5;
    private static volatile NetworkManager instance;

    // 等待蜂窝网络的超时计时器；NetworkRequestCallback、NetworkTimeoutTimer读取并清空
    volatile NetworkTimeoutTimer timer;
    private volatile ConnectivityManager connectivityManager;
    private volatile NetworkRequestCallback callback;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    public void requestMobileNetwork(final Context context, String url, final NetworkReadyListener listener) {
        // NetworkRequest and requestNetwork exist only from API 21, so older devices take the
        // HIPRI path on a new thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new Thread(new ForceMobileTask(this, context, url, listener)).start();
            return;
        }
        if (Looper.myLooper() == null) {
            // CountDownTimer需要Looper，转到主线程执行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    requestCellular(context, listener);
                }
            });
        } else {
            requestCellular(context, listener);
        }
    }

    private void requestCellular(Context context, NetworkReadyListener listener) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            // 计时器先于申请启动，onAvailable只在计时器还在时回调
            timer = new NetworkTimeoutTimer(this, listener);
            timer.start();
            NetworkRequestCallback cb = new NetworkRequestCallback(this, listener);
            // Stored before requestNetwork so reset can later unregister this callback from the
            // same ConnectivityManager.
            connectivityManager = cm;
            callback = cb;
            cm.requestNetwork(request, cb);
        } catch (Exception e) {
            // 申请失败（如缺少权限）时走默认网络
            Logger.error("requestNetwork:" + e.getMessage());
            callback = null;
            // The field is cleared before the cancel, so the callback and timer, which read it,
            // find no pending timer once this failure is reported.
            NetworkTimeoutTimer t = timer;
            timer = null;
            if (t != null) {
                t.cancel();
            }
            if (listener != null) {
                listener.onNetworkReady(null);
            }
        }
    }

    /**
     * API 21之前：开启HIPRI并把url的主机路由到移动网络
     */
    boolean forceMobileForAddress(Context context, String url) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A -1 state means the feature could not start; a missing hidden method or a null
            // result ends in the catch and returns false.
            int state = (Integer) ReflectHelper.callMethod(cm, "startUsingNetworkFeature",
                    new Class[]{int.class, String.class},
                    new Object[]{ConnectivityManager.TYPE_MOBILE, "enableHIPRI"});
            if (state == -1) {
                return false;
            }
            // 等HIPRI连上，最多约3秒
            for (int i = 0; i < 30; i++) {
                NetworkInfo info = cm.getNetworkInfo(TYPE_MOBILE_HIPRI);
                if (info != null && info.isConnected()) {
                    break;
                }
                Thread.sleep(100);
            }
            // requestRouteToHost takes an IPv4 address packed in an int, so the host is converted
            // first; this runs after the 30 polls whether or not HIPRI connected, and a -1
            // conversion returns false.
            int address = DeviceInfo.ipToInt(DeviceInfo.extractHost(url));
            if (address == -1) {
                return false;
            }
            return (Boolean) ReflectHelper.callMethod(cm, "requestRouteToHost",
                    new Class[]{int.class, int.class}, new Object[]{TYPE_MOBILE_HIPRI, address});
        } catch (Throwable e) {
            Logger.error("forceMobile:" + e.getMessage());
            return false;
        }
    }

    /**
     * 注销网络申请并取消计时器
     */
    public void reset() {
        // A second call finds callback null and only clears state; unregister errors, such as a
        // callback that is not registered, are logged and do not prevent the timer from being
        // cancelled.
        try {
            if (callback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(callback);
            }
        } catch (Exception e) {
            Logger.error("unregister:" + e.getMessage());
        }
        callback = null;
        NetworkTimeoutTimer t = timer;
        timer = null;
        if (t != null) {
            t.cancel();
        }
    }
}
