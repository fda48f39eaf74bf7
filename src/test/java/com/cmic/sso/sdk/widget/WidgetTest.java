/*
 * Checks two widgets inside a Robolectric activity: ServiceTermsDialog's title bar and closing
 * click, and LoadingImageView's show, hide and background.
 */
package com.cmic.sso.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.jiguang.verifysdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void termsDialogClosesFromItsTitleBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceTermsDialog dialog = new ServiceTermsDialog(activity, android.R.style.Theme_Light_NoTitleBar, "about:blank");
        dialog.show();
        // The dialog is expected to give its views the fixed ids 0x111111 and 0x222222; clicking
        // the second must dismiss it.
        assertNotNull(dialog.findViewById(0x111111));

        dialog.findViewById(0x222222).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingSpinsOnlyWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingImageView loading = new LoadingImageView(activity);
        // show must make the view visible and start an animation; hide must set it GONE and clear
        // the animation, so nothing animates while hidden.
        loading.show();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertNotNull(loading.getAnimation());

        loading.hide();
        assertEquals(View.GONE, loading.getVisibility());
        assertNull(loading.getAnimation());

        // applyBackground takes a drawable resource id; Robolectric's shadow records which id the
        // background was created from.
        loading.applyBackground(R.drawable.umcsdk_load_dot_white);
        assertEquals(R.drawable.umcsdk_load_dot_white, shadowOf(loading.getBackground()).getCreatedFromResId());
    }
}
