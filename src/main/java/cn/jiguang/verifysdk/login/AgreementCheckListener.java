/*
 * Keeps the login button's enabled state and the agreement checkbox's image in step with the box:
 * checked enables the button and shows the check image, unchecked disables it and shows the
 * uncheck image.
 */
package cn.jiguang.verifysdk.login;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.jiguang.verifysdk.utils.CommonUtils;

class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LoginUiHelper uiHelper;
    final Context context;
    final CheckBox checkBox;

    AgreementCheckListener(LoginUiHelper uiHelper, Context context, CheckBox checkBox) {
        this.uiHelper = uiHelper;
        this.context = context;
        this.checkBox = checkBox;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // loginButton is created in LoginUiHelper.createMainLayout, so this listener relies on
            // the main layout being built before the box changes state.
            uiHelper.loginButton.setEnabled(true);
            int checkImageId = CommonUtils.getDrawableId(context, "umcsdk_check_image");
            checkBox.setBackgroundResource(checkImageId);
        } else {
            uiHelper.loginButton.setEnabled(false);
            int uncheckImageId = CommonUtils
                    .getDrawableId(context, "umcsdk_uncheck_image");
            checkBox.setBackgroundResource(uncheckImageId);
        }
    }
}
