/*
 * Process-wide singleton that turns login results into a JSON string and passes it to one
 * registered ResultListener. Each result has the form {resultCode, resultMsg, resultData}, where
 * resultCode is 0 on success and 1 on failure. setListener must be called before results arrive:
 * with no listener the call throws, the exception is caught, and the result is lost silently.
 */
package com.unicom.xiaowo.login.callback;

import com.unicom.xiaowo.login.ResultListener;

import org.json.JSONObject;

/**
 * 结果分发器
 */
public class ResultDispatcher {

    /**
     * 结果监听对象
     */
    private ResultListener listener;

    private ResultDispatcher(){}

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ResultDispatcher instance = null;

    /**
     * 获取ResultDispatcher的单例对象
     *
     * @return ResultDispatcher
     */
    public static ResultDispatcher getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (ResultDispatcher.class) {
                if (instance == null) {
                    instance = new ResultDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * 设置数据回调
     *
     * @param listener ResultListener
     */
    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 成功回调
     *
     * @param msg  String
     * @param data String
     */
    public final void onSuccess(String msg,String data) {
        // If data is null or not a JSON object, new JSONObject throws, and the same message is
        // reported through onFailure instead.
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("resultCode", 0);
            jsonResult.put("resultMsg", msg);
            jsonResult.put("resultData", new JSONObject(data));
            listener.onResult(jsonResult.toString());
        } catch (Exception e) {
            // data不是json时按失败回调
            onFailure(msg);
        }
    }

    /**
     * 失败回调
     *
     * @param msg String
     */
    public final void onFailure(String msg) {
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("resultCode", 1);
            jsonResult.put("resultMsg", msg);
            // On failure, resultData is an empty string rather than an object.
            jsonResult.put("resultData", "");
            listener.onResult(jsonResult.toString());
        } catch (Exception e) {
            // Errors here, including a missing listener, are dropped without any callback.
            return;
        }
    }
}
