/*
 * Builds the device and app state every SDK test starts from under Robolectric, through helpers
 * meant to run in order. newProcess clears static singletons and takes the application, and
 * installApp writes the manifest meta-data, signature and permission onto that package. insertSim
 * or noNetwork set telephony and connectivity, then startServer starts StubServer and points each
 * SDK client at it. init comes last. After each test the server is stopped, and await pumps the
 * main looper until a Result listener has been called.
 */
package cn.jiguang.verifysdk.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.jiguang.verifysdk.core.ApiUrls;
import cn.jiguang.verifysdk.login.CtAuthHelper;
import com.cmic.sso.sdk.auth.AuthHelper;
import com.unicom.xiaowo.verify.crypto.RequestHelper;
import com.unicom.xiaowo.verify.precheck.PrecheckManager;
import stubserver.StubServer;

/**
 * A device with one SIM on the mobile network, the app's manifest and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * The app key installApp writes as JCORE_APPKEY in the usual start; tests using it expect
     * tokens to come back with 2000.
     */
    static final String APP_KEY = "a14567fbf26d1c83e05d7d33";
    /**
     * Second key; with it missingCredentialsTryEveryOperator expects CU to end in 2006 alongside
     * the CM and CT attempts.
     */
    static final String APP_KEY_NO_CU = "0f6df5d42b7a70f44f1d417a";
    /**
     * Each name must be loadable, because Class.forName in newProcess throws
     * ClassNotFoundException for any entry missing from the test classpath.
     */
    static final String[] SINGLETONS = {
            "cn.jiguang.verifysdk.api.VerifySDK",
            "cn.jiguang.verifysdk.core.ConfigFetcher",
            "cn.jiguang.verifysdk.core.VerifyPreferences",
            "cn.jiguang.verifysdk.login.CuAuthHelper",
            "cn.jiguang.verifysdk.login.CmAuthHelper",
            "cn.jiguang.verifysdk.login.CtAuthHelper",
            "com.unicom.xiaowo.verify.UniAuthHelper",
            "com.unicom.xiaowo.verify.session.AuthClient",
            "com.unicom.xiaowo.verify.sms.DualSimPlatform",
            "com.unicom.xiaowo.login.UniAuthHelper",
            "com.cmic.sso.sdk.auth.AuthHelper",
    };

    /**
     * Set by newProcess and read by every other helper, so newProcess has to run first.
     */
    Application app;
    /**
     * Null until startServer runs; stopServer checks it, so tests that never start a server still
     * end cleanly.
     */
    StubServer server;

    /**
     * The process starts afresh: singletons that outlive a Robolectric test are dropped.
     */
    void newProcess() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (Field f : cls.getDeclaredFields()) {
                // Only static fields whose type is exactly the class itself are cleared, so an
                // instance held in a field of a superclass or interface type survives.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // The static debug flag is put back to false so one test's setting does not carry into the
        // next.
        cn.jiguang.verifysdk.SdkConfig.debug = false;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The app's manifest meta-data and signing certificate, and the permissions it was granted.
     */
    void installApp(String appKey) {
        // Robolectric's mutable PackageInfo for this package; JCoreInterface.init later reads the
        // meta-data from it through the PackageManager.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle meta = new Bundle();
        // A null key leaves the Bundle empty, so JCoreInterface.init finds no JCORE_APPKEY and
        // returns false.
        if (appKey != null) {
            meta.putString("JCORE_APPKEY", appKey);
        }
        // The whole meta-data Bundle is replaced, dropping any keys set earlier.
        info.applicationInfo.metaData = meta;
        // One fixed certificate, so code reading the app's signatures gets the same bytes in every
        // test.
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105")};
        // Always granted here; a test that wants it absent denies it after this call, as
        // failedTokenWithoutPhoneStatePermission does.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * A SIM of the given MCC-MNC, data on over a mobile network of the given type.
     */
    void insertSim(String mccMnc, int networkType, boolean dataEnabled) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(mccMnc);
        shadowOf(tm).setDataNetworkType(networkType);
        shadowOf(tm).setDataEnabled(dataEnabled);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is mobile, of the same subtype as the SIM, connected and available; a
        // later setActiveNetworkInfo, as in noNetwork or the Wi-Fi test, replaces it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, networkType, true, NetworkInfo.State.CONNECTED));
    }

    void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, getToken after init gives 2003 in refusedBeforeAnyRequest.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Starts the stand-in server for this SIM and points every host of the SDK at it.
     */
    void startServer(String operator, String number) throws Exception {
        // Port 0 lets the system choose a free port, which server.url() then carries; the
        // properties path is resolved against the working directory the tests run in.
        server = StubServer.start(0, operator, number, new File("stubs/server/apps.properties"));
        ApiUrls.setDebugHost(server.url());
        PrecheckManager.setHost(server.url());
        // The key comes from the running server, not a fixed value, so it matches whatever that
        // instance uses.
        RequestHelper.setPublicKey(server.publicKey());
        com.unicom.xiaowo.login.UniAuthHelper.setHost(server.url());
        CtAuthHelper.setHost(server.url());
        AuthHelper.setHost(server.url());
    }

    /**
     * The usual start: a fresh process, the app installed, a SIM, the server, and init.
     */
    void startWith(String operator, String mccMnc, String number) throws Exception {
        // Order matters: meta-data and SIM must be in place before init reads them, and the server
        // before any request.
        newProcess();
        installApp(APP_KEY);
        insertSim(mccMnc, TelephonyManager.NETWORK_TYPE_LTE, true);
        startServer(operator, number);
        JVerificationInterface.init(app);
    }

    /**
     * Runs after each test, failed ones included, so no server outlives its test.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Lets the main looper run until the listener has its result.
     */
    static Result await(Result result) throws InterruptedException {
        // Wall-clock cap of 20 s; each round waits 10 ms on the latch, then runs every task queued
        // on the main looper, since results posted there arrive only when the test idles it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!result.latch.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no result in time", System.currentTimeMillis() < deadline);
        }
        return result;
    }

    /**
     * The latch counts from 1, so only the first onResult releases await, though later calls still
     * overwrite the fields.
     */
    static class Result implements VerifyListener {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because onResult can run on a background thread, as AuthHelper's handOn does,
         * while the test thread reads.
         */
        volatile int code;
        volatile String content;
        volatile String operator;

        @Override
        public void onResult(int code, String content, String operator) {
            this.code = code;
            this.content = content;
            this.operator = operator;
            latch.countDown();
        }
    }
}
