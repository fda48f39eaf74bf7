package cn.jiguang.verifysdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.verifysdk.core.VerifySession;

/**
 * Runs on the main looper.
 * arg1 carries the result code, and msg.obj must be a VerifySession for every what.
 */
class MainHandler extends Handler {

    final VerifySDK sdk;

    MainHandler(VerifySDK sdk, Looper looper) {
        super(looper);
        this.sdk = sdk;
    }

    @Override
    public void handleMessage(Message msg) {
        VerifySession req = (VerifySession) msg.obj;
        switch (msg.what) {
            case VerifySDK.WHAT_CU_GET_TOKEN:
                sdk.cuGetToken(req);
                break;
            case VerifySDK.GOT_RESULT:
                req.notifyListener(msg.arg1); // 收到Token获取结果
                req.reportVerify();
                break;
            case VerifySDK.GOT_LOGIN_RESULT:
                req.notifyListener(msg.arg1); // 收到登录结果
                req.reportLoginToken();
                break;
            default:
                break;
        }
    }

}
