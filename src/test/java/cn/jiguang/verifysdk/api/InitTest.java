/*
 * Robolectric tests of SDK start-up: init's need for a context and an app key, clearing of cached
 * preferences when the app key changes, debug logging on the JVerificationInterface tag, and
 * checkVerifyEnable's answer for different SIM codes and network types. Each test begins with
 * newProcess from SdkTestBase.
 */
package cn.jiguang.verifysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * init, debug mode and the network check.
 */
public class InitTest extends SdkTestBase {

    @Test
    public void initNeedsContextAndAppKey() throws Exception {
        newProcess();
        installApp(null);
        // Without an app key installed, init fails both for a null context and for the real
        // application.
        assertFalse(VerifySDK.getInstance().init(null));
        assertFalse(VerifySDK.getInstance().init(app));

        installApp(APP_KEY);
        assertTrue(VerifySDK.getInstance().init(app));
    }

    @Test
    public void changedAppKeyClearsCache() throws Exception {
        newProcess();
        installApp(APP_KEY);
        SharedPreferences sp = app.getSharedPreferences("VERIFY_SP", Context.MODE_PRIVATE);
        // A stored last_app_key that differs from APP_KEY makes init replace it and remove other
        // entries such as cached.
        sp.edit().putString("last_app_key", "oldkey").putString("cached", "x").commit();

        JVerificationInterface.init(app);

        assertEquals(APP_KEY, sp.getString("last_app_key", null));
        assertNull(sp.getString("cached", null));
    }

    @Test
    public void debugModeShowsDebugLines() throws Exception {
        newProcess();
        insertSim("46000", TelephonyManager.NETWORK_TYPE_LTE, true);

        JVerificationInterface.setDebugMode(true);
        JVerificationInterface.checkVerifyEnable(app);
        assertFalse(debugLines().isEmpty());

        // Clearing the log makes the second check see only lines written with debug mode off.
        ShadowLog.clear();
        JVerificationInterface.setDebugMode(false);
        JVerificationInterface.checkVerifyEnable(app);
        assertTrue(debugLines().isEmpty());
    }

    /**
     * Keeps only DEBUG-level entries, so info or warning lines on the same tag do not count.
     */
    private static List<ShadowLog.LogItem> debugLines() {
        List<ShadowLog.LogItem> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JVerificationInterface")) {
            if (item.type == Log.DEBUG) {
                lines.add(item);
            }
        }
        return lines;
    }

    @Test
    public void verifyEnableFollowsOperatorAndNetwork() throws Exception {
        newProcess();
        // The same EDGE network passes for 46000 but fails for 46001, and the 46003 LTE case flips
        // to false when insertSim's last flag is false.
        insertSim("46000", TelephonyManager.NETWORK_TYPE_EDGE, true);
        assertTrue(JVerificationInterface.checkVerifyEnable(app));

        insertSim("46001", TelephonyManager.NETWORK_TYPE_EDGE, true);
        assertFalse(JVerificationInterface.checkVerifyEnable(app));

        insertSim("46003", TelephonyManager.NETWORK_TYPE_LTE, true);
        assertTrue(JVerificationInterface.checkVerifyEnable(app));

        insertSim("46003", TelephonyManager.NETWORK_TYPE_LTE, false);
        assertFalse(JVerificationInterface.checkVerifyEnable(app));
    }
}
