/*
 * Runs the SDK end to end under Robolectric: it fakes the phone's state, starts a StubServer,
 * points the SDK and every operator library at that server, then calls init, checkVerifyEnable,
 * getToken, two verifyNumber checks and loginAuth in that order, printing each answer. Each async
 * call gets its own Result, whose await keeps the main looper running until the listener fires.
 * Both verifyNumber calls reuse the content returned by getToken, so getToken must finish first.
 * loginAuth finishes only after the test catches the login screen's intent, builds that activity
 * and taps its login button.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.R;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.core.ApiUrls;
import cn.jiguang.verifysdk.login.CtAuthHelper;
import com.cmic.sso.sdk.auth.AuthHelper;
import com.unicom.xiaowo.verify.crypto.RequestHelper;
import com.unicom.xiaowo.verify.precheck.PrecheckManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * An app's part: its key is in example/AndroidManifest.xml; it calls each job and prints the
 * result. It runs under Robolectric, which plays the phone (a CU SIM on 4G), and talks to the
 * stand-in server from stubs/, started here in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    static final String NUMBER = "13012345678";

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        simulatePhone();
        StubServer server = StubServer.start(0, "CU", NUMBER, new File("stubs/server/apps.properties"));
        // All host setters run before init and the first job so that no request goes to a default
        // host such as CtAuthHelper's built-in one; each takes the URL this server instance
        // reports.
        ApiUrls.setDebugHost(server.url());
        PrecheckManager.setHost(server.url());
        // The key comes from the same running server, so the client's key always pairs with the
        // server that answers.
        RequestHelper.setPublicKey(server.publicKey());
        com.unicom.xiaowo.login.UniAuthHelper.setHost(server.url());
        CtAuthHelper.setHost(server.url());
        AuthHelper.setHost(server.url());

        JVerificationInterface.init(app);
        System.out.println("checkVerifyEnable: " + JVerificationInterface.checkVerifyEnable(app));

        Result token = new Result();
        JVerificationInterface.getToken(app, token);
        // await returns only after onResult has stored content, so token.content is filled in when
        // it is read below.
        print("getToken", token.await());

        Result same = new Result();
        JVerificationInterface.verifyNumber(app, NUMBER, token.content, same);
        print("verifyNumber " + NUMBER, same.await());

        Result other = new Result();
        // A number different from NUMBER, the one given to the server, printed next to the first
        // check for comparison.
        JVerificationInterface.verifyNumber(app, "13912345678", token.content, other);
        print("verifyNumber 13912345678", other.await());

        // The login screen opens; the user taps its login button.
        Result login = new Result();
        // For CT, CtAuthHelper starts the login screen from its own background thread, so the
        // intent appears some time later; the loop keeps the looper running until Robolectric
        // records it, and idle throws once DEADLINE has passed.
        JVerificationInterface.loginAuth(app, login);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) == null) {
            idle();
        }
        // Builds the screen from the captured intent so that onCreate reads its extras (mobile,
        // operator, appId, appSecret); setup takes it through create, start and resume.
        Activity screen = Robolectric.buildActivity(CtLoginActivity.class, intent).setup().get();
        // The click calls the operator helper's loginAuth; the session code reaches login, and
        // await waits for it.
        screen.findViewById(R.id.id_login_btn).performClick();
        print("loginAuth", login.await());

        server.stop();
    }

    /**
     * Computed once, when the class loads: a 120000 ms (two minute) budget shared by every wait in
     * the run, not a limit for each call.
     */
    static final long DEADLINE = System.currentTimeMillis() + 120000;

    /**
     * Lets the app's main thread run, as the phone would.
     */
    static void idle() throws InterruptedException {
        // Throwing ends the test instead of waiting forever when no answer comes.
        if (System.currentTimeMillis() > DEADLINE) {
            throw new IllegalStateException("no answer in time");
        }
        // Runs the tasks queued on the main looper, then sleeps 10 ms so that the SDK's background
        // threads can make progress.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    static void print(String job, Result r) {
        System.out.println(job + ": code=" + r.code + " operator=" + r.operator + " content=" + r.content);
    }

    /**
     * The phone: a CU SIM, mobile data on 4G, the app's signing certificate.
     */
    void simulatePhone() {
        // Each value feeds a CommonUtils check: "46001" maps to "CU" in getNetOperator, LTE maps
        // to 4 in getNetworkType, and data enabled satisfies isMobileNetworkEnabled on O and
        // later.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46001");
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network makes isNetworkReachable return true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // getAppSign hashes signatures[0], so this array must have at least one entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105")};
        // With this permission granted, hasNoReadPhoneStatePermission returns false.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * A one-shot listener: the latch starts at 1, so only the first onResult releases await,
     * though a later call would still overwrite the fields. The fields are volatile because
     * onResult may run on a thread other than the test's.
     */
    static class Result implements VerifyListener {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile int code;
        volatile String content;
        volatile String operator;

        @Override
        public void onResult(int code, String content, String operator) {
            this.code = code;
            this.content = content;
            this.operator = operator;
            // Counted down last, so all three fields are set before any waiter wakes.
            latch.countDown();
        }

        Result await() throws InterruptedException {
            // Polls every 10 ms and runs the looper in between, since callbacks posted to the main
            // thread arrive only while idle() runs it.
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                idle();
            }
            return this;
        }
    }
}
