/*
 * A HandlerThread whose looper loop is wrapped so that any Throwable escaping it is logged as
 * fatal instead of propagating out of run.
 */
package cn.jiguang.verifysdk.api;

import android.os.HandlerThread;

import cn.jiguang.verifysdk.utils.JLog;

class SafeHandlerThread extends HandlerThread {

    SafeHandlerThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            super.run();
        } catch (Throwable throwable) {
            JLog.fatal("JVerificationInterface", "handler thread run e:" + throwable);
        }
    }

}
