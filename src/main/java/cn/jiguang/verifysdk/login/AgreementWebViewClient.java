/*
 * Routes page navigation in the agreement dialog back into the dialog's own WebView.
 */
package cn.jiguang.verifysdk.login;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 设置本应用内跳转 不打开外部浏览器
 */
class AgreementWebViewClient extends WebViewClient {
    final AgreementDialog dialog;

    AgreementWebViewClient(AgreementDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Returning true marks the URL as handled here; the load is issued on dialog.webView, the view
     * this client is installed on.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        dialog.webView.loadUrl(url);
        return true;
    }


}
