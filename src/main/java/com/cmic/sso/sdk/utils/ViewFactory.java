package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import cn.jiguang.verifysdk.R;
import cn.jiguang.verifysdk.login.LoginUiHelper;

/**
 * Builds views for the CM service-terms dialog from the SDK's own title bar.
 */
public class ViewFactory {

    /**
     * The title bar of LoginUiHelper, with its own id and its back button's id replaced by the
     * ones given.
     */
    public static View createTitleBar(Context context, int titleBarId, int backButtonId, String title,
            View.OnClickListener listener) {
        RelativeLayout titleBar = LoginUiHelper.createTitleBar(context, title, listener);
        View backButton = titleBar.findViewById(R.id.id_back_btn);
        if (backButton != null) {
            backButton.setId(backButtonId);
        }
        titleBar.setId(titleBarId);
        return titleBar;
    }
}
