/*
 * Collects the outcome of one request: a start time in seconds, the final code and message, and
 * one OperatorResult for each operator tried. It feeds the report JSON, the log detail string and
 * the retry decision.
 */
package cn.jiguang.verifysdk.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse {

    /**
     * Stays 0 when the no-argument constructor is used; VerifySession only reports records whose
     * time is above 0.
     */
    public long time;
    public int code;
    public String message;
    public OperatorResult cmResult;
    public OperatorResult cuResult;
    public OperatorResult ctResult;
    
    public TokenResponse() {
    }

    public TokenResponse(long time) {
        this.time = time;
    }

    /**
     * Only the first non-null result is consulted, in the order CM, CT, CU. For example, with a
     * retryable CT result and a non-retryable CM result it returns false.
     */
    public boolean needsRetry() {
        if (cmResult != null) {
            return cmResult.isRetryable();
        }
        if (ctResult != null) {
            return ctResult.isRetryable();
        }
        if (cuResult != null) {
            return cuResult.isRetryable();
        }
        return false;
    }

    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("code", code);
            jsonObject.put("time", time);
            // message is omitted when it is null or empty.
            if (!TextUtils.isEmpty(message)) {
                jsonObject.put("message", message);
            }
            JSONArray jsonArray = new JSONArray();
            if (cmResult != null){
                jsonArray.put(cmResult.toJson());
            }
            if (cuResult != null) {
                jsonArray.put(cuResult.toJson());
            }
            if (ctResult != null) {
                jsonArray.put(ctResult.toJson());
            }
            // token_response lists results in CM, CU, CT order, and is an empty array when no
            // operator was tried.
            jsonObject.put("token_response", jsonArray);

        } catch (JSONException ignored) {
        }

        return jsonObject;

    }

    public String toLogString() {

        StringBuilder jsonString = new StringBuilder();

        if (cmResult != null) {
            jsonString.append(cmResult.toLogString());
        }
        if (cuResult != null) {
            jsonString.append(cuResult.toLogString());
        }
        if (ctResult != null) {
            jsonString.append(ctResult.toLogString());
        }

        // Concatenates the bracketed records with no separator, and gives an empty string when
        // there are none.
        return  jsonString.toString();
    }

}
