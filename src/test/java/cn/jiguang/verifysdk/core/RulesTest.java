/*
 * Checks, without network or SDK init, the package-level rules in OperatorResult, TokenResponse,
 * VerifySession and VerifyConfigs. It builds their objects directly and feeds them JSON or result
 * codes. The same objects are reused within a test so each step checks how the previous state
 * changes the answer.
 */
package cn.jiguang.verifysdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that getToken and loginAuth rest on: reading each operator's answer, the order in
 * which operators are tried, and which configs count.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cmAnswerNamesTheSimsOperator() throws Exception {
        // One OperatorResult is reused: CM's 105013 sets operator to CU and 105012 to CT, both
        // failures; 103000 succeeds only with a non-empty token.
        OperatorResult r = new OperatorResult("CM");
        assertFalse(r.parseCmccToken(new JSONObject("{\"resultCode\":105013}")));
        assertEquals("CU", r.operator);
        assertFalse(r.parseCmccToken(new JSONObject("{\"resultCode\":105012}")));
        assertEquals("CT", r.operator);
        assertFalse(r.parseCmccToken(new JSONObject("{\"resultCode\":103000,\"token\":\"\"}")));
        assertTrue(r.parseCmccToken(new JSONObject("{\"resultCode\":103000,\"token\":\"t\"}")));
    }

    @Test
    public void loginAnswersNeedCodeZeroAndToken() throws Exception {
        OperatorResult cu = new OperatorResult("CU");
        // A CU resultCode of 0 fails when operatorType names another operator; with resultData
        // naming CU and an accessCode it succeeds and the masked mobile is stored.
        assertFalse(cu.parseCuResult(new JSONObject("{\"resultCode\":0,\"operatorType\":\"CT\",\"accessCode\":\"a\"}")));
        assertTrue(cu.parseCuResultData(new JSONObject(
                "{\"resultCode\":0,\"resultData\":{\"accessCode\":\"a\",\"mobile\":\"130****5678\",\"operatorType\":\"CU\"}}")));
        assertEquals("130****5678", cu.mobile);
        // A nonzero resultCode fails even with an access_token present.
        assertFalse(cu.parseCuAccessToken(new JSONObject("{\"resultCode\":1,\"resultData\":{\"access_token\":\"t\"}}")));

        OperatorResult ct = new OperatorResult("CT");
        // CT's access token is read from responseData.accessToken, while result data naming CU is
        // refused.
        assertTrue(ct.parseCtAccessToken(new JSONObject("{\"responseData\":{\"accessToken\":\"t\"}}")));
        assertFalse(ct.parseCtResultData(new JSONObject("{\"result\":0,\"data\":{\"accessCode\":\"a\",\"operatorType\":\"CU\"}}")));
    }

    @Test
    public void retryableCodesPerOperator() {
        // With only CU at -20005 needsRetry is true; once a CM result exists, CM's code decides:
        // 105013 gives false, 103101 true.
        TokenResponse response = new TokenResponse();
        response.cuResult = result("CU", -20005);
        assertTrue(response.needsRetry());
        // CM is consulted before CT and CU.
        response.cmResult = result("CM", 105013);
        assertFalse(response.needsRetry());
        response.cmResult = result("CM", 103101);
        assertTrue(response.needsRetry());
        // isRetryable is per result: CT's 2006 retries, -10001 does not.
        assertTrue(result("CT", 2006).isRetryable());
        assertFalse(result("CT", -10001).isRetryable());
    }

    /**
     * A result with only operator and code set, for checks that need no parsing.
     */
    static OperatorResult result(String operator, int code) {
        OperatorResult r = new OperatorResult(operator);
        r.resultCode = code;
        return r;
    }

    @Test
    public void nextOperatorIsTheAskedOneThenCtCmCu() {
        // Null arguments suffice because getNextOperator reads only tokenResponse here.
        VerifySession session = new VerifySession(null, null);
        session.tokenResponse = new TokenResponse();
        // The asked operator comes first while it has no result; after CU fails CT is next, after
        // CT fails CM, even with no operator or CM asked, and with all three done the answer is
        // null.
        assertEquals("CU", session.getNextOperator("CU"));
        session.tokenResponse.cuResult = result("CU", 2006);
        assertEquals("CT", session.getNextOperator("CU"));
        session.tokenResponse.ctResult = result("CT", -10001);
        assertEquals("CM", session.getNextOperator(null));
        session.tokenResponse.cmResult = result("CM", 105013);
        assertNull(session.getNextOperator("CM"));
    }

    @Test
    public void operatorCountsOnlyWithIdAndSecret() throws Exception {
        // cuccId is set but cuccSecret is empty, so verify_info counts as enabled yet all invalid,
        // and logintoken_info, absent from the JSON, is not enabled.
        VerifyConfigs configs = VerifyConfigs.parseConfigs(
                "{\"numVerify\":{\"cuccId\":\"id\",\"cuccSecret\":\"\",\"type\":1}}");
        assertTrue(configs.isEnabled("verify_info"));
        assertTrue(configs.isAllInvalid("verify_info"));
        assertFalse(configs.isEnabled("logintoken_info"));

        // Filling CT's key and secret after parsing makes one operator valid, so isAllInvalid
        // turns false.
        configs.numVerify.ctccAppKey = "k";
        configs.numVerify.ctccSecret = "s";
        assertFalse(configs.isAllInvalid("verify_info"));
    }
}
