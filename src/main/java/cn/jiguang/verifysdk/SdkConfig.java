package cn.jiguang.verifysdk;

/**
 * Process-wide SDK settings.
 */
public class SdkConfig {

    /**
     * Set by setDebugMode; JLog writes debug lines only while it is true.
     */
    public static boolean debug = false;
}
