/*
 * Drives getToken and verifyNumber through JVerificationInterface end to end against StubServer,
 * built with the SdkTestBase helpers. The tests check the codes, contents and operators each
 * listener receives. Most tests start with startWith; those needing another key, a denied
 * permission, no init or no network set up the steps themselves. A few tests call a reply parser,
 * the two AES key generators and DeviceInfo directly.
 */
package cn.jiguang.verifysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.jiguang.verifysdk.response.AuthResponse;
import com.unicom.xiaowo.login.util.AesUtil;
import com.unicom.xiaowo.verify.crypto.CryptoHelper;

/**
 * getToken and verifyNumber against the stand-in server, for a SIM of each operator.
 */
public class TokenTest extends SdkTestBase {

    /**
     * The number the server is started with; OTHER_NUMBER differs from it and is used where
     * verification must fail.
     */
    static final String NUMBER = "13012345678";
    static final String OTHER_NUMBER = "13912345678";

    Result getToken() throws InterruptedException {
        Result result = new Result();
        JVerificationInterface.getToken(app, result);
        return await(result);
    }

    /**
     * A null or empty token is passed through unchanged; verifyWithoutTokenFetchesOne shows both
     * still reach a verification result.
     */
    Result verify(String number, String token) throws InterruptedException {
        Result result = new Result();
        JVerificationInterface.verifyNumber(app, number, token, result);
        return await(result);
    }

    @Test
    public void cuTokenVerifiesOnlyTheSimsNumber() throws Exception {
        // The token's content is handed back as the token: the SIM's own number gets 1000, another
        // number 1001.
        startWith("CU", "46001", NUMBER);
        Result token = getToken();
        assertEquals(2000, token.code);
        assertEquals("CU", token.operator);
        assertFalse(token.content.isEmpty());

        assertEquals(1000, verify(NUMBER, token.content).code);
        assertEquals(1001, verify(OTHER_NUMBER, token.content).code);
    }

    @Test
    public void cmToken() throws Exception {
        startWith("CM", "46000", NUMBER);
        Result token = getToken();
        assertEquals(2000, token.code);
        assertEquals("CM", token.operator);
        assertEquals(1000, verify(NUMBER, token.content).code);
    }

    @Test
    public void ctToken() throws Exception {
        startWith("CT", "46003", NUMBER);
        Result token = getToken();
        assertEquals(2000, token.code);
        assertEquals("CT", token.operator);
        assertEquals(1000, verify(NUMBER, token.content).code);
    }

    @Test
    public void ctReplyThatCannotBeOpenedIsNoSuccess() {
        AuthResponse response = new AuthResponse();
        // The data field is plain text, not something the given 16-character key can open, so the
        // parsed result must not be 0.
        response.parseResponse("{\"result\":0,\"msg\":\"ok\",\"data\":\"plain text\"}", "0123456789abcdef");
        assertNotEquals(0, response.getResult());
    }

    @Test
    public void aesKeysUseMoreThanHexDigits() {
        Set<Character> verifyChars = new HashSet<>();
        Set<Character> loginChars = new HashSet<>();
        // Ten keys from each generator give 160 characters, enough that a hex-only alphabet could
        // not reach the sizes asserted below.
        for (int i = 0; i < 10; i++) {
            String verifyKey = CryptoHelper.generateRandomKey();
            String loginKey = AesUtil.generateKey();
            // Both generators must give 16-character keys.
            assertEquals(16, verifyKey.length());
            assertEquals(16, loginKey.length());
            for (char c : verifyKey.toCharArray()) verifyChars.add(c);
            for (char c : loginKey.toCharArray()) loginChars.add(c);
        }
        // 16 hex digits in either case make 22 characters at most
        assertTrue(verifyChars.size() > 22);
        assertTrue(loginChars.size() > 22);
    }

