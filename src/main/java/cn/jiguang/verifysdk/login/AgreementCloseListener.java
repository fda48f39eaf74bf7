/*
 * Closes the agreement dialog from its title-bar back button, stopping any page load before
 * cancelling.
 */
package cn.jiguang.verifysdk.login;

import android.view.View;

class AgreementCloseListener implements View.OnClickListener {
    final AgreementDialog dialog;

    AgreementCloseListener(AgreementDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.webView.stopLoading();
        dialog.cancel();
    }
}
