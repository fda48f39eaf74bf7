/*
 * Robolectric tests driving JVerificationInterface.loginAuth through each operator's login UI and
 * checking result codes: 6000 for a completed login, 6002 for a cancel, 6004 for a login started
 * while another runs and 2010 when READ_PHONE_STATE is denied. CU and CT logins show
 * CtLoginActivity, which loginScreen opens from the recorded start intent, while CM shows an
 * AlertDialog found by cmDialog. Each test starts with startWith from SdkTestBase, given an
 * operator, a SIM code and the number 13012345678.
 */
package cn.jiguang.verifysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.R;
import cn.jiguang.verifysdk.login.AgreementDialog;
import cn.jiguang.verifysdk.login.AgreementSpan;

import com.unicom.xiaowo.login.callback.ResultDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * loginAuth through the login screens, against the stand-in server.
 */
public class LoginTest extends SdkTestBase {

    static final String NUMBER = "13012345678";

    /**
     * Starts a login and returns its Result before it completes; tests then call await on it.
     */
    Result loginAuth() {
        Result result = new Result();
        JVerificationInterface.loginAuth(app, result);
        return result;
    }

    /**
     * Waits for the SDK to open its login screen, and opens it as the system would.
     */
    CtLoginActivity loginScreen() throws InterruptedException {
        // Robolectric records started activities instead of launching them, so this polls the main
        // looper every 10 ms for up to 20 s and builds the activity from the intent itself.
        long deadline = System.currentTimeMillis() + 20000;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) == null) {
            assertTrue("no login screen", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // setup runs the activity through create, start and resume, so its views exist for
        // findViewById.
        return Robolectric.buildActivity(CtLoginActivity.class, intent).setup().get();
    }

    @Test
    public void cuLoginTappedThrough() throws Exception {
        startWith("CU", "46001", NUMBER);
        Result result = loginAuth();
        CtLoginActivity screen = loginScreen();
        // The screen masks the middle four digits: 13012345678 shows as 130****5678.
        assertEquals("130****5678", ((TextView) screen.findViewById(R.id.id_username_tv)).getText().toString());

        screen.findViewById(R.id.id_login_btn).performClick();
        await(result);
        assertEquals(6000, result.code);
        assertEquals("CU", result.operator);
        // Idling runs work queued on the main thread before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cuBackCancels() throws Exception {
        startWith("CU", "46001", NUMBER);
        Result result = loginAuth();
        CtLoginActivity screen = loginScreen();
        screen.findViewById(R.id.id_back_btn).performClick();
        assertEquals(6002, await(result).code);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ctLoginTappedThrough() throws Exception {
        startWith("CT", "46003", NUMBER);
        Result result = loginAuth();
        CtLoginActivity screen = loginScreen();
        screen.findViewById(R.id.id_login_btn).performClick();
        assertEquals(6000, await(result).code);
        assertEquals("CT", result.operator);
    }

    @Test
    public void cmLoginThroughOperatorScreen() throws Exception {
        startWith("CM", "46000", NUMBER);
        Result result = loginAuth();
        // The positive button completes a CM login, and a second loginAuth whose dialog gets the
        // negative button reports a cancel.
        cmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(6000, await(result).code);
        assertEquals("CM", result.operator);

        Result cancelled = loginAuth();
        cmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(6002, await(cancelled).code);
    }

    AlertDialog cmDialog() throws InterruptedException {
        // Resetting first keeps the previous login's dialog from being returned as the latest.
        ShadowAlertDialog.reset();
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            assertTrue("no operator screen", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cmLoginNeedsPhoneStatePermission() throws Exception {
        startWith("CM", "46000", NUMBER);
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        assertEquals(2010, await(loginAuth()).code);
    }

    @Test
    public void screenShowsGivenLogo() throws Exception {
        startWith("CU", "46001", NUMBER);
        // The logo is given by drawable name and must resolve to that resource's id.
        JVerificationInterface.setLoginAuthLogo("umcsdk_check_image");
        loginAuth();
        ImageView logo = loginScreen().findViewById(R.id.id_logo_tv);
        assertEquals(R.drawable.umcsdk_check_image, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void agreementLinkOpensDialog() throws Exception {
        startWith("CT", "46003", NUMBER);
        loginAuth();
        CtLoginActivity screen = loginScreen();
        TextView declare = findAgreementText(screen.getWindow().getDecorView());
        Spanned text = (Spanned) declare.getText();
        AgreementSpan[] links = text.getSpans(0, text.length(), AgreementSpan.class);
        // The first clickable span must cover exactly the CT agreement title, brackets included.
        assertEquals("《天翼账号服务与隐私协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // The span's onClick is invoked directly with the text view as the clicked widget.
        links[0].onClick(declare);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());

        // Back dismisses the agreement dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    static TextView findAgreementText(View view) {
        // Depth-first search for the first Spanned TextView whose text starts with the consent
        // phrase; returns null when none is found.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                && ((TextView) view).getText().toString().startsWith("登录即同意")) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findAgreementText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void secondLoginWhileOneRuns() throws Exception {
        startWith("CU", "46001", NUMBER);
        loginAuth();
        assertNotNull(loginScreen());
        // While the first login's screen is still open, a second loginAuth answers 6004.
        assertEquals(6004, await(loginAuth()).code);
    }

    @Test
    public void cuAnswerThatIsNotJsonStillAnswers() throws Exception {
        final String[] answer = new String[1];
        // Drives the shared ResultDispatcher directly, replacing its listener: data that is not
        // JSON still yields a JSON answer whose resultCode is 1.
        ResultDispatcher dispatcher = ResultDispatcher.getInstance();
        dispatcher.setListener(json -> answer[0] = json);
        dispatcher.onSuccess("ok", "not json");
        assertEquals(1, new JSONObject(answer[0]).getInt("resultCode"));
    }
}
