/*
 * Holds the signOnce section of the app config, which VerifyConfigs uses for the logintoken_info
 * action: per-operator client credentials and a type that counts as enabled only when it is 1.
 */
package cn.jiguang.verifysdk.core;

import org.json.JSONObject;

public class SignOnceConfig {

    final VerifyConfigs owner;
    public String cmccAppid;
    public String cmccAppkey;
    public String ctccClientId;
    public String ctccClientSecret;
    public String cuccClientId;
    public String cuccClientSecret;
    public int type;

    public SignOnceConfig(VerifyConfigs owner) {
        this.owner = owner;
    }

    /**
     * Serializes all seven fields to a JSON string. Key names differ in case from NumVerifyConfig
     * (for example cmccAppid), and any failure yields an empty string.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmccAppid", cmccAppid);
            jsonObject.put("cmccAppkey", cmccAppkey);
            jsonObject.put("ctccClientId", ctccClientId);
            jsonObject.put("ctccClientSecret", ctccClientSecret);
            jsonObject.put("cuccClientId", cuccClientId);
            jsonObject.put("cuccClientSecret", cuccClientSecret);
            jsonObject.put("type", type);
            return jsonObject.toString();
        } catch (Throwable e) {
            return "";
        }
    }

}
