/*
 * Fixed SDK version string and the two parts of its build id.
 */
package cn.jiguang.verifysdk.utils;

public class SdkInfo {

    public static final String sdkVersion = "1.0.0";
    public static final String buildIdPrefix = "1";
    public static final String buildIdSuffix = "00";
}
