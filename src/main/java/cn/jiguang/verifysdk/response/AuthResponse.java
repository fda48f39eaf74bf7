/*
 * Parses a JSON reply whose "result" code decides how its encrypted "data" field is read. Code 0
 * yields an access code and an operator type, code 30002 yields a list of URLs, and any other code
 * keeps only result and msg. Any exception during parsing or decryption sets result to -1, the
 * same value it holds before parsing. parseResponse fills the fields that the getters then return.
 */
package cn.jiguang.verifysdk.response;

import cn.jiguang.verifysdk.net.ResponseCrypto;
import cn.jiguang.verifysdk.utils.JLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthResponse {

    int result = -1;
    String msg;
    String data;
    String accessCode;
    String operatorType;

    public void parseResponse(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optInt yields 0 when "result" is missing, and 0 reads as success; msg and data
            // become empty strings if their keys are absent.
            result = jsonObject.optInt("result");
            msg = jsonObject.optString("msg");
            data = jsonObject.optString("data");

            // The payload in "data" is encrypted with the given key
            String realData = ResponseCrypto.decrypt(data, key);
            // Decryption runs before this check, so its failure skips both branches; the catch
            // then sets result back to -1, so the reply does not count as success.
            if (result == 0) {
                jsonObject = new JSONObject(realData);
                accessCode = jsonObject.optString("accessCode");
                operatorType = jsonObject.optString("operatorType");
            } else if (result == 30002) {
                jsonObject = new JSONObject(realData);
                JSONArray jsonArray = jsonObject.optJSONArray("urls");
                // If "urls" is missing, optJSONArray returns null and length() throws, so the
                // catch sets result to -1. URLs added before a failure stay in the list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    urls.add(jsonArray.optString(i));
                }
            }
        } catch (Throwable e) {
            result = -1;
            JLog.error("JVerificationInterface", "parseResponse:" + e.getMessage());
        }
    }

    /**
     * Although declared after parseResponse, it is set up when the object is built, so it exists
     * before parsing; each later parse appends to it rather than replacing it.
     */
    ArrayList<String> urls = new ArrayList<>();

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getOperatorType() {
        return operatorType;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller show in later reads.
     */
    public ArrayList<String> getUrls() {
        return urls;
    }
}
