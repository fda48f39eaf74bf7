/*
 * Fetches the per-app verification config by posting platform, app key, uid and app signature as
 * JSON to the config URL through HttpClient. A successful response is parsed into VerifyConfigs
 * and kept on the single shared instance, and getConfig returns it afterwards. The result pair is
 * (null, config) on success and ((code, message), null) on failure. Any exception, including a
 * parse failure, becomes CODE_CONFIG_EXCEPTION.
 */
package cn.jiguang.verifysdk.core;

import android.content.Context;
import android.util.Pair;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.utils.CommonUtils;
import cn.jiguang.verifysdk.utils.HttpClient;
import cn.jiguang.verifysdk.utils.JLog;

import org.json.JSONObject;

public class ConfigFetcher {

    private static final Object lock = new Object();
    private static volatile ConfigFetcher instance;
    private VerifyConfigs config;

    private ConfigFetcher() {
    }

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static ConfigFetcher getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConfigFetcher();
                }
            }
        }
        return instance;
    }

    /**
     * Null until a fetch succeeds; a failed fetch leaves any earlier config in place.
     */
    public VerifyConfigs getConfig(){
        return config;
    }

    public Pair<Pair<Integer, String>, VerifyConfigs> fetchConfig(Context context) {

        int code;
        String msgOrConfig;

        String url = ApiUrls.getConfigUrl();
        HttpClient httpClient = new HttpClient(url);
        try {
            String appKey = JCoreInterface.getAppKey();

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("platform", "a");
            jsonObj.put("appKey", appKey);
            jsonObj.put("uid", JCoreInterface.getUid());
            jsonObj.put("appSign", CommonUtils.getAppSign(context));

            JLog.debug("VerifyConfig", "fetch configs from " + url);
            // result.first is the code, with 0 meaning success, and result.second is either the
            // config JSON or an error message.
            Pair<Integer, String> result = httpClient.post(jsonObj.toString(), appKey, true);
            code = result.first;
            msgOrConfig = result.second;

            if (code == 0) {
                // If parsing throws, config stays as it was and the catch turns the code into
                // CODE_CONFIG_EXCEPTION.
                this.config = VerifyConfigs.parseConfigs(msgOrConfig);
            }
        } catch (Throwable throwable) {
            code = VerifySDK.CODE_CONFIG_EXCEPTION;
            msgOrConfig = throwable.toString();
        }

        if (code == 0) {
            JLog.debug("VerifyConfig", "fetch succeed");
            return new Pair<>(null, this.config);
        } else {
            JLog.error("VerifyConfig", "fetch failed, msg=" + msgOrConfig);
            // These four transport codes, for example 3001, are folded into CODE_NET_EXCEPTION;
            // every other non-zero code passes through unchanged.
            if (code == 2998 || code == 3001 || code == 3003 || code == 3004) {
                code = VerifySDK.CODE_NET_EXCEPTION;
            }
            return new Pair<>(new Pair<>(code, msgOrConfig), null);
        }

    }

}
