/*
 * Receives the number-fetch outcome for verify UniAuthHelper.getAccessCode.
 */
package com.unicom.xiaowo.verify;

/**
 * 取号结果回调，json含resultCode、resultMsg、accessCode、operatorType
 */
public interface ResultListener {
    void onResult(String json);
}
