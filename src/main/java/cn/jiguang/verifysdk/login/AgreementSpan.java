package cn.jiguang.verifysdk.login;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The agreement link on the login screen: tapping it opens the agreement dialog.
 */
public class AgreementSpan extends ClickableSpan {
    private final AgreementDialog dialog;

    public AgreementSpan(AgreementDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View widget) {
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // 蓝色链接，无下划线
        ds.setColor(0xff0086D0);
        ds.setUnderlineText(false);
    }
}
