/*
 * Keeps one mutable context per WebView in a static map keyed by the view's hashCode. An entry is
 * created on the first get for that view and is dropped only when removeAll clears every entry.
 * Both static methods are synchronized on the class.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * WebViewごとのインスタンス変数を保持するクラスです。<br>
 * new せず、WebViewContext.get(WebView) で使用します。
 */
public class WebViewContext {

    private static Map<Integer, WebViewContext> instances = new HashMap<Integer, WebViewContext>();

    public static synchronized WebViewContext get(WebView webView) {
        if (instances.get(webView.hashCode()) == null) {
            instances.put(webView.hashCode(), new WebViewContext());
        }
        return instances.get(webView.hashCode());
    }

    public static synchronized void removeAll() {
        instances.clear();
    }

    /** WebViewがLoadingしているurlを記録します。 */
    public String urlLoading;
}
