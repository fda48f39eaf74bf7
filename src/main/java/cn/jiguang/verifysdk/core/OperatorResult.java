/*
 * Records one operator's answer to a token or login request, filled by the parse method that
 * matches that response format. Each parse method sets authOperator, the result code, message and
 * token. It returns true only when the response counts as a usable token. toJson and toLogString
 * render the record for the report and log that TokenResponse builds. isRetryable tells
 * TokenResponse.needsRetry whether the failure code allows another attempt.
 */
package cn.jiguang.verifysdk.core;

import android.text.TextUtils;

import cn.jiguang.verifysdk.api.VerifySDK;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorResult {

    public String authOperator;
    /**
     * -1 marks a record never parsed; the CM and CU parsers also fall back to -1 when the code
     * field is absent.
     */
    public int resultCode = -1;
    public String token;
    public String resultMsg;
    public String operator;
    public String traceId;
    public String authType;
    public String mobile;

    public OperatorResult(String authOperator) {
        this.authOperator = authOperator;
    }

    /**
     * The token and mobile fields are left out of this JSON. A JSONException leaves the object
     * partly filled instead of failing.
     */
    public JSONObject toJson() {

        JSONObject jObject = new JSONObject();

        try {
            jObject.put("authOperator", authOperator);
            jObject.put("resultCode", resultCode);
            jObject.put("resultMsg", resultMsg);
            jObject.put("operator", operator);

            // authType is added only for CM records, and traceId only when such a record's code is
            // not 103000.
            if ("CM".equals(authOperator)) {
                jObject.put("authType", authType);
                if (resultCode != 103000) {
                    jObject.put("traceId", traceId);
                }
            }

        } catch (JSONException ignored) {
        }

        return jObject;

    }

    public String toLogString() {
        return "[" + authOperator + ",（" + resultCode + ")" + resultMsg + "]";
    }

    public boolean parseCmccToken(JSONObject jsonObject) {

        boolean ok = false;

        authOperator = "CM";
        resultCode = jsonObject.optInt("resultCode", -1);
        token = jsonObject.optString("token");

        // Code 105012 sets operator to CT and 105013 sets it to CU, but both still return false;
        // any other code leaves operator unchanged.
        switch (resultCode) {
            case 103000:
                // Success needs code 103000 and a non-empty token, so that code with an empty
                // token returns false.
                ok = !TextUtils.isEmpty(token);
                operator = "CM";
                break;
            case 105012:
                operator = "CT";
                break;
            case 105013:
                operator = "CU";
                break;
        }

        resultMsg = jsonObject.optString("resultDesc");
        traceId = jsonObject.optString("traceId");
        authType = jsonObject.optString("authType");

        return ok;

    }

    /**
     * Parses a flat CU response whose token is in accessCode. Success also requires operatorType
     * to be exactly CU, so a zero code with another operator type returns false.
     */
    public boolean parseCuResult(JSONObject jsonObject) {

        authOperator = "CU";
        resultCode = jsonObject.optInt("resultCode", -1);
        operator = jsonObject.optString("operatorType");
        resultMsg = jsonObject.optString("resultMsg");
        token = jsonObject.optString("accessCode");

        return resultCode == 0 && "CU".equals(operator) && !TextUtils.isEmpty(token);

    }

    /**
     * Fills a CT result from values the caller has already extracted, using the same rule: code 0,
     * operator CT and a non-empty token.
     */
    public boolean setCtccResult(int code, String accessCode, String msg, String operatorType) {
        authOperator = "CT";
        this.resultCode = code;
        this.resultMsg = msg;
        this.operator = operatorType;
        this.token = accessCode;
        return this.resultCode == 0 && "CT".equals(operator) && !TextUtils.isEmpty(token);
    }

    /**
     * 解析一键登录结果（移动）
     */
    public boolean parseCmccSignOnce(JSONObject json) {

        boolean ok = false;

        authOperator = "CM";
        resultCode = json.optInt("resultCode", -1);
        token = json.optString("token");

        // Code 200020 sets operator to CM but returns false; traceId is not read by this parser.
        switch (resultCode) {
            case 103000:
                operator = "CM";
                ok = !TextUtils.isEmpty(token);
                break;
            case 200020:
                operator = "CM";
                break;
        }
        resultMsg = json.optString("resultDesc");
        authType = json.optString("authType");

        return ok;

    }

    /**
     * 解析一键登录结果（联通）
     */
    public boolean parseCuResultData(JSONObject json) {

        authOperator = "CU";
        resultCode = json.optInt("resultCode", -1);
        resultMsg = json.optString("resultMsg");

        // Token, mobile and operator come from the nested resultData object. When it is missing
        // they keep their previous values, which are null for a fresh record, and the check fails.
        JSONObject rdJson = json.optJSONObject("resultData");
        if (rdJson != null) {
            token = rdJson.optString("accessCode");
            mobile = rdJson.optString("mobile");
            operator = rdJson.optString("operatorType");
        }

        return resultCode == 0 && "CU".equals(operator) && !TextUtils.isEmpty(token);

    }

    /**
     * Reads a CU access token from resultData.access_token; unlike the other CU parsers it neither
     * sets nor checks operator.
     */
    public boolean parseCuAccessToken(JSONObject jsonObject) {

        authOperator = "CU";
        resultCode = jsonObject.optInt("resultCode", -1);
        resultMsg = jsonObject.optString("resultMsg");

        JSONObject rdJson = jsonObject.optJSONObject("resultData");
        if (rdJson != null) {
            token = rdJson.optString("access_token");
        }

        return resultCode == 0 && !TextUtils.isEmpty(token);

    }

    public boolean parseCtResultData(JSONObject jsonObject) {

        authOperator = "CT";
        // CT responses use result and msg. optInt without a fallback yields 0 when result is
        // absent, and 0 is the success code here.
        resultCode = jsonObject.optInt("result");
        resultMsg = jsonObject.optString("msg");

        JSONObject rdJson = jsonObject.optJSONObject("data");
        if (rdJson != null) {
            token = rdJson.optString("accessCode");
            mobile = rdJson.optString("number");
            operator = rdJson.optString("operatorType");
        }

        return resultCode == 0 && "CT".equals(operator) && !TextUtils.isEmpty(token);

    }

    /**
     * Reads a CT access token from responseData.accessToken. Success is code 0 with a non-empty
     * token, and operator is not checked.
     */
    public boolean parseCtAccessToken(JSONObject jsonObject) {

        authOperator = "CT";
        resultCode = jsonObject.optInt("result");
        resultMsg = jsonObject.optString("msg");

        JSONObject rdJson = jsonObject.optJSONObject("responseData");
        if (rdJson != null) {
            token = rdJson.optString("accessToken");
        }

        return resultCode == 0 && !TextUtils.isEmpty(token);

    }

    /**
     * Which codes are retryable depends on authOperator, and every operator also treats
     * CODE_CONFIG_INVALID as retryable. For example, a CU record with code -20005 returns true,
     * while an unset or unknown authOperator returns false.
     */
    public boolean isRetryable() {

        if (TextUtils.isEmpty(authOperator)) {
            return false;
        }

        switch (authOperator) {
            case "CM":
                return resultCode == 103119 || resultCode == 103101 || resultCode == VerifySDK.CODE_CONFIG_INVALID;
            case "CU":
                return resultCode == -20005 || resultCode == VerifySDK.CODE_CONFIG_INVALID;
            case "CT":
                return resultCode == 1 || resultCode == VerifySDK.CODE_CONFIG_INVALID;
            default:
                return false;
        }

    }

}
