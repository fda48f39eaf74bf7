/*
 * Runs the precheck request that returns an encrypted result. precheck creates a random token and
 * AES key, stores them in Config and puts the token and the RSA-encrypted key into the query URL.
 * In data switch mode 3 it first gets a mobile network through NetworkManager, which resumes via
 * NetworkReadyAdapter; otherwise it calls requestWithNetwork directly. requestWithNetwork checks
 * the device signature and hands the GET to PrecheckHelper, whose response reaches
 * PrecheckResponseHandler. Failures report code 2 to the callback.
 */
package com.unicom.xiaowo.verify.precheck;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.unicom.xiaowo.verify.crypto.CryptoHelper;
import com.unicom.xiaowo.verify.crypto.RequestHelper;
import com.unicom.xiaowo.verify.netutil.Config;
import com.unicom.xiaowo.verify.netutil.DeviceInfo;
import com.unicom.xiaowo.verify.netutil.NetworkManager;

import java.util.UUID;

public class PrecheckManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile PrecheckManager instance;
    private PrecheckHelper helper = new PrecheckHelper();
    private static String host = "http://api.example";

    /**
     * Points the precheck at another host, given with its scheme and no trailing slash.
     */
    public static void setHost(String host) {
        PrecheckManager.host = host;
    }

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
            // An empty AES sign from DeviceInfo stops the request with code 2 before any network
            // call.
            if (TextUtils.isEmpty(DeviceInfo.buildAesSign(context, context.getPackageName()))) {
                callback.onResult(2, "获取鉴权信息失败");
            } else {
                helper.start(url, RequestHelper.buildAuthHeaders(context), network,
                        new PrecheckResponseHandler(this, callback));
            }
        } catch (Exception e) {
            callback.onResult(2, "");
            // The exception path resets NetworkManager, as PrecheckResponseHandler does after a
            // response.
            NetworkManager.getInstance().reset();
        }
    }

    public final void precheck(Context context, PrecheckCallback callback) {
        try {
            String token = DeviceInfo.md5String(UUID.randomUUID().toString());
            String aesKey = CryptoHelper.generateRandomKey();
            // The key must be stored before the request is sent so AuthResponseHandler can decrypt
            // the reply with Config.getAesKey.
            Config.setAesKey(aesKey);
            String url = host + "/openapi/networkauth/precheck/qk?unikey=" + token +
                    "&key=" + RequestHelper.encryptRsa(aesKey);
            Config.resetToken(token);
            // Mode 3 first asks NetworkManager for a mobile network; every other mode calls
            // requestWithNetwork at once with a null network.
            if (DeviceInfo.getDataSwitchMode(context.getApplicationContext()) ==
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
