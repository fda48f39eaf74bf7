/*
 * Dialog that shows a URL in a WebView under a title bar whose button closes it. The constructor
 * stores the URL and calls init, which builds the layout, sets up the WebView and starts loading.
 * Closing the dialog, either through the title bar or through dismiss, stops any load still in
 * progress.
 */
package com.cmic.sso.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cmic.sso.sdk.utils.ViewFactory;

/**
 * 
 * 服务条款显示弹框
 *
 */
public class ServiceTermsDialog extends Dialog{
	
	private String url;
	
	private WebView webView;

	public ServiceTermsDialog(Context context, int theme, String url) {
		super(context, theme);
		this.url = url;
		init();
	}

	protected void init() {
		
		// Android only accepts window features requested before content is added, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		// buildLayout creates the webView field, so it has to run before any of the WebView calls
		// below.
		setContentView(buildLayout());
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    webView.removeJavascriptInterface("searchBoxJavaBridge_");
		    webView.removeJavascriptInterface("accessibility");
		    webView.removeJavascriptInterface("accessibilityTraversal");
		}

		// Returning true after loading the link here keeps navigation inside this WebView rather
		// than handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				webView.loadUrl(url);
				return true;
			}
		});

		webView.loadUrl(url);
	}

	private ViewGroup buildLayout() {
		LinearLayout mParentLay = new LinearLayout(getContext());
		mParentLay.setOrientation(LinearLayout.VERTICAL);
		mParentLay.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Closing from the title bar stops the page load and then cancels the dialog.
		View titleBar = ViewFactory.createTitleBar(getContext(), 0x111111, 0x222222, "服务条款", new View.OnClickListener() {
			public void onClick(View v) {
				webView.stopLoading();
				cancel();
			}
		});
		mParentLay.addView(titleBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
		webView = new WebView(getContext());
		mParentLay.addView(webView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mParentLay;
	}

	/**
	 * Rounds to the nearest pixel. For example, 50 dp at density 1.5 gives 75.5, which becomes 75.
	 */
	private int dpToPx(int dp) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) ((dp * density) + 0.5f);
	}

	/**
	 * Stops loading after the dialog is dismissed, so pages stop loading when the dialog goes
	 * away.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		webView.stopLoading();
	}

}
