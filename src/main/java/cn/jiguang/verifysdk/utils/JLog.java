package cn.jiguang.verifysdk.utils;

import android.util.Log;

import cn.jiguang.verifysdk.SdkConfig;

/**
 * android.util.Log with the SDK's levels. Debug lines are written only in debug mode.
 */
public class JLog {

    public static void debug(String tag, String msg) {
        if (SdkConfig.debug) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void fatal(String tag, String msg) {
        Log.wtf(tag, msg);
    }
}
