/*
 * Stand-in for the maker's core library (cn.jiguang.api), which cannot be had: what an SDK
 * registers with the core through JCoreInterface.initAction. This stand-in calls only
 * getSdkVersion, for its reports.
 */
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.ByteBuffer;

public interface JAction {

    boolean isSupportedCMD(int cmd);

    long dispatchMessage(Context context, long rid, int cmd, Object obj, ByteBuffer buffer);

    IBinder getBinderByType(String type);

    void onActionRun(Context context, long rid, Bundle data, Object ext);

    void onEvent(Context context, long rid, int event);

    String getSdkVersion();

    void handleMessage(Context context, long rid, Object result);

    void dispatchTimeOutMessage(Context context, long rid, long l1, int cmd);
}
