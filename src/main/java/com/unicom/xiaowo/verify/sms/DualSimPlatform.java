/*
 * Reads per-slot IMSI and IMEI on dual-SIM phones. init must run first: it stores the application
 * context and keeps an MTK44Sim only when that reports ready, otherwise leaving sim null so both
 * getters use TelephonyManager, and for IMSI also SubscriptionManager.
 */
package com.unicom.xiaowo.verify.sms;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.unicom.xiaowo.verify.netutil.Logger;

/**
 * 双卡信息：MTK平台走MTK44Sim，其余走TelephonyManager。从不抛出异常，未知时返回""
 */
public final class DualSimPlatform {
    private static volatile DualSimPlatform instance;
    private volatile Context context;
    private volatile ISim sim;

    private DualSimPlatform() {
    }

    public static DualSimPlatform getInstance() {
        if (instance == null) {
            synchronized (DualSimPlatform.class) {
                if (instance == null) {
                    instance = new DualSimPlatform();
                }
            }
        }
        return instance;
    }

    /**
     * A null context is ignored and keeps earlier state; calling init again re-runs the MTK check
     * and replaces the context.
     */
    public void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            Context app = ctx.getApplicationContext();
            context = app != null ? app : ctx;
            MTK44Sim mtk = new MTK44Sim(context);
            sim = mtk.isReady() ? mtk : null;
            Logger.info("sim platform: " + (sim != null ? sim.getName() : "default"));
        } catch (Throwable e) {
            // A failing MTK probe falls back to the TelephonyManager path instead of failing init.
            sim = null;
        }
    }

    public String getIMSI(int slot) {
        try {
            // Until init has stored a context, both getters return an empty string.
            if (context == null) {
                return "";
            }
            if (sim != null) {
                return orEmpty(sim.getIMSI(slot));
            }
            return telephonyImsi(slot);
        } catch (Throwable e) {
            return "";
        }
    }

    public String getIMEI(int slot) {
        try {
            if (context == null) {
                return "";
            }
            if (sim != null) {
                return orEmpty(sim.getIMEI(slot));
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            // getImei(slot) exists from API 26 and getDeviceId(slot) from 23; below that only slot
            // 0 can be read, so slot 1 on API 22 gives an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return orEmpty(tm.getImei(slot));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return orEmpty(tm.getDeviceId(slot));
            }
            return slot == 0 ? orEmpty(tm.getDeviceId()) : "";
        } catch (Throwable e) {
            return "";
        }
    }

    // 按卡槽取订阅的IMSI；查不到订阅时卡1退回默认的getSubscriberId
    private String telephonyImsi(int slot) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        // createForSubscriptionId needs API 24, so older versions go straight to the single-SIM
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                SubscriptionManager sm = (SubscriptionManager) context
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo info = sm != null ? sm.getActiveSubscriptionInfoForSimSlotIndex(slot) : null;
                if (info != null) {
                    // A TelephonyManager bound to the slot's subscription returns that SIM's IMSI
                    // rather than the default one.
                    return orEmpty(tm.createForSubscriptionId(info.getSubscriptionId()).getSubscriberId());
                }
            } catch (Throwable e) {
                // 无权限或不支持时按单卡处理
            }
        }
        // Other slots have no default to fall back on.
        if (slot != 0) {
            return "";
        }
        try {
            return orEmpty(tm.getSubscriberId());
        } catch (Throwable e) {
            return "";
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
