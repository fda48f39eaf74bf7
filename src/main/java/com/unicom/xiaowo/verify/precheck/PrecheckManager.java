package com.unicom.xiaowo.verify.precheck;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.unicom.xiaowo.verify.crypto.CryptoHelper;
import com.unicom.xiaowo.verify.crypto.RequestSigner;
import com.unicom.xiaowo.verify.netutil.Config;
import com.unicom.xiaowo.verify.netutil.DeviceInfo;
import com.unicom.xiaowo.verify.netutil.NetworkManager;

import java.util.UUID;

public class PrecheckManager {
    private static volatile PrecheckManager instance;
    private PrecheckHelper helper = new PrecheckHelper();

    private PrecheckManager() {
    }

    public static PrecheckManager getInstance() {
        if (instance == null) {
            synchronized (PrecheckManager.class) {
                if (instance == null) {
                    instance = new PrecheckManager();
                }
            }
        }
        return instance;
    }

    final void requestWithNetwork(Context context, String url, Network network, PrecheckCallback callback) {
        try {
            if (TextUtils.isEmpty(DeviceInfo.getAuthInfo(context))) {
                callback.onResult(2, "获取鉴权信息失败");
            } else {
                helper.start(url, RequestSigner.buildHeaders(context), network,
                        new PrecheckResponseHandler(this, callback));
            }
        } catch (Exception e) {
            callback.onResult(2, "");
            NetworkManager.getInstance().reset();
        }
    }

    public final void precheck(Context context, PrecheckCallback callback) {
        try {
            String token = DeviceInfo.encode(
                    DeviceInfo.digest(
                            UUID.randomUUID().toString()));
            String aesKey = CryptoHelper.getKey();
            Config.setAesKey(aesKey);
            String url = "http://api.example/openapi/networkauth/precheck/qk?unikey=" + token +
                    "&key=" + RequestSigner.sign(aesKey);
            Config.resetToken(token);
            if (DeviceInfo.getNetworkType(context.getApplicationContext()) ==
                    3) {
                NetworkManager.getInstance().requestMobileNetwork(context, url,
                        new NetworkReadyAdapter(this, context, url,
                                callback));
            } else {
                requestWithNetwork(context, url, null, callback);
            }
        } catch (Exception e) {
            callback.onResult(2, "");
        }
    }
}
