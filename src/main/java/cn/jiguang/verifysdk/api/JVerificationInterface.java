/*
 * Static entry point for phone-number verification. The class initializer registers an executor
 * named "VERIFY" and the action class with the core before any method can run. Setup, debug flags,
 * logos and the enable check go straight to the VerifySDK singleton. verifyNumber, getToken and
 * loginAuth instead wrap their work in tasks queued on that executor, so results reach the caller
 * through the VerifyListener. Failures while submitting are only logged, so these methods never
 * throw to the caller.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;
import cn.jiguang.verifysdk.core.ApiUrls;
import cn.jiguang.verifysdk.utils.JLog;

public class JVerificationInterface {

    private static final String TAG = "JVerificationInterface";

    static {
        // Runs once, when the class loads, so the executor exists before any task is queued under
        // the same "VERIFY" name.
        JCoreInterface.putSingleExecutor("VERIFY");
        JCoreInterface.initAction(SdkType.JVERIFICATION.name(), JVerificationAction.class);
    }

    public static void init(Context context) {
        VerifySDK.getInstance().init(context);
    }

    public static void setDebugMode(boolean enable) {
        // Debug mode is switched on the core first, then on the verification SDK.
        JCoreInterface.setDebugMode(enable);
        VerifySDK.setDebugMode(enable);
    }

    public static boolean checkVerifyEnable(Context context) {
        return VerifySDK.getInstance().checkVerifyEnable(context);
    }

    public static void verifyNumber(Context context, String number, String token, VerifyListener listener) {
        try {
            // The task takes token before number, the reverse of this method's parameter order.
            JCoreInterface.execute("VERIFY", new VerifyNumberTask(context, token, number, listener));
        } catch (Throwable t) {
            JLog.error(TAG, "verifyNumber e:" + t);
        }
    }

    public static void getToken(Context context, VerifyListener listener) {
        try {
            JCoreInterface.execute("VERIFY", new GetTokenTask(context, listener));
        } catch (Throwable t) {
            JLog.error(TAG, "getToken e:" + t);
        }
        
    }


    public static void setLoginAuthLogo(String logo) {
       VerifySDK.getInstance().setLoginAuthLogo(logo);
    }


    /**
     * Three-name variant, passed to the singleton in the same order.
     */
    public static void setLoginAuthLogo(String logoNameCM, String logoNameCU, String logoNameCT) {
        VerifySDK.getInstance().setLoginAuthLogo(logoNameCM, logoNameCU, logoNameCT);
    }

    public static void loginAuth(Context context, VerifyListener listener) {
        try {
            JCoreInterface.execute("VERIFY", new LoginAuthTask(context, listener));
        } catch (Throwable t) {
            JLog.error(TAG, "loginAuth e:" + t);
        }
    }


    /**
     * Overrides the debug host that ApiUrls uses for its requests.
     */
    private static void setHosts(String host) {
        ApiUrls.setDebugHost(host);
    }

    /**
     * Forwards the flag unchanged to the singleton's setCMDebug.
     */
    private static void setCMDebug(boolean cm) {
        VerifySDK.getInstance().setCMDebug(cm);
    }
}
