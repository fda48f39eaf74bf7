package cn.jiguang.verifysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.login.CtAuthHelper;
import cn.jiguang.verifysdk.login.CuAuthHelper;
import cn.jiguang.verifysdk.login.LoginUiHelper;
import cn.jiguang.verifysdk.login.OperatorType;
import cn.jiguang.verifysdk.utils.JLog;

/**
 * The one-tap login screen for CU and CT, opened after a successful pre-login. Back gives 6002,
 * a screen that cannot be built gives 6003, and the login button hands over to the operator
 * helper, whose listener closes the screen.
 */
public class CtLoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CtLoginActivity";
    private LoginUiHelper uiHelper;
    private String operator;
    private String appId;
    private String appSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String mobile = intent.getStringExtra("mobile");
        operator = intent.getStringExtra("operator");
        appId = intent.getStringExtra("appId");
        appSecret = intent.getStringExtra("appSecret");
        String logo = intent.getStringExtra("logo");

        uiHelper = new LoginUiHelper(isCt() ? OperatorType.OPERATOR_CT : OperatorType.OPERATOR_CU,
                mobile, this);
        uiHelper.setLogoName(logo);
        if (!uiHelper.show(this)) {
            notifyResult(VerifySDK.CODE_LOGIN_UI_ERROR);
            finish();
        }
    }

    private boolean isCt() {
        return "CT".equals(operator);
    }

    @Override
    public void onClick(View v) {
        // Nothing more once a result has closed the screen, so a double tap reports once.
        if (isFinishing()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.id_back_btn) {
            notifyResult(VerifySDK.CODE_LOGIN_CANCLED);
            finish();
        } else if (id == R.id.id_login_btn) {
            uiHelper.showLoading();
            login();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFinishing()) {
            return;
        }
        notifyResult(VerifySDK.CODE_LOGIN_CANCLED);
        finish();
    }

    private void login() {
        // Called by the helper on its own thread once the login result is sent.
        VerifyListener listener = new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        try {
            if (isCt()) {
                CtAuthHelper.getInstance().loginAuth(appId, appSecret, listener);
            } else {
                CuAuthHelper.getInstance(this).loginAuth(appId, appSecret, listener);
            }
        } catch (Throwable e) {
            JLog.warn(TAG, "loginAuth e:" + e);
            notifyResult(VerifySDK.CODE_LOGIN_FAILED);
            finish();
        }
    }

    private void notifyResult(int code) {
        if (isCt()) {
            CtAuthHelper.getInstance().notifyResult(code);
        } else {
            CuAuthHelper helper = CuAuthHelper.getInstance(this);
            if (helper != null) {
                helper.notifyResult(code);
            }
        }
    }
}
