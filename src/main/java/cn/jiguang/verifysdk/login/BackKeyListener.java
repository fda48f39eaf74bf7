/*
 * Dismisses the agreement dialog when the back key is pressed while that dialog has focus.
 */
package cn.jiguang.verifysdk.login;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final LoginUiHelper uiHelper;

    BackKeyListener(LoginUiHelper uiHelper) {
        this.uiHelper = uiHelper;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event
                .getRepeatCount() == 0) {
            uiHelper.agreementDialog.dismiss();
        }
        // Returning false leaves the key unconsumed, so the dialog's own back handling still runs.
        return false;
    }
}
