/*
 * Stand-in for the maker's core library (cn.jiguang.api.JCoreInterface), which cannot be had.
 * It keeps the members this SDK calls: the app key from the app's manifest meta-data
 * "JCORE_APPKEY", a uid that register gives the device and keeps in its preferences, named
 * single-thread executors, and reports written to the log instead of sent to a server.
 */
package cn.jiguang.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class JCoreInterface {

    private static final String TAG = "JCore";
    private static final Map<String, ExecutorService> executors = new HashMap<>();
    private static final Map<String, JAction> actions = new HashMap<>();
    private static final ExecutorService asyncExecutor = Executors.newCachedThreadPool();
    private static boolean debug;
    private static String appKey;
    private static long uid;

    public static synchronized void putSingleExecutor(String name) {
        if (!executors.containsKey(name)) {
            executors.put(name, Executors.newSingleThreadExecutor());
        }
    }

    public static synchronized void initAction(String sdkName, Class<? extends JAction> action) {
        try {
            actions.put(sdkName, action.newInstance());
        } catch (Exception e) {
            Log.e(TAG, "initAction " + sdkName + " e:" + e);
        }
    }

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    /**
     * Runs the task on the executor registered under name; an unknown name throws.
     */
    public static void execute(String name, Runnable task) {
        ExecutorService executor;
        synchronized (JCoreInterface.class) {
            executor = executors.get(name);
        }
        if (executor == null) {
            throw new IllegalStateException("no executor named " + name);
        }
        executor.execute(task);
    }

    public static void asyncExecute(Runnable task) {
        asyncExecutor.execute(task);
    }

    /**
     * Reads the app key from the manifest; false when the app gives none.
     */
    public static boolean init(Context context, boolean fromSdk) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appKey = info.metaData == null ? null : info.metaData.getString("JCORE_APPKEY");
        } catch (Exception e) {
            appKey = null;
        }
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init failed: no JCORE_APPKEY meta-data in the manifest");
            return false;
        }
        return true;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static long getUid() {
        return uid;
    }

    /**
     * Gives this device a uid on first registration and keeps it.
     */
    public static synchronized void register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jcore", Context.MODE_PRIVATE);
        long saved = prefs.getLong("uid", 0);
        if (saved == 0) {
            saved = 1 + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 999999999999L;
            prefs.edit().putLong("uid", saved).apply();
        }
        uid = saved;
        if (debug) {
            Log.d(TAG, "registered, uid=" + uid);
        }
    }

    public static JSONObject fillBaseReport(JSONObject content, String type) {
        try {
            content.put("type", type);
            content.put("appkey", appKey);
            content.put("uid", uid);
            JAction action = actions.get(SdkType.JVERIFICATION.name());
            if (action != null) {
                content.put("sdk_ver", action.getSdkVersion());
            }
        } catch (JSONException e) {
            Log.w(TAG, "fillBaseReport e:" + e);
        }
        return content;
    }

    public static void report(Context context, JSONObject report, boolean now) {
        Log.i(TAG, "report: " + report);
    }
}
