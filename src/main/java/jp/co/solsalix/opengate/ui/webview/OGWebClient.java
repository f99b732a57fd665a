/*
 * Decides how a WebView showing one menu page handles navigation, page lifecycle, HTTP auth and
 * load errors. URLs starting with http, https, file or about load in place. Other schemes go to
 * external activities. File-deliverer viewer and attachment URLs are reopened through window.open
 * unless the view already finished no page. The page start and finish callbacks run content hooks,
 * toggle the progress icon and set the loaded flag that this new-window check reads. Auth
 * challenges are answered from proxy credentials, the menu's stored login or a dialog, with flags
 * reset on each page start. Load errors either switch the local proxy's SSL connector or show a
 * bundled error page.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.log.Log;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.contentshook.ContentsHookRunner;
import jp.co.solsalix.opengate.ui.util.UIUtils;

/**
 * OpenGate用のWebViewClientです。
 */
public class OGWebClient extends WebViewClient {

    //
    // constants
    //

    /** Realm for connecting EXGATE Proxy */
    private final static String REALM_PROXY_AUTH = "EXGATE_PROXY_AUTH";

    /** Realm for connecting EXGATE Proxy via NTLM */
    private final static String REALM_NTLM_AUTH = "NTLM_VIA_EXGATE_PROXY";

    /** Flags which shows already proceeded basic auth host-realm pair or none. key: "host#realm", value: proceeded */
    private Map<String, Boolean> basicAuthProceedFlags = new HashMap<String, Boolean>();

    //
    // private members
    //

    /** 接続先ページのMenuDto */
    private MenuDto menuDto = null;

    /** OpenGateAPI */
    private OpenGateAPI api = null;

    /** OGWebChromeClient */
    private OGWebChromeClient ogWebChromeClient = null;

    /** 最初の開始ページのloadが終了したかどうかのフラグ */
    private boolean areAnyPagesLoadedFinished = false;

    /**
     * Constructor.
     *
     * @param targetPage 接続先ページのMenuDto
     * @param api OpenGateAPIを指定します
     * @param ogWebChromeClient ogWebChromeClient
     */
    public OGWebClient(MenuDto targetPage, OpenGateAPI api, OGWebChromeClient ogWebChromeClient) {
        super();
        this.menuDto = targetPage;
        this.api = api;
        this.ogWebChromeClient = ogWebChromeClient;
    }

