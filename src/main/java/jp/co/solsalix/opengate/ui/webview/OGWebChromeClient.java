/*
 * Chrome client for a main WebView and the popup WebViews it opens. It drives the progress icon,
 * injects the menu's JavaScript once per URL for JS-auth apps, and turns window.open requests into
 * stacked dialog views laid over the activity's Web_vLayout. Popup dialogs are kept newest-first,
 * and each popup WebView's tag points back to its dialog view, which is how closing, top-dialog
 * removal and reset find their views. JavaScript dialog results are collected so cancelJsResults
 * can cancel them together. The activity captured at construction must be a WebViewActivity for
 * popups to be created.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class OGWebChromeClient extends WebChromeClient {

    /**
     * 同じURLの複数起動を防ぐためのjavaScriptの実行済みフラグです。
     */
    private Map<String, Boolean> jsExecutedFlags = new HashMap<>();

    private MenuDto menuDto;
    private OpenGateAPI openGate;

    /**
     * Popup dialog views still shown, newest at index 0; addDialog inserts at the front and
     * removeDialog removes by equality.
     */
    private List<View> dialogs = new ArrayList<>();

    /**
     * Captured once from openGate when the client is built, so popups are inflated into this
     * activity even if openGate's current activity changes later.
     */
    private Activity currentWebViewActivity = null;

    /**
     * Every JsResult passed to the four JS dialog callbacks; the list only empties when
     * cancelJsResults runs.
     */
    private List<JsResult> jsResults = new ArrayList<>();

    /**
     * Created on the constructing thread and passed to WebViewReset whenever a popup is torn down.
     */
    private Handler handler;

    public OGWebChromeClient(MenuDto menuDto, OpenGateAPI openGate) {
        this.menuDto = menuDto;
        this.openGate = openGate;
        this.currentWebViewActivity = openGate.getCurrentActivity();
        this.handler = new Handler();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.d("EXGATE_LIB", "OGWebChromeClient#onProgressChanged: " + view.getUrl() + ", WebView hash: " + view.hashCode());

        // Only the 100% update hides the icon and runs the page scripts; every lower value shows
        // the icon, so a new load turns it back on.
        if (newProgress == 100) {

            Log.d("EXGATE_LIB", "OGWebChromeClient#onProgressChanged(100%): " + view.getUrl());

            UIUtils.hideWebViewProgressIcon(view);

            if (menuDto.applicationType == OGConst.APP_TYPE_JS_AUTH) {
                executeJs(view);
            }

            // evaluateJavascript needs API 19, so below that the download attribute is left on
            // anchors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                removeAnchorsDownloadAttr(view);
            }
        } else {
            Log.d("EXGATE_LIB", "OGWebChromeClient#onProgressChanged(" + newProgress + "%): " + view.getUrl());

            UIUtils.showWebViewProgressIcon(view);
        }

        super.onProgressChanged(view, newProgress);
    }

    private void removeAnchorsDownloadAttr(WebView view) {
        view.evaluateJavascript(
                ResourceUtils.getAssetAsString(openGate.getCurrentActivity(), "remove-anchors-download-attr.js"),
                null);
    }

    private void executeJs(WebView view) {
        if (StringUtils.isEmpty(menuDto.redirectHtml)) {
            Log.w("EXGATE_LIB", "JavaScript is not set. cancel execute.");
            return;
        }

        // Flags are keyed by URL and never cleared, so a URL handled once in this client's
        // lifetime skips the script on later visits.
        Boolean b = jsExecutedFlags.get(view.getUrl());
        if ((b != null) && b) {
            Log.w("EXGATE_LIB", "JavaScript is already executed on this page. cancel execute. URL: " + view.getUrl());
            return;
        }

        // Before API 19 the script runs by loading a javascript: URL; from API 19 it goes through
        // evaluateJavascript.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl(UIUtils.createJsUrl(menuDto, openGate));
        } else {
            executeJsKitKat(view);
        }

        Log.w("EXGATE_LIB", "JavaScript executed. URL: " + view.getUrl());
        // The flag is set as soon as the script is started, not when it finishes, so a script that
        // fails is not retried for that URL.
        jsExecutedFlags.put(view.getUrl(), true);
    }

    private void executeJsKitKat(WebView view) {
        view.evaluateJavascript(UIUtils.createJsBody(menuDto, openGate), null);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

        // Returns true after passing the new popup WebView back through the transport message, so
        // the page's window.open receives that view.
        WebView newWebView = addNewDialog();

        WebView.WebViewTransport transport =
                (WebView.WebViewTransport) resultMsg.obj;

        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    private WebView addNewDialog() {
        final View dialog = currentWebViewActivity.getLayoutInflater().inflate(
                R.layout.web_dialog, null);

        WebView subWebView = getSubWebView(dialog);

        WebViewSetup.setup(
                subWebView,
                menuDto,
                this,
                openGate);

        // The tag links the popup WebView to its dialog view; onCloseWindow, removeTopDialog and
        // resetSubWebView all read it back.
        subWebView.setTag(dialog);

        // A download started in a popup closes that popup first, then runs the normal download
        // handling against the popup's WebView.
        subWebView.setDownloadListener(new OGDownloadListener(subWebView, currentWebViewActivity) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                removeDialog(dialog);
                super.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });

        //exgateJSI の登録
        subWebView.addJavascriptInterface((WebViewActivity) currentWebViewActivity, "exgateJSI");

        ImageButton bClose = dialog.findViewById(R.id.Web_Dialog_bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDialog(dialog);
            }
        });

        addDialog(dialog);

        return subWebView;
    }

    private void addDialog(View dialog) {
        ((ViewGroup) currentWebViewActivity.findViewById(R.id.Web_vLayout))
                .addView(dialog, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Inserting at index 0 keeps the newest popup first, which getTopWebView relies on.
        dialogs.add(0, dialog);
    }

    private void removeDialog(View dialog) {
        UIUtils.hideWebViewProgressIcon(getSubWebView(dialog));
        // Reset runs while the WebView's tag is still set, since resetSubWebView finds the
        // container inside the dialog through that tag.
        resetSubWebView(getSubWebView(dialog));

        ((ViewGroup) currentWebViewActivity.findViewById(R.id.Web_vLayout)).removeView(dialog);

        dialogs.remove(dialog);
    }

    @Override
    public void onCloseWindow(WebView webView) {

        View dialog = (View) webView.getTag();
        if (dialog != null) {
            removeDialog(dialog);
        }

        Log.d("EXGATE_LIB", "OGWebChromeClient#onCloseWindow(): called");

        super.onCloseWindow(webView);
    }

    private void resetSubWebView(WebView subWebView) {
        WebViewReset.reset(subWebView, handler);
        ((ViewGroup) ((View) subWebView.getTag())
                .findViewById(R.id.Web_Dialog_vLayout))
                .removeView(subWebView);
    }

    private WebView getSubWebView(View dialog) {
        return dialog.findViewById(R.id.Web_Dialog_vWeb);
    }

    public void removeAllSubWebView() {
        // removeDialog()がdialogsを変更するためコピーを走査する
        for (View dialog : new ArrayList<>(dialogs)) {
            removeDialog(dialog);
        }
    }

    public WebView getTopWebView() {
        if (dialogs.size() == 0) {
            return null;
        }
        // Index 0 is the most recently opened popup still shown.
        return getSubWebView(dialogs.get(0));
    }

    public void removeTopDialog() {
        WebView webView = getTopWebView();
        if (webView == null) {
            return;
        }
        removeDialog((View) webView.getTag());
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Each callback records its result and then falls through to the default handling; results
        // stay in the list whether or not the dialog was answered.
        jsResults.add(result);
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        jsResults.add(result);
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        jsResults.add(result);
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        jsResults.add(result);
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void cancelJsResults() {
        // Cancels every collected result in turn, then empties the list so a later call does not
        // cancel them again.
        for (JsResult result : jsResults) {
            result.cancel();
        }
        jsResults.clear();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // The user answers for each origin; nothing is remembered
        new AlertDialog.Builder(currentWebViewActivity)
                .setMessage(currentWebViewActivity.getString(R.string.msgGeolocationPrompt, origin))
                .setPositiveButton(R.string.bOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(R.string.bCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Deprecated
    @Override
    public void onExceededDatabaseQuota(
            String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {

        super.onExceededDatabaseQuota(url, databaseIdentifier,
                currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);

        // 1048576 bytes is one MiB, so the quota becomes 5,242,880 bytes whatever size was
        // requested.
        final int _5MB = 1048576 * 5;

        quotaUpdater.updateQuota(_5MB);

    }


}
