/*
 * Builds the JSON string handed to the verification listener: resultCode 0 for success or 1 for
 * failure, plus resultMsg, accessCode and operatorType. Before each result it clears the app id,
 * session key, token and secret in Config. getInstance lazily creates one shared sender.
 */
package com.unicom.xiaowo.verify.session;

import com.unicom.xiaowo.verify.ResultListener;
import com.unicom.xiaowo.verify.netutil.Config;

import org.json.JSONObject;

public class ResultSender {
    private static volatile ResultSender instance;

    private ResultSender() {
    }

    public static ResultSender getInstance() {
        if (instance == null) {
            synchronized (ResultSender.class) {
                if (instance == null) {
                    instance = new ResultSender();
                }
            }
        }
        return instance;
    }

    public final void sendSuccess(String message, String accessCode, String operatorType,
                                  ResultListener listener) {
        // Exceptions from building the JSON or thrown by the listener itself are swallowed.
        try {
            // Config is cleared before the listener runs, so a startVerify called from inside the
            // listener keeps its new values.
            clearConfig();
            JSONObject resultObj = new JSONObject();
            resultObj.put("resultCode", 0);
            resultObj.put("resultMsg", message);
            resultObj.put("accessCode", accessCode);
            resultObj.put("operatorType", operatorType);
            listener.onResult(resultObj.toString());
        } catch (Exception e) {
        }
    }

    public final void sendFailure(String message, ResultListener listener) {
        try {
            clearConfig();
            JSONObject resultObj = new JSONObject();
            resultObj.put("resultCode", 1);
            resultObj.put("resultMsg", message);
            // Failures still carry accessCode and operatorType as empty strings, so both result
            // shapes have the same four keys.
            resultObj.put("accessCode", "");
            resultObj.put("operatorType", "");
            listener.onResult(resultObj.toString());
        } catch (Exception e) {
        }
    }

    /**
     * The AES key is not cleared here; it stays until the next precheck replaces it.
     */
    private static void clearConfig() {
        Config.setAppId("");
        Config.setSessionKey("");
        Config.resetToken("");
        Config.resetSecret("");
    }
}
