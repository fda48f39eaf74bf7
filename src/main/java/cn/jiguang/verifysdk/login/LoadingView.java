/*
 * An ImageView that plays a loading animation while visible: show makes it visible and starts the
 * animation, and hide removes it from layout and clears the animation.
 */
package cn.jiguang.verifysdk.login;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.jiguang.verifysdk.utils.CommonUtils;

class LoadingView extends ImageView {
    final LoginUiHelper uiHelper;
    private Animation animation = null;

    public LoadingView(LoginUiHelper uiHelper, Context context) {
        super(context);
        this.uiHelper = uiHelper;
        initAnimation(context);
    }

    /**
     * Called from the constructor, so an override runs before a subclass's own fields are
     * initialised.
     */
    protected void initAnimation(Context context) {
        this.animation = AnimationUtils.loadAnimation(context,
                CommonUtils.getAnimId(context, "umcsdk_anim_loading"));
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator keeps the animation's speed constant throughout.
        this.animation.setInterpolator(interpolator);
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        this.startAnimation(this.animation);
    }

    public void hide() {
        this.setVisibility(View.GONE);
        this.clearAnimation();
    }
}
