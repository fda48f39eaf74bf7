/*
 * Entry point for verification. getInstance makes one shared client, and its first creation checks
 * for the debug marker file and initializes DualSimPlatform. startVerify stores the app id and
 * session key in Config and runs a precheck, and AuthResponseHandler turns its result into the
 * listener's JSON.
 */
package com.unicom.xiaowo.verify.session;

import android.content.Context;

import com.unicom.xiaowo.verify.ResultListener;
import com.unicom.xiaowo.verify.netutil.Config;
import com.unicom.xiaowo.verify.netutil.Logger;
import com.unicom.xiaowo.verify.precheck.PrecheckManager;
import com.unicom.xiaowo.verify.sms.DualSimPlatform;

public class AuthClient {
    private static volatile AuthClient instance = null;

    private AuthClient(Context context) {
        try {
            // 检查是否开启调试模式
            Logger.checkDebugFile();

            // 初始化SIM卡助手
            DualSimPlatform.getInstance().init(context);

            Logger.info("init complete");
        } catch (Exception e) {
            Logger.error("init error:" + e.getMessage());
        }
    }

    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static AuthClient getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthClient.class) {
                if (instance == null) {
                    instance = new AuthClient(context);
                }
            }
        }
        return instance;
    }

    public final void startVerify(Context context, String appId, String sessionKey,
                                  final ResultListener listener) {
        Config.setAppId(appId);
        Config.setSessionKey(sessionKey);
        PrecheckManager.getInstance().precheck(context, new AuthResponseHandler(this, context, listener));
    }
}
