/*
 * Stores the app key last used under last_app_key, reading the preferences file from the first
 * Context passed in, and can wipe every entry of that file.
 */
package cn.jiguang.verifysdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This lazy singleton wraps the private "VERIFY_SP" preferences file.
 */
public class VerifyPreferences {

    private SharedPreferences prefs = null;
    private static volatile VerifyPreferences instance;

    public static VerifyPreferences getInstance() {
        if (instance == null) {
            synchronized (VerifyPreferences.class) {
                if (instance == null) {
                    instance = new VerifyPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * The first caller's Context fixes the SharedPreferences for the life of the instance, and
     * later contexts are ignored. Locking on the class matches getInstance.
     */
    private SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            synchronized (VerifyPreferences.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("VERIFY_SP", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public String getLastAppKey(Context context) {
        // Returns an empty string when no key has been saved.
        return getPrefs(context).getString("last_app_key", "");
    }

    public void saveLastAppKey(Context context, String appKey) {
        // apply writes to disk in the background, so the call returns before the value is
        // persisted, while reads through this instance see it at once.
        getPrefs(context).edit().putString("last_app_key", appKey).apply();
    }

    public void clearPrefs(Context context) {
        getPrefs(context).edit().clear().apply();
    }

}
