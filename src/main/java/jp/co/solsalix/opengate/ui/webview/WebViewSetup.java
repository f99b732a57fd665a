/*
 * Configures a WebView for showing one menu page. It clears stored HTTP auth credentials, form
 * data and history, then enables JavaScript, zoom, DOM storage, a private database path, multiple
 * windows and geolocation. It appends the configured user-agent suffix and installs a new
 * OGWebClient together with the given chrome client. Long presses are swallowed when context menus
 * are not allowed. On newer releases it also accepts third-party cookies and mixed content and
 * sets a service-worker client.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.utils.StringUtils;

import jp.co.solsalix.opengate.api.OpenGateAPI;

/**
 * 指定したWebViewのセットアップを行います。
 *
 */
public class WebViewSetup {

    /**
     * 指定したWebViewのセットアップを行います。
     *
     * @param webView セットアップするWebView
     * @param menuDto 表示するページのDto
     * @param ogWebChromeClient OGWebChromeClient
     * @param api OpenGateAPI
     */
    public static void setup(WebView webView, MenuDto menuDto,
            OGWebChromeClient ogWebChromeClient, OpenGateAPI api) {

        // フォーカスを要求します
        webView.requestFocus(View.FOCUS_DOWN);

        // 保存されている認証情報とフォーム入力データを削除する
        WebViewDatabase.getInstance(
                webView.getContext()).clearHttpAuthUsernamePassword();
        webView.clearFormData();

        // Clearing history keeps back navigation from returning to pages from an earlier use of
        // this view.
        webView.clearHistory();
        // JavaScriptを動作可能にする
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Settings for zoom feature
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hides the on-screen zoom buttons while pinch zoom stays enabled.
            settings.setDisplayZoomControls(false);
        }
        // Settings for DOM storage and database.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps the database in the app-private "webviewdb" directory of the application context.
        String databasePath = webView.getContext().getApplicationContext().getDir("webviewdb", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        // Set the string that used in User Agent header.
        String userAgent = getUserAgentString(webView, menuDto, api);
        webView.getSettings().setUserAgentString(userAgent);


        // viewport対応
        settings.setLoadWithOverviewMode(true);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Wide viewport is enabled only above GINGERBREAD_MR1.
            settings.setUseWideViewPort(true);
        }
        // パスワードを保存しない
        settings.setSavePassword(false);


        // 複数Windowのオープンを許可する
        settings.setSupportMultipleWindows(true);
        // JavaScriptによるWindowのオープンを許可する
        settings.setJavaScriptCanOpenWindowsAutomatically(true);


        //------------------------------------------------------
        // WebViewClient, WebChromeClientの設定を行います。
        //------------------------------------------------------
        webView.setWebViewClient(new OGWebClient(menuDto, api, ogWebChromeClient));
        // The same chrome client instance is also handed to OGWebClient above.
        webView.setWebChromeClient(ogWebChromeClient);

        //------------------------------------------------
        // geolocation(JavaScript API)設定
        //------------------------------------------------
        webView.getSettings().setGeolocationEnabled(true);

        //------------------------------------------------
        // コンテキストメニューが使用できない場合は、WebViewの長押しを無効化
        //------------------------------------------------
        if (!api.canUseContextMenu()) {
            webView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no context menu or text selection
                    // starts.
                    return true;
                }
            });
        }

        /********************************************************************************
        * API Lv 21以上では、第3者cookie、mix-contentを許可する
        ********************************************************************************/
        // 第3者cookie使用OKの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // mix-conntentの使用OKの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Matches the cache mode that OGWebClient restores after each finished page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // ServiceWorkerController is a single app-wide instance, so the client set by the
            // latest setup applies to service workers of every WebView.
            ServiceWorkerController.getInstance().setServiceWorkerClient(new OGServiceWorkerClient());
        }
    }

    /**
     * Appends the configured suffix after one space, so default "A" and suffix "B" give "A B"; an
     * empty suffix keeps the WebView default unchanged.
     */
    private static String getUserAgentString(WebView view, MenuDto menuDto, OpenGateAPI api) {
        String currentUserAgent = view.getSettings().getUserAgentString();
        if (StringUtils.isEmpty(api.getAddUserAgent())) {
            return currentUserAgent;
        } else {
            return currentUserAgent + " " + api.getAddUserAgent();
        }
    }
}
