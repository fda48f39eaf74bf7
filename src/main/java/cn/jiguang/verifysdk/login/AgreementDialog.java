/*
 * Shows a full-window dialog with a title bar and a WebView that starts loading the given
 * agreement URL as soon as the dialog is constructed. The constructor runs init, which builds the
 * layout, configures the WebView, installs a client that keeps navigation inside it, and then
 * loads the page. Both the title bar's back button and dismiss stop the page load, so a closed
 * dialog leaves no load running.
 */
package cn.jiguang.verifysdk.login;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.jiguang.verifysdk.utils.CommonUtils;

public class AgreementDialog extends Dialog {
    WebView webView;
    private String url;

    public AgreementDialog(Context context, int theme, String url) {
        super(context, theme);
        this.url = url;
        init();
    }

    private void init() {
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        // createContentView assigns webView, so it must run before any of the WebView calls below.
        setContentView(createContentView());
        CommonUtils.configWebSettings(webView.getSettings());
        CommonUtils.configWebView(webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new AgreementWebViewClient(this));
        webView.loadUrl(this.url);
    }


    private ViewGroup createContentView() {
        LinearLayout rl = new LinearLayout(getContext());
        rl.setOrientation(LinearLayout.VERTICAL);
        rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 标题
        rl.addView(
                LoginUiHelper.createTitleBar(getContext(), "服务条款",
                        new AgreementCloseListener(this)),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LoginUiHelper.dpToPx(getContext(), 50)));
        // 内容页
        webView = new WebView(getContext());

        LinearLayout.LayoutParams webview_layout_param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rl.addView(webView, webview_layout_param);
        return rl;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        webView.stopLoading();
    }

}
