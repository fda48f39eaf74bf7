/*
 * Process-wide static strings shared by the precheck and result classes. Verification start sets
 * the app id and session key, each precheck sets the AES key and token, and ResultSender clears
 * all but the AES key.
 */
package com.unicom.xiaowo.verify.netutil;

public final class Config {
    private static String appId = "";
    private static String sessionKey = "";
    /**
     * Set by PrecheckManager.precheck and read by AuthResponseHandler to decrypt the response, so
     * a newer precheck replaces the key an older response needs.
     */
    private static String aesKey = "";
    private static String token = "";
    private static String secret = "";

    public static String getAesKey() {
        return aesKey;
    }

    public static void setAesKey(String key) {
        aesKey = key;
    }

    public static void resetToken(String token) {
        Config.token = token;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static void resetSecret(String secret) {
        Config.secret = secret;
    }
}
