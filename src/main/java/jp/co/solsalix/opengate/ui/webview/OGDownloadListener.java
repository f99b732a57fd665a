/*
 * Handles downloads started by a WebView. It rejects URLs that cannot be parsed, reopens target
 * links that came without a MIME type through window.open in page script, and checks other
 * downloads against MimeTypes and FileInteraction before handing them to URLDownloader. Rejections
 * are shown as toasts posted through a Handler, which needs the activity to be an
 * AbstractBaseActivity. The WebViewContext of the WebView supplies the URL currently loading,
 * which is how a target anchor is told apart from the page's own navigation.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.Activity;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.norsatix.log.Log;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity;
import jp.co.solsalix.opengate.ui.util.FileInteraction;
import jp.co.solsalix.opengate.ui.util.UIUtils;
import jp.co.solsalix.opengate.ui.util.URLDownloader;

public class OGDownloadListener implements DownloadListener {

    private WebView webView;

    private Activity activity;

    public OGDownloadListener(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength) {

        // urlLoading is used both in the log line and in the target-anchor test below, where it is
        // compared with url.
        WebViewContext webViewContext = WebViewContext.get(webView);
        Log.d("EXGATE_LIB", "OGDownloadListener" + hashCode() + "#onDownloadStart: " + url + ", WebView hash: " + webView.hashCode() + ", WebView url loading: " + webViewContext.urlLoading);

        // The progress icon is hidden before branching, so it is cleared whichever path runs,
        // including the early return for a bad URL.
        UIUtils.hideWebViewProgressIcon(webView);

        if (parseUrl(url) == null) {
            showMessageDownloadNotAllowed();
            return;
        }

        // True only when the server sent a non-blank MIME type; null, empty or whitespace-only
        // values all count as no type.
        final boolean isContentTypeByNavigation = !((mimeType == null) || mimeType.trim().equals(""));

        // targetのURLによって処理を振り分ける。
        // isTargetUrlOpen == true のときはtarget anchor
        final boolean isTargetUrlOpen =
                (url != null) && !url.equals(webViewContext.urlLoading);

        // Only a response with no type, for a URL other than the one loading, is reopened as a new
        // window, e.g. mimeType "" with url differing from urlLoading. A typed response always
        // goes to the download checks, even when the URL differs.
        if (!isContentTypeByNavigation && isTargetUrlOpen) {
            // JavaScript文字列リテラル用にエスケープ
            String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
            webView.loadUrl("javascript: window.open('" + escapedUrl + "');");

        } else {
            if (isDownloadAllowed(mimeType)) {
                if (isFileInteractionAvailable(mimeType)) {
                    doDownload(url, mimeType, contentLength);
                } else {
                    showMessageFileInteractionNotAvailable(mimeType);
                }
            } else {
                showMessageDownloadNotAllowed();
            }
        }
    }

    private URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.w("EXGATE_LIB", e);
            return null;
        }
    }

    private void doDownload(
            String url,
            String mimeType,
            long contentLength) {
        URLDownloader downloader = new URLDownloader(
                activity,
                url,
                mimeType,
                contentLength,
                webView.getSettings().getUserAgentString());
        downloader.execute();
    }

    private void showMessageDownloadNotAllowed() {
        // new Handler() binds to the calling thread's looper, so the toast runs on a later pass of
        // that loop rather than inside the download callback.
        new Handler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        ((AbstractBaseActivity) activity).showToast(R.string.msgDownloadNotAllowed);
                    }
                }
        );
    }

    private boolean isDownloadAllowed(String mimeType) {
        return MimeTypes.isDownloadAllowed(mimeType);
    }

    private boolean isFileInteractionAvailable(String mimeType) {
        return FileInteraction.available(mimeType);
    }

    private void showMessageFileInteractionNotAvailable(String mimeType) {
        final String fileInteractionNotAvailableErrorMessage =
                FileInteraction.getMessageWhenNotAvailable(mimeType);

        // When FileInteraction has no message for this type, nothing is shown and the download is
        // dropped silently.
        if (fileInteractionNotAvailableErrorMessage == null) {
            return;
        }

        new Handler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        ((AbstractBaseActivity) activity).showToast(fileInteractionNotAvailableErrorMessage);
                    }
                }
        );
    }
}
