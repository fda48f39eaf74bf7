/*
 * Debug logging gate: info, error and exception stack traces are emitted only after checkDebugFile
 * finds a marker file at the root of mounted external storage; until then every call does nothing.
 */
package com.unicom.xiaowo.verify.netutil;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class Logger {
    /**
     * Starts false and is only ever switched on, never back off, within this class.
     */
    private static boolean enabled = false;

    public static void info(String s) {
        if (enabled) {
            Log.i("UniAccount", "2.0.0AM00B0813 " + s);
        }

    }

    public static void error(String s) {
        if (enabled) {
            Log.e("UniAccount", "2.0.0AM00B0813" + s);
        }

    }

    public static void logException(Exception e) {
        if (enabled) {
            e.printStackTrace();
        }

    }

    public static void checkDebugFile() {
        // Any exception while checking storage is swallowed and leaves logging disabled instead of
        // failing initialization.
        try {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/mmd.xv1";
                File file = new File(path);
                if (file.exists()) {
                    enabled = true;
                }
            }
        } catch (Exception e) {
        }
    }
}