    @Test
    public void verifyWithoutTokenFetchesOne() throws Exception {
        startWith("CU", "46001", NUMBER);
        // A null token for the SIM's number still gives 1000 and reports CU; an empty token with
        // another number gives 1001.
        Result same = verify(NUMBER, null);
        assertEquals(1000, same.code);
        assertEquals("CU", same.operator);
        assertEquals(1001, verify(OTHER_NUMBER, "").code);
    }

    @Test
    public void missingCredentialsTryEveryOperator() throws Exception {
        // Built step by step instead of with startWith so the app key can be APP_KEY_NO_CU.
        newProcess();
        installApp(APP_KEY_NO_CU);
        insertSim("46001", TelephonyManager.NETWORK_TYPE_LTE, true);
        startServer("CU", NUMBER);
        JVerificationInterface.init(app);

        Result token = getToken();
        // 2001, with content listing each operator's attempt; the bracketed pieces must match
        // exactly, including the full-width opening parenthesis, and CT need only be named.
        assertEquals(2001, token.code);
        assertTrue(token.content, token.content.contains("[CM,（105013)"));
        assertTrue(token.content, token.content.contains("[CU,（2006)"));
        assertTrue(token.content, token.content.contains("[CT,"));
    }

    @Test
    public void failedTokenWithoutPhoneStatePermission() throws Exception {
        newProcess();
        installApp(APP_KEY_NO_CU);
        // Denied after installApp, because installApp always grants READ_PHONE_STATE; getToken
        // then gives 2010.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        insertSim("46001", TelephonyManager.NETWORK_TYPE_LTE, true);
        startServer("CU", NUMBER);
        JVerificationInterface.init(app);
        assertEquals(2010, getToken().code);
    }

    @Test
    public void wifiAndDataBothOnAsksForMobileNetwork() throws Exception {
        startWith("CU", "46001", NUMBER);
        // Mobile data stays enabled while the active network becomes Wi-Fi, and the default data
        // subscription maps to this TelephonyManager; getDataSwitchMode must then return 3.
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(3, com.unicom.xiaowo.verify.netutil.DeviceInfo.getDataSwitchMode(app));

        Result token = new Result();
        JVerificationInterface.getToken(app, token);
        // No mobile network comes up: after 3 s the request goes over the default network.
        while (!token.latch.await(10, TimeUnit.MILLISECONDS)) {
            // idleFor advances the looper's clock 100 ms per round, so simulated time reaches 3 s
            // after about 30 rounds without waiting that long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(2000, token.code);
    }

    @Test
    public void refusedBeforeAnyRequest() throws Exception {
        newProcess();
        installApp(APP_KEY);
        insertSim("46001", TelephonyManager.NETWORK_TYPE_LTE, true);
        startServer("CU", NUMBER);
        // Before init getToken gives 2002; after init, with the network removed, it gives 2003.
        assertEquals(2002, getToken().code);

        JVerificationInterface.init(app);
        noNetwork();
        assertEquals(2003, getToken().code);
    }

    @Test
    public void secondRequestWhileOneRuns() throws Exception {
        startWith("CU", "46001", NUMBER);
        Result first = new Result();
        Result second = new Result();
        JVerificationInterface.getToken(app, first);
        JVerificationInterface.getToken(app, second);
        // The first cannot end while the main looper is held, so the second finds it running.
        assertTrue(second.latch.await(10, TimeUnit.SECONDS));
        // The second listener is answered within 10 s without idling the looper, with 2008; only
        // then is the first awaited, and it must give 2000.
        assertEquals(2008, second.code);
        assertEquals(2000, await(first).code);
    }

    @Test
    public void unknownAppKeyGetsServerCode() throws Exception {
        newProcess();
        // With this key getToken must hand on the server's code 3002.
        installApp("ffffffffffffffffffffffff");
        insertSim("46001", TelephonyManager.NETWORK_TYPE_LTE, true);
        startServer("CU", NUMBER);
        JVerificationInterface.init(app);
        assertEquals(3002, getToken().code);
    }
}
