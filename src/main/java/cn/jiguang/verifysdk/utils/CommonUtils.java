/*
 * Static, stateless device queries for the SDK: network reachability, the mobile data switch, the
 * SIM's operator, the data network's generation, the phone-state permission and the app's signing
 * digest, plus resource-id lookups, the app icon and WebView setup. Several methods catch
 * Throwable and return false, 0, "" or null, so callers get a neutral answer instead of an
 * exception. None of them keeps state between calls, so they can run in any order.
 */
package cn.jiguang.verifysdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CommonUtils {

    private static final String TAG = "CommonUtils";

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the active network; null, when no network is active, counts as
        // unreachable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the mobile data switch is on, whatever network is active.
     */
    public static boolean isMobileNetworkEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // From O the data switch is read directly; older versions fall back to whether the
            // mobile network is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tm.isDataEnabled();
            }
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return info != null && info.isAvailable();
        } catch (Throwable e) {
            JLog.warn(TAG, "isMobileNetworkEnabled e:" + e);
            // Any throw, for example from a missing permission, counts as data off.
            return false;
        }
    }

    /**
     * "CM", "CU" or "CT" from the SIM's MCC-MNC, null when unknown.
     */
    public static String getNetOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm.getSimOperator();
        if (op == null) {
            return null;
        }
        // Exact string match: "46001" (set in ExampleApp) gives "CU" and "46011" gives "CT"; any
        // unlisted value, including "", falls to default.
        switch (op) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return "CM";
            case "46001":
            case "46006":
            case "46009":
                return "CU";
            case "46003":
            case "46005":
            case "46011":
                return "CT";
            default:
                return null;
        }
    }

    /**
     * The mobile data network's generation: 2, 3 or 4 (newer counts as 4), 0 when unknown.
     */
    public static int getNetworkType(Context context) {
        int type;
        try {
            // getDataNetworkType may throw, for example without phone-state permission; that case
            // counts as unknown (0).
            type = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType();
        } catch (Throwable e) {
            JLog.warn(TAG, "getNetworkType e:" + e);
            return 0;
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return 0;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            // LTE and every type not listed above, including any added later, count as 4.
            default:
                return 4;
        }
    }

    /**
     * Inverted: true means the permission is missing.
     */
    public static boolean hasNoReadPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * MD5 of the app's first signing certificate, "" when it cannot be read.
     */
    public static String getAppSign(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            StringBuilder sb = new StringBuilder();
            // Only signatures[0] is hashed; a null or empty array throws and the method returns
            // "". The hex format matches AppKeyUtil.digest.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray())) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            JLog.warn(TAG, "getAppSign e:" + e);
            return "";
        }
    }

    public static int getDrawableId(Context context, String name) {
        // getIdentifier returns 0 when no resource has this name; the lookup uses the host app's
        // package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static Drawable getAppIcon(Context context) {
        try {
            return context.getApplicationInfo().loadIcon(context.getPackageManager());
        } catch (Throwable e) {
            // The icon is optional, so a failure gives null instead of an exception.
            return null;
        }
    }

    public static void configWebSettings(WebSettings settings) {
        // JavaScript and DOM storage are turned on for page scripts; file access stays off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
    }

    /**
     * Removes the interfaces that older WebViews expose to page scripts.
     */
    public static void configWebView(WebView webView) {
        // Removes each name on every call; it applies to the WebView passed in and no other.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }
}
