/*
 * Holds the numVerify section of the app config: a credential pair per operator and a type that
 * VerifyConfigs reads as enabled only when it equals 1.
 */
package cn.jiguang.verifysdk.core;

import org.json.JSONObject;

public class NumVerifyConfig {

    final VerifyConfigs owner;
    public String cmccAppId;
    public String cmccAppKey;
    public String cuccId;
    public String cuccSecret;
    public String ctccAppKey;
    public String ctccSecret;
    public int type;

    public NumVerifyConfig(VerifyConfigs owner) {
        this.owner = owner;
    }

    /**
     * Serializes all seven fields to a JSON string, and returns an empty string if building it
     * throws.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmccAppId", cmccAppId);
            jsonObject.put("cmccAppKey", cmccAppKey);
            jsonObject.put("cuccId", cuccId);
            jsonObject.put("cuccSecret", cuccSecret);
            jsonObject.put("ctccAppKey", ctccAppKey);
            jsonObject.put("ctccSecret", ctccSecret);
            jsonObject.put("type", type);
            return jsonObject.toString();
        } catch (Throwable e) {
            return "";
        }
    }

}
