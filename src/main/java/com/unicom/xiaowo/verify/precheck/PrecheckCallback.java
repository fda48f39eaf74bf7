/*
 * Single-method callback taking an integer result code and a text message.
 */
package com.unicom.xiaowo.verify.precheck;

/**
 * 预取号回调：code 1 时message为服务端应答，2 为失败
 */
public interface PrecheckCallback {
    void onResult(int code, String message);
}
