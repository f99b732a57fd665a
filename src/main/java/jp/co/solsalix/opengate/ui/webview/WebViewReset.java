/*
 * Detaches a WebView's clients and download listener, stops loading and navigates to about:blank.
 * It then destroys the view in a message posted to the handler.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 使い終わった WebView を解放する。
 */
public class WebViewReset {

    public static void reset(final WebView webView, Handler handler) {
        webView.stopLoading();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(null);
        webView.loadUrl("about:blank");
        // destroy runs later on the handler's thread, after this method has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
            }
        });
    }
}
