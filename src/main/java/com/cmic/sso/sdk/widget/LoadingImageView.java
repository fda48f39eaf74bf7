/*
 * Custom ImageView that plays a loading animation while visible. Every constructor calls init so
 * the animation is loaded before show can start it, and show and hide pair visibility changes with
 * starting and clearing it.
 */
package com.cmic.sso.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.jiguang.verifysdk.utils.CommonUtils;

/**
 * 
 * loading动画view
 *
 */
public class LoadingImageView extends ImageView {
	
	/**
	 * Loaded once in init and reused on every show call.
	 */
	private Animation animation = null;
	
	private LinearInterpolator interpolator = null;

	public LoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingImageView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Passes the resource name to CommonUtils.getAnimId for the id, then sets a linear
	 * interpolator so the animation runs at a constant rate.
	 */
	protected void init(){
		animation = AnimationUtils.loadAnimation(getContext(), CommonUtils.getAnimId(getContext(), "umcsdk_anim_loading"));
		interpolator = new LinearInterpolator();
		animation.setInterpolator(interpolator);
	}
	
	public void show(){
		this.setVisibility(View.VISIBLE);
		startAnimation(animation);
	}
	
	public void hide(){
		this.setVisibility(View.GONE);
		clearAnimation();
	}
	
	/**
	 * Stops any running animation but leaves visibility unchanged.
	 */
	public void applyBackground(int resId){
		clearAnimation();
		setBackgroundResource(resId);
	}
}
