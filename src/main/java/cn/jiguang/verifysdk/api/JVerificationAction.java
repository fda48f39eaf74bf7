/*
 * Registers the verification SDK with the core framework as an action whose hooks do nothing: it
 * claims no command, dispatches nothing, offers no binder and ignores run, event, message and
 * timeout callbacks, so its only real output is the SDK version string.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.api.JAction;
import cn.jiguang.verifysdk.utils.SdkInfo;

import java.nio.ByteBuffer;

public class JVerificationAction implements JAction {
    @Override
    public boolean isSupportedCMD(int cmd) {
        // No command is claimed, whatever its value.
        return false;
    }

    @Override
    public long dispatchMessage(Context context, long rid, int cmd, Object obj, ByteBuffer buffer) {
        return 0;
    }

    @Override
    public IBinder getBinderByType(String type) {
        return null;
    }

    @Override
    public void onActionRun(Context context, long rid, Bundle data, Object ext) {

    }

    @Override
    public void onEvent(Context context, long rid, int event) {

    }

    @Override
    public String getSdkVersion() {
        // The one hook that returns real data: the version constant held in SdkInfo.
        return SdkInfo.sdkVersion;
    }

    @Override
    public void handleMessage(Context context, long rid, Object result) {

    }

    @Override
    public void dispatchTimeOutMessage(Context context, long rid, long l1, int cmd) {

    }
}