    /**
     * Delegates to the string overload so both callback forms follow one set of routing rules.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("EXGATE_LIB", "OGWebClient" + hashCode() + "#shouldOverrideUrlLoading: " + url +", WebView hash: " + view.hashCode());
        // A web-loadable URL returns false and loads here, unless it has just been reopened
        // through window.open, in which case true cancels this load.
        if (url == null || canLoadInWebView(url)) {
            if (shouldOpenInNewWindow(view, url)) {
                return true;
            }
            return false;
        }

        // Any other scheme is consumed here: prefixes starting with "intent" are parsed as intent
        // URIs, everything else goes to ACTION_VIEW, and both paths return true so the WebView
        // never loads them itself.
        if (url.startsWith("intent")) {
            return processIntentURLScheme(view, url);
        } else {
            return processCustomURLScheme(view, url);
        }
    }

    /**
     * Returns true in every case, so a malformed intent URI or one with no matching activity is
     * only logged and the page stays where it was.
     */
    private boolean processIntentURLScheme(WebView view, String url) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // intent will be null
        }
        if (intent == null) {
            Log.w("EXGATE_LIB", "Intent URL not supported: " + url);
            return true;
        }
        // As a browser does: only activities that accept links from the web, no explicit component
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing both component and selector keeps the URI from naming a specific target, so
        // resolution relies on action, data and the browsable category alone.
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            view.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("EXGATE_LIB", "Intent URL not supported: " + url, e);
            return true;
        }
    }

    private boolean processCustomURLScheme(WebView view, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // NEW_TASK together with MULTIPLE_TASK starts the handler in a fresh task, apart from this
        // app's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            view.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("EXGATE_LIB", "Custom URL not supported: " + url, e);
            return true;
        }
    }

    /**
     * このメソッドはファイルデリバラの表示のためのURLまたは添付ファイルのURLである場合、新しいウィンドウでURLを読み込むかの判定をします。
     * 新しいウィンドウで開く必要がある場合は、ここでウィンドウを開きます。
     */
    private boolean shouldOpenInNewWindow(WebView view, String url) {
        // Reopens only when this client has finished a page and the current page is not a viewer
        // itself; for example, tapping an attachment link on an ordinary loaded page calls
        // window.open and returns true.
        if (isFileDelivererViewerUrl(url) || isAttachmentUrl(url)) {
            // ファイルデリバラ直下のviewerへの遷移の場合、浮いたウィンドウで開く
            if (!willBeLoadedInNewWindow(view) && !isFileDelivererViewerUrl(view.getUrl())) {
                Log.i("EXGATE_LIB", "This url is file-deliverer viewer, and not loaded in new window. We need to load the url in new window!");
                openUrlInNewWindow(view, url);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by prefix against each configured attachment URL; empty entries are skipped because
     * every string starts with "".
     */
    private boolean isAttachmentUrl(String url) {
        for (String attachmentUrl : api.getAttachmentUrlList()) {
            if (!StringUtils.isEmpty(attachmentUrl) && url.startsWith(attachmentUrl)) {
                return true;
            }
        }
        return false;
    }

    private void openUrlInNewWindow(WebView view, String url) {
        // URLはJavaScriptの文字列リテラルとしてエスケープして埋め込む
        String js = "window.open(" + JSONObject.quote(url) + ");";
        // evaluateJavascript exists from KITKAT on; older releases run the same script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(js, null);
        } else {
            view.loadUrl("javascript: " + js);
        }
    }

    private boolean willBeLoadedInNewWindow(WebView view) {
        // The flag stays false until this client's first onPageFinished, so a client that has
        // never completed a page is treated as serving a freshly opened window; the view argument
        // is not consulted.
        return !areAnyPagesLoadedFinished;
    }

    /**
     * A viewer URL shares scheme, host and port with the server URL, has a path under /getfile and
     * has no cf query parameter, so "/getfile?id=1" matches while "/getfile?cf=1" does not.
     * getPort gives -1 when no port is written, so an explicit default port on one side and none
     * on the other do not match.
     */
    private boolean isFileDelivererViewerUrl(String url) {
        Uri targetUrl = Uri.parse(url);
        Uri opengateUrl = Uri.parse(api.getServerUrl());
        return opengateUrl.getScheme().equals(targetUrl.getScheme())
                && opengateUrl.getHost().equals(targetUrl.getHost())
                && opengateUrl.getPort() == targetUrl.getPort()
                && targetUrl.getPath().startsWith("/getfile")
                && targetUrl.getQueryParameter("cf") == null;
    }

    private boolean canLoadInWebView(String url) {
        boolean isHttp = url.startsWith("http:");
        boolean isHttps = url.startsWith("https:");
        boolean isFile = url.startsWith("file:");
        boolean isAbout = url.startsWith("about:");
        return isHttp || isHttps || isFile || isAbout;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A certificate that fails the platform's checks is never accepted
        handler.cancel();
        Log.e("EXGATE_LIB", "OGWebClient#onReceivedSslError(): SSL error " + error.getPrimaryError() + ". canceled.");
    }

    /**
     * ページの読み込みを開始する時に呼ばれます。
     */
    @Override
    public void onPageStarted(WebView view, String urlLoading, Bitmap icon) {
        Log.d("EXGATE_LIB", "OGWebClient" + hashCode() +"#onPageStarted(): " + urlLoading +", WebView hash: " + view.hashCode());
        super.onPageStarted(view, urlLoading, icon);

        // WebViewContextにloading中のurlを記録しておく
        WebViewContext.get(view).urlLoading = urlLoading;

        this.runContentsHook("onPageStarted", urlLoading);

        // Flags are reset on every page start, so within one load a repeated challenge for the
        // same host and realm is not auto-answered again, while a later page gets a fresh
        // automatic attempt.
        basicAuthProceedFlags = new HashMap<String, Boolean>();

        UIUtils.showWebViewProgressIcon(view);

        // Checked here too because loads started by loadUrl do not pass through
        // shouldOverrideUrlLoading; stopping cancels this load and hides the icon shown just
        // above.
        if (shouldOpenInNewWindow(view, urlLoading)) {
            view.stopLoading();
            UIUtils.hideWebViewProgressIcon(view);
        }
    }

    /**
     * ページの読み込み完了時に呼ばれます。
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("EXGATE_LIB", "OGWebClient" + hashCode() +"#onPageFinished(): " + url + ", WebView hash: " + view.hashCode());
        super.onPageFinished(view, url);

        this.runContentsHook("onPageFinished", url);

        UIUtils.hideWebViewProgressIcon(view);

        // Puts the cache mode back to LOAD_DEFAULT after every finished page, undoing any other
        // mode set for the load.
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // From here on willBeLoadedInNewWindow returns false for this client.
        areAnyPagesLoadedFinished = true;
    }

    private void runContentsHook(String timing, String urlLoading) {
        ContentsHookRunner.getInstance().run(timing, urlLoading, menuDto);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d("EXGATE_LIB", "Receive basic auth host: " + host + ", realm: " + realm);
        // Flags are kept per host and realm pair, for example "host#EXGATE_PROXY_AUTH".
        String key = host + "#" + realm;
        Boolean proceeded = basicAuthProceedFlags.get(key);
        if (proceeded == null) {
            proceeded = false;
        }
        // The proxy realm is answered once per load with the proxy credentials; a second challenge
        // in the same load is cancelled instead of retried.
        if (REALM_PROXY_AUTH.equals(realm)) {
            if (!proceeded) {
                Log.d("EXGATE_LIB", "This is EXGATE Proxy auth realm. Proceed with proxy user/pass.");
                handler.proceed(api.getProxyUserId(), api.getProxyPassword());
                proceeded = true;
            } else {
                handler.cancel();
            }
        } else {
            // アプリケーション種別が5の場合は、menuDtoのログインIDとパスワードを自動入力して次のページに進む
            if (menuDto.applicationType == OGConst.APP_TYPE_BASIC_AUTH && !proceeded) {
                Log.d("EXGATE_LIB", "Receive basic auth realm. Proceed with contents user/pass.");

                // realmが「NTLM_VIA_EXGATE_PROXY」の場合は、ログインIDの前にrealmを付加する
                String userNameToSend;
                if (REALM_NTLM_AUTH.equals(realm)) {
                    // For example, loginName "user" under this realm is sent as
                    // "NTLM_VIA_EXGATE_PROXY:user".
                    userNameToSend = realm + ":" + menuDto.loginName;
                } else {
                    userNameToSend = menuDto.loginName;
                }

                handler.proceed(userNameToSend, menuDto.loginPassword);
                proceeded = true;
            } else {
                Log.d("EXGATE_LIB", "Receive basic auth realm. Show user and password input dialog.");
                showBasicAuthDialog(view, handler, host, realm);
            }
        }
        // On the dialog path proceeded stays false, so a later challenge for the same pair opens
        // the dialog again.
        basicAuthProceedFlags.put(key, proceeded);
    }

    private void showBasicAuthDialog(final WebView view, final HttpAuthHandler handler, String host, final String realm) {
        // The dialog is built on the current activity and is not cancelable, so the handler is
        // resolved only through OK or Cancel.
        final View dialogView = api.getCurrentActivity().getLayoutInflater().inflate(R.layout.web_basic_auth_dialog, null);
        // Gives the input fields a white background on GINGERBREAD_MR1 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            dialogView.findViewById(R.id.Web_Basic_Auth_Dialog_tUserName).setBackgroundColor(Color.WHITE);
            dialogView.findViewById(R.id.Web_Basic_Auth_Dialog_tPassword).setBackgroundColor(Color.WHITE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(api.getCurrentActivity());

        builder
        .setTitle(R.string.Web_Basic_Auth_Dialog_title)
        .setView(dialogView)
        .setCancelable(false);

        // "OK"クリック時処理
        builder.setPositiveButton(R.string.bOk, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                String userNameInput = ((EditText)dialogView.findViewById(R.id.Web_Basic_Auth_Dialog_tUserName)).getText().toString();
                String password = ((EditText)dialogView.findViewById(R.id.Web_Basic_Auth_Dialog_tPassword)).getText().toString();

                // realmが「NTLM_VIA_EXGATE_PROXY」の場合は、ユーザIDの前にrealmを付加して送信する
                String userNameToSend;
                if (REALM_NTLM_AUTH.equals(realm)) {
                    // Applies the same realm prefix rule as the automatic path.
                    userNameToSend = realm + ":" + userNameInput;
                } else {
                    userNameToSend = userNameInput;
                }

                // [OKボタン]押下処理
                handler.proceed(userNameToSend, password);
            }});

        // "Cancel"クリック時処理
        builder.setNegativeButton(R.string.bCancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // [キャンセルボタン]押下処理
                handler.cancel();
            }});

        // 上記設定からダイアログを生成
        AlertDialog dialog = builder.create();
        // ダイアログを表示する
        dialog.show();
    }



    /**
     * Method called when an error occurs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("EXGATE_LIB", "OGWebClient" + hashCode() + "#onReceivedError failingUrl: " + failingUrl + ", errorCode: " + errorCode + ", description: " + description + ", WebView hash: " + view.hashCode());

        // When an HTTPS connection fails with an unknown error, try to send request with
        // the other ssl connector
        boolean isHttpsFailingUrl = (failingUrl != null && failingUrl.startsWith("https://"));
        // A switch is attempted only for ERROR_UNKNOWN on an https URL, while LocalProxy reports
        // no earlier switch and the menu is forwarded through the proxy.
        boolean switchSSLConnectorType = (
                errorCode == WebViewClient.ERROR_UNKNOWN && isHttpsFailingUrl
                && !LocalProxy.isSSLConnectorTypeSwitched && api.useProxyForward(menuDto));

        if (switchSSLConnectorType) {
            view.stopLoading();
            // Replaces the failing content with a blank page before switching the connector and
            // restarting the proxy; the cast requires the current activity to be a
            // WebViewActivity.
            view.loadData("", "text/html; charset=utf-8", "utf-8");
            LocalProxy.switchSSLConnectorType();
            ((WebViewActivity)api.getCurrentActivity()).restartLocalProxy();
        } else {
            // Any other error shows error.html and resets the connector type, so the next
            // ERROR_UNKNOWN may try a switch again.
            view.stopLoading();
            loadErrorPage(view);
            LocalProxy.resetSSLConnectorType();
        }
        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    /**
     * エラー画面を表示します
     */
    private void loadErrorPage(WebView webView) {
        // Reads the error.html asset into a string and loads it as UTF-8 HTML.
        webView.loadData(
                ResourceUtils.getAssetAsString(api.getCurrentActivity(), "error.html"),
                "text/html; charset=utf-8",
                "utf-8");
    }
}
