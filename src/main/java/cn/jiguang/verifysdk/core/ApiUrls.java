/*
 * Builds the config and verify endpoint URLs, pointing them at a debug host while one is set and
 * at fixed default URLs otherwise.
 */
package cn.jiguang.verifysdk.core;

import android.text.TextUtils;

import cn.jiguang.verifysdk.utils.JLog;

public class ApiUrls {

    private static boolean debugEnabled = false;
    private static String debugHost;

    /**
     * A non-empty host switches both URLs to it. A null or empty one turns debug mode off but
     * leaves the previous host stored and unused.
     */
    public static void setDebugHost(String debugHost) {
        if (!TextUtils.isEmpty(debugHost)) {
            debugEnabled = true;
            ApiUrls.debugHost = debugHost;
            JLog.debug("ApiUrls", "setDebugVerificationHost success, hosts=" + ApiUrls.debugHost);
        } else {
            debugEnabled = false;
            JLog.debug("ApiUrls", "will not use debug hosts");
        }
    }

    public static String getConfigUrl() {
        // Only a path is appended, so the debug host must carry its own scheme and any port.
        return debugEnabled ? debugHost + "/v2/config/android" : "https://api.service.example/v2/config/android";
    }

    public static String getVerifyUrl() {
        return debugEnabled ? debugHost + "/v1/verify" : "https://api.service.example/v1/verify";
    }

}
