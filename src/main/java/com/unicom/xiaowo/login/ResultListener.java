/*
 * Listener that the login UniAuthHelper hands to ResultDispatcher for each request.
 */
package com.unicom.xiaowo.login;

/**
 * 结果回调，json含resultCode、resultMsg、resultData
 */
public interface ResultListener {
    void onResult(String json);
}
