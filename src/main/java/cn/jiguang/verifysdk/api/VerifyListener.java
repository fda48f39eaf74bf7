package cn.jiguang.verifysdk.api;

/**
 * Receives the result of getToken, verifyNumber and loginAuth.
 */
public interface VerifyListener {

    void onResult(int code, String content, String operator);
}
