/*
 * Parses the app config JSON into its numVerify and signOnce sections. For each action key,
 * verify_info or logintoken_info, it answers two questions: whether the section is switched on by
 * its type, and whether no operator has a complete credential pair. Both sections exist from
 * construction and are filled only when the JSON contains them.
 */
package cn.jiguang.verifysdk.core;

import android.text.TextUtils;

import cn.jiguang.verifysdk.utils.JLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyConfigs {

    public NumVerifyConfig numVerify = new NumVerifyConfig(this);
    public SignOnceConfig signOnce = new SignOnceConfig(this);

    /**
     * Returns true only when the matching section's type is 1; any other action key gives false.
     */
    public boolean isEnabled(String action) {
        boolean result = false;
        if (numVerify != null && "verify_info".equals(action)) {
            result = numVerify.type == 1;
        } else if ("logintoken_info".equals(action)) {
            result = signOnce.type == 1;
        }
        return result;
    }

    /**
     * Returns true when none of the three operators has both of its credential fields non-empty.
     * For example, cuccId set with cuccSecret empty still counts as all invalid. An unknown action
     * key also returns true.
     */
    public boolean isAllInvalid(String action) {
        boolean result = true;
        if ("verify_info".equals(action)) {
            if (numVerify == null) {
                return result;
            }
            // Each operator needs both values, and the three checks are joined with and, so one
            // complete pair makes the result false.
            result = (TextUtils.isEmpty(numVerify.cmccAppId) || TextUtils.isEmpty(numVerify.cmccAppKey))
                    && (TextUtils.isEmpty(numVerify.cuccId) || TextUtils.isEmpty(numVerify.cuccSecret))
                    && (TextUtils.isEmpty(numVerify.ctccAppKey) || TextUtils.isEmpty(numVerify.ctccSecret));

            JLog.debug("Configs", "verify config allInValid :" + result);
        } else if ("logintoken_info".equals(action)) {
            if (signOnce == null) {
                return result;
            }
            result = (TextUtils.isEmpty(signOnce.cmccAppid) || TextUtils.isEmpty(signOnce.cmccAppkey))
                    && (TextUtils.isEmpty(signOnce.cuccClientId) || TextUtils.isEmpty(signOnce.cuccClientSecret))
                    && (TextUtils.isEmpty(signOnce.ctccClientId) || TextUtils.isEmpty(signOnce.ctccClientSecret));
            JLog.debug("Configs", "login config allInValid :" + result);
        }
        return result;
    }

    /**
     * Throws JSONException only when the text is not a JSON object. A missing section keeps its
     * empty defaults. Missing fields become empty strings through optString and 0 through optInt,
     * so a section with no type reads as disabled.
     */
    public static VerifyConfigs parseConfigs(String json) throws JSONException {

        JSONObject jsonObj = new JSONObject(json);
        VerifyConfigs configs = new VerifyConfigs();

        JSONObject verifyJson = jsonObj.optJSONObject("numVerify");
        if (verifyJson != null) {
            if (configs.numVerify != null) {
                configs.numVerify.cmccAppId = verifyJson.optString("cmccAppId");
                configs.numVerify.cmccAppKey = verifyJson.optString("cmccAppKey");
                configs.numVerify.cuccId = verifyJson.optString("cuccId");
                configs.numVerify.cuccSecret = verifyJson.optString("cuccSecret");
                configs.numVerify.ctccAppKey = verifyJson.optString("ctccAppKey");
                configs.numVerify.ctccSecret = verifyJson.optString("ctccSecret");
                configs.numVerify.type = verifyJson.optInt("type");
            }
        }

        JSONObject loginJson = jsonObj.optJSONObject("signOnce");
        if (loginJson != null) {
            if (configs.signOnce != null) {
                configs.signOnce.cmccAppid = loginJson.optString("cmccAppid");
                configs.signOnce.cmccAppkey = loginJson.optString("cmccAppkey");
                configs.signOnce.cuccClientId = loginJson.optString("cuccClientId");
                configs.signOnce.cuccClientSecret = loginJson.optString("cuccClientSecret");
                configs.signOnce.ctccClientId = loginJson.optString("ctccClientId");
                configs.signOnce.ctccClientSecret = loginJson.optString("ctccClientSecret");
                configs.signOnce.type = loginJson.optInt("type");
            }
        }

        return configs;

    }

}
