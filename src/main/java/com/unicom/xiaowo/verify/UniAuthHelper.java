/*
 * Entry point for the Unicom number fetch: a process-wide singleton that keeps an application
 * context and forwards each getAccessCode call, with that context, to the AuthClient singleton.
 */
package com.unicom.xiaowo.verify;

import android.content.Context;

import com.unicom.xiaowo.verify.session.AuthClient;

/**
 * 联通取号（本机号码校验）入口
 */
public final class UniAuthHelper {
    private static volatile UniAuthHelper instance;
    private final Context context;

    private UniAuthHelper(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when no application context is returned; contexts passed
        // to later getInstance calls are ignored.
        this.context = app != null ? app : context;
    }

    public static UniAuthHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (UniAuthHelper.class) {
                if (instance == null) {
                    instance = new UniAuthHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 取号，结果经listener返回
     */
    public void getAccessCode(String appId, String secret, ResultListener listener) {
        AuthClient.getInstance(context).startVerify(context, appId, secret, listener);
    }
}
