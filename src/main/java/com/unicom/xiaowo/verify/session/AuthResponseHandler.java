/*
 * Maps the precheck callback to the listener's result. Code 1 carries the server JSON. When its
 * code is "0", the data field is AES-CBC decrypted with the key in Config, URL-decoded as UTF-8
 * and parsed for accessCode and operatorType, and other codes or an empty accessCode become
 * failures. Any other callback code becomes a failure carrying the message, or a network-failure
 * text when the message is empty.
 */
package com.unicom.xiaowo.verify.session;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.xiaowo.verify.ResultListener;
import com.unicom.xiaowo.verify.crypto.CryptoHelper;
import com.unicom.xiaowo.verify.netutil.Config;
import com.unicom.xiaowo.verify.netutil.Logger;
import com.unicom.xiaowo.verify.precheck.PrecheckCallback;

import java.net.URLDecoder;

import org.json.JSONObject;

final class AuthResponseHandler implements PrecheckCallback {
    private Context context;
    private ResultListener listener;

    AuthResponseHandler(AuthClient authClient, Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public final void onResult(int code, String message) {
        if (code == 1) {
            try {
                JSONObject responseObj = new JSONObject(message);
                String respCode = responseObj.optString("code");
                String msg = responseObj.optString("msg");
                // Only respCode "0" can succeed; the server's msg is passed on for success and for
                // failure.
                if ("0".equals(respCode)) {
                    String data = responseObj.optString("data");
                    // Decryption needs Config to still hold the AES key set by the matching
                    // precheck.
                    String decryptedData = URLDecoder.decode(CryptoHelper.decryptAesCbc(data, Config.getAesKey()), "UTF-8");
                    Logger.info("data length:" + decryptedData.length());
                    JSONObject dataObj = new JSONObject(decryptedData);
                    String accessCode = dataObj.optString("accessCode");
                    String operatorType = dataObj.optString("operatorType");
                    if (!TextUtils.isEmpty(accessCode)) {
                        ResultSender.getInstance().sendSuccess(msg, accessCode, operatorType, listener);
                        return;
                    } else {
                        ResultSender.getInstance().sendFailure("accessCode获取失败", listener);
                        return;
                    }
                } else {
                    ResultSender.getInstance().sendFailure(msg, listener);
                    return;
                }
            } catch (Exception e) {
                ResultSender.getInstance().sendFailure("数据解析异常", listener);
                return;
            }
        }
        // For example, precheck's exception path sends code 2 with an empty message, which ends
        // here as the network-failure text.
        if (TextUtils.isEmpty(message)) {
            ResultSender.getInstance().sendFailure("网络请求失败", listener);
        } else {
            ResultSender.getInstance().sendFailure(message, listener);
        }
    }
}
