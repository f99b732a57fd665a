/*
 * Shows one menu entry's web content in an embedded WebView and handles what the page triggers:
 * file uploads and camera capture, downloads, calls from page script, back navigation and session
 * timeout. The entry's MenuDto comes from the base class's store or the saved state, and it
 * decides how content is loaded. When proxy forwarding is enabled for the entry, content loading
 * waits for a LocalProxy. Broadcasts for that proxy's start and stop drive the WebView proxy
 * settings, the resume of the WebView and the first content load, keyed on the current proxy's
 * hash code. A single pending upload callback per chooser style is kept in a field until
 * onActivityResult completes it.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norsatix.exgate.lib.api.download.Downloader;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.timeout.TimeoutManager;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.proxy.Config;
import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.exgate.lib.proxy.ProxySettings;
import com.norsatix.exgate.lib.proxy.remoteproxy.ForwardProxyConfig;
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;
import com.norsatix.exgate.lib.proxy.remoteproxy.ReverseProxyConfig;
import com.norsatix.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.FileInteraction;
import jp.co.solsalix.opengate.ui.util.UIUtils;
import jp.co.solsalix.opengate.ui.webview.OGDownloadListener;
import jp.co.solsalix.opengate.ui.webview.OGWebChromeClient;
import jp.co.solsalix.opengate.ui.webview.OGWebClient;
import jp.co.solsalix.opengate.ui.webview.WebViewContext;
import jp.co.solsalix.opengate.ui.webview.WebViewReset;
import jp.co.solsalix.opengate.ui.webview.WebViewSetup;

public class WebViewActivity extends AbstractBaseActivity implements Downloader{
	/**
	 * Created while the activity is being constructed, so posted runnables run on the UI thread;
	 * JavaScript interface calls use it to get off the WebView's background thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Content URI of the file the most recent camera intent writes into; a camera result hands
	 * this value back to the page.
	 */
	private Uri tempFileUri;
	/**
	 * Kept so that startContents can choose between restoring the saved WebView state and loading
	 * the content afresh.
	 */
	private Bundle savedInstanceState;
	private WebView webView;
	private OGWebChromeClient ogWebChromeClient;

	private MenuDto menuDto;

	private final static int FILECHOOSER_REQUEST_CODE = 1;
	private final static int FILECHOOSER_REQUEST_CODE_L = 2;

	/**
	 * Pending upload callback for the pre-Lollipop openFileChooser path; at most one is held, and
	 * it is set to null once it has been given a value.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending upload callback for onShowFileChooser; it follows the same single-pending rule as
	 * mUploadMessage.
	 */
	private ValueCallback<Uri[]> mUploadMessageL;

	private LocalProxy localProxy;

	/**
	 * Cleared after the first start broadcast, so later proxy starts (from onResume) re-apply the
	 * proxy without reloading the page. procRestartLocalProxy sets it again so that a restart
	 * reloads the content.
	 */
	private boolean shouldAccessContentsAfterStartLocalProxy = true;

	/*
	 * ***************************
	 * LocalProxy
	 * ***************************
	 */
	private static int LOCAL_PROXY_PORT_NOT_SET = -1;
	/**
	 * Stays at -1 until a start broadcast reports a port. While it is -1 and forwarding is
	 * enabled, every onResume starts a new proxy.
	 */
	private int localProxyPort = LOCAL_PROXY_PORT_NOT_SET;
	private BroadcastReceiver broadcastReceiver = null;

	/**
	 * Set only by procRestartLocalProxy; the stop broadcast reads it to decide whether a new proxy
	 * is started once the old one has stopped.
	 */
	private boolean shouldRestartLocalProxyAfterStop = false;

	/**
	 * @category Activity lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here. The chrome client must exist before setupWebView passes it on.
		// Both must exist before isValid, because its back() resets the WebView and the chrome
		// client. When isValid fails, the activity is already finishing, so no listener, interface
		// or content load is set up.
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.web);
		menuDto = (MenuDto)super.getStoreObject("og.menu.dto");
		restoreMenuDto();

		setupWebChromeClient();
		setupWebView();
		if(isValid() == false){
			return;
		}

		setupDownloadListener();
		setupJavaScriptInterface();

		startContentsOrLocalProxy();
	}

	private void restoreMenuDto() {
		// The store value takes precedence; the saved bundle is consulted only after a recreation
		// and only when the store returned nothing.
		if(savedInstanceState == null) return;
		if(menuDto != null) return;

		MenuDto menuDto = (MenuDto)savedInstanceState.getSerializable("og.menu.dto");
		if(menuDto != null) {
			this.menuDto = menuDto;
		}
	}

	/**
	 * @category Activity lifecycle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// The DTO is written back under the same key restoreMenuDto reads. The WebView state lets
		// startContents call restoreState instead of reloading.
		outState.putSerializable("og.menu.dto", menuDto);
		webView.saveState(outState);
	}

	/**
	 *
	 * @category Initialize related
	 */
	private void setupWebChromeClient() {
		// Both variants of the client have the same three legacy openFileChooser overloads. The
		// two shorter ones pass empty strings to the three-argument form, so only that form and
		// onShowFileChooser differ between them.
		if(api.canUploadFile()){
			ogWebChromeClient = new OGWebChromeClient(menuDto, this.api) {
				@SuppressWarnings("unused")
				public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
					openFileChooser(uploadMsg, acceptType, "");
				}

				@SuppressWarnings("unused")
				public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
					openFileChooser(uploadMsg, "", "");
				}

				@Override
				public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture ) {
					// A callback left from an earlier chooser is answered with null first, so the
					// page's earlier request ends with no file before the new callback replaces
					// it.
					if (mUploadMessage != null) {
						mUploadMessage.onReceiveValue(null);
						mUploadMessage = null;
					}
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("*/*");
					i.addCategory(Intent.CATEGORY_OPENABLE);
					try {
						startActivityForResult(Intent.createChooser(i, getString(R.string.Web_chooseFile)), FILECHOOSER_REQUEST_CODE);
					} catch (android.content.ActivityNotFoundException ex) {
						Log.w("EXGATE_LIB", ex);
						// No chooser could be started, so nothing will reach onActivityResult;
						// dropping the callback keeps a stale one from being answered later.
						mUploadMessage = null;
					}
				}

				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
					// For Android >= 5.0
					if (mUploadMessageL != null) {
						mUploadMessageL.onReceiveValue(null);
						mUploadMessageL = null;
					}
					mUploadMessageL = filePathCallback;

					// The page's own chooser intent is wrapped, and a camera capture intent is
					// offered next to it as an initial intent. Creating the camera intent also
					// creates the empty target file and sets tempFileUri.
					final Intent chooserIntent = fileChooserParams.createIntent();

					// Android標準のカメラintent
					Intent intentCam = createCameraIntent();

					// ファイル選択intentにカメラのintentを追加
					Intent chooser = Intent.createChooser(chooserIntent, getString(R.string.Web_chooseFile));
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCam });

					try {
						startActivityForResult(chooser, FILECHOOSER_REQUEST_CODE_L);
					} catch (android.content.ActivityNotFoundException ex) {
						Log.w("EXGATE_LIB", ex);
						mUploadMessageL = null;
						// Returning false tells the WebView that no chooser is shown, and the
						// cleared field stops onActivityResult from answering it. Returning true
						// below means the callback will be completed in onActivityResult.
						return false;
					}
					return true;
				}
			};
		}else{
			ogWebChromeClient = new OGWebChromeClient(menuDto, this.api) {
				@SuppressWarnings("unused")
				public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
					openFileChooser(uploadMsg, acceptType, "");
				}

				@SuppressWarnings("unused")
				public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
					openFileChooser(uploadMsg, "", "");
				}

				@Override
				public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture ) {
					showFileUploadNotAllowedMessage();
				}

				@Override
				@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
					// For Android >= 5.0
					showFileUploadNotAllowedMessage();
					// Uploads are disabled for this API, so a toast is shown and false tells the
					// WebView that no chooser was opened.
					return false;
				}

				private void showFileUploadNotAllowedMessage() {
					showToast(R.string.msgFileUploadNotAllowed);
				}
			};
		}
	}

	private void setupWebView() {
		webView = findViewById(R.id.Web_vWeb);
		WebViewSetup.setup(webView, menuDto, ogWebChromeClient, api);
	}

	private boolean isValid() {
		if(menuDto == null) {
			Log.d("EXGATE_LIB", getClass().getSimpleName() + "/MenuDto is null! Back to previous page.");
			back();
			return false;
		}
		return true;
	}

	private void setupDownloadListener(){
		webView.setDownloadListener(new OGDownloadListener(webView, this));
	}

	private void setupJavaScriptInterface(){
		webView.addJavascriptInterface(this, "exgateJSI");
	}

	private void startContentsOrLocalProxy() {
		if(api.proxyForwardEnabled(menuDto)) {
			shouldAccessContentsAfterStartLocalProxy = true;
			registerReceiverForLocalProxy();
		}else{
			try {
				startContents();
			} catch (Exception e) {
				Log.e("EXGATE_LIB", e.getMessage(), e);
				alert(getString(R.string.msgUnknownError), null);
			}
		}
	}

	private Intent createCameraIntent() {
		// The file name comes from the current time down to the second, such as a name ending in
		// _143015.jpg; a second capture in the same second reuses the existing file.
		String timeStamp =  new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName =  timeStamp+".jpg";
		File imgFile = createTempFile(imageFileName);
		tempFileUri = FileProvider.getUriForFile(this, "jp.co.solsalix.opengate.kccs.provider", imgFile);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
		// The write grant lets the camera app write into the app-private file behind the
		// FileProvider URI.
		intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
		return intent;
	}

	private File createTempFile(String imageFileName) {
		// Files go under a temp directory in the app's files dir; onDestroy calls deleteTempDir
		// when the activity is destroyed. An existing file is returned as is, and an IOException
		// is rethrown unchecked.
		File tempFile = new File(getFilesDir(), "temp/"+imageFileName);
		if (!tempFile.exists()) {
			try {
				tempFile.getParentFile().mkdirs();
				tempFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return tempFile;
	}


	/**
	 * @category LocalProxy related
	 */
	private void registerReceiverForLocalProxy() {
		// Broadcasts whose hashCode extra differs from the current localProxy's hash code are
		// ignored, so events from a proxy that has been replaced or stopped cannot change state.
		// With no proxy the current value is -1.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("EXGATE_LIB", "BroadcastReceiver#onReceive(): action -> " + intent.getAction());
				int hashCode = intent.getExtras().getInt("hashCode");
				int currentHashCode = (localProxy != null ? localProxy.hashCode() : -1);
				if(hashCode != currentHashCode){
					Log.d("EXGATE_LIB", "Hash codes in broadcast intent and current LocalProxy are not same. The broadcast ignored.");
					return;
				}
				try{
					// The prefix test catches both the start and start.failure actions, and the
					// else branch handles stop and stop.failure. On failure the port is reset, so
					// setupForwardProxy falls back to the configured forward proxy URL instead of
					// localhost.
					if(intent.getAction().startsWith("jp.co.solsalix.exgate.proxy.start")){
						if("jp.co.solsalix.exgate.proxy.start".equalsIgnoreCase(intent.getAction())) {
							localProxyPort = intent.getExtras().getInt("localProxyPort");
						}else if("jp.co.solsalix.exgate.proxy.start.failure".equalsIgnoreCase(intent.getAction())) {
							localProxyPort = LOCAL_PROXY_PORT_NOT_SET;
						}
						setupForwardProxy();
						resumeWebView();
						if(shouldAccessContentsAfterStartLocalProxy) {
							startContents();
						}
						shouldAccessContentsAfterStartLocalProxy = false;
					}else{
						// After any stop event the WebView proxy setting is reset. A new proxy is
						// started only when a restart was requested, and its start broadcast then
						// reloads content because procRestartLocalProxy set the access flag.
						ProxySettings.resetProxy(WebViewActivity.this);
						if(shouldRestartLocalProxyAfterStop) {
							shouldRestartLocalProxyAfterStop = false;
							startLocalProxy();
						}
					}
				}catch(Exception e){
					Log.e("EXGATE_LIB", e.getMessage(), e);
					alert(getString(R.string.msgUnknownError), null);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.co.solsalix.exgate.proxy.start");
		intentFilter.addAction("jp.co.solsalix.exgate.proxy.start.failure");
		intentFilter.addAction("jp.co.solsalix.exgate.proxy.stop");
		intentFilter.addAction("jp.co.solsalix.exgate.proxy.stop.failure");
		intentFilter.addCategory("default");
		// Not exported, so only broadcasts from this app reach the receiver.
		ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void startContents() throws Exception {
		// After a recreation the saved history is restored with caching turned off instead of
		// loading anything. Otherwise, when the entry asks for a logout first and has a logout
		// URL, the content load waits for that logout.
		if(savedInstanceState != null) {
			Log.d("EXGATE_LIB", "WebViewActivity#startContents():, WebView hash: " + webView.hashCode());
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.restoreState(savedInstanceState);
		}else{
			if(menuDto.shouldLogoutBeforeLoad && !StringUtils.isEmpty(menuDto.logoutUrl)) {
				logoutFromContent();
			}else{
				loadContents();
			}
		}
	}

	private void loadContents() throws Exception {
		// Basic-auth, web-redirect and JS-auth entries load only the site URL, while web-direct
		// entries go through setDirectRequest. Any other application type loads nothing.
		if(menuDto.applicationType == OGConst.APP_TYPE_BASIC_AUTH || menuDto.applicationType == OGConst.APP_TYPE_WEB_REDIRECT){
			api.loadSiteUrlOnly(webView, menuDto);
		}else if(menuDto.applicationType == OGConst.APP_TYPE_WEB_DIRECT){
			api.setDirectRequest(webView, menuDto);
		}else if(menuDto.applicationType == OGConst.APP_TYPE_JS_AUTH){
			api.loadSiteUrlOnly(webView, menuDto);
		}
	}

	/**
	 * コンテンツ読み込み前にログアウトする。
	 */
	private void logoutFromContent() {
		// オフスクリーンのWebViewでログアウトURLを読み込む。
		final WebView forLogout = new WebView(this);
		// The logout page loads in a second, invisible WebView set up like the main one, so the
		// user never sees it. It is removed and reset once loading ends or fails.
		final ViewGroup vg = findViewById(R.id.Web_vLayout);
		vg.addView(forLogout);
		forLogout.setVisibility(View.INVISIBLE);
		WebViewSetup.setup(forLogout, menuDto, ogWebChromeClient, api);

		final OGWebClient webClient = new OGWebClient(menuDto, api, ogWebChromeClient) {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the content is still loaded, so a failed logout does not block
				// the entry.
				try{
					Log.e("EXGATE_LIB", "Logout failure. Load contents.");
					loadContents();
				}catch(Exception e){
					throw new RuntimeException(e);
				}
				vg.removeView(forLogout);
				resetWebview(forLogout);
			}
		};

		forLogout.setWebViewClient(webClient);
		forLogout.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				// Progress 100 is taken as the logout page having finished, and it triggers the
				// real content load in the main WebView.
				if(newProgress == 100){
					try{
						Log.d("EXGATE_LIB", "Logout complete. Load contents.");
						loadContents();
					}catch(Exception e){
						throw new RuntimeException(e);
					}
					vg.removeView(forLogout);
					resetWebview(forLogout);
				}
			}
		});
		forLogout.loadUrl(api.decorateURL(menuDto, menuDto.logoutUrl));
	}

	/**
	 * Methods exposed to page script as exgateJSI run on a WebView thread, so work that touches
	 * the activity is posted to the UI handler.
	 */
	@JavascriptInterface
	public void backToMenu(){
		handler.post(new Runnable(){
			@Override
			public void run(){
				back();
			}
		});
	}

	@JavascriptInterface
	public void clearCookies() {
		handler.post(new Runnable(){
			@Override
			public void run(){
				UIUtils.clearCookies(WebViewActivity.this);
				showToast(R.string.msgClearCookie);
			}
		});
	}

	/**
	 * When the API is in password-change-only mode a logout follows; otherwise it returns to the
	 * menu through backToMenu's posted back(). The menuId argument is not read.
	 */
	@JavascriptInterface
	public void onPasswordChanged(String menuId) {
		if(api.isPasswordChangeOnly()) {
			logout("LOGOUT");
		}else{
			backToMenu();
		}
	}

	private void startLocalProxy() {
		try {
			Config config = new Config();
			// Both blocks can match. When both do, the forward block runs last and overwrites the
			// reverse settings, so forward takes precedence.
			if(api.useProxyForwardAsReverseDynamic(menuDto)) {
				ReverseProxyConfig proxyConfig = new ReverseProxyConfig();
				proxyConfig.url = api.getProxyForwardURLAsReverseDynamic();
				config.remoteProxyType = RemoteProxyType.REVERSE;
				config.remoteProxyConfig = proxyConfig;
			}
			if(api.useProxyForward(menuDto)) {
				URL url =  new URL(api.getProxyForwardURL());
				String host = url.getHost();
				// URL.getPort returns -1 when the URL has no explicit port, so a forward proxy URL
				// without one uses port 80.
				int port = url.getPort() > 0 ? url.getPort() : 80;
				ForwardProxyConfig proxyConfig = new ForwardProxyConfig();
				proxyConfig.host = host;
				proxyConfig.port = port;
				proxyConfig.shouldTransformHttpToHttps = api.shouldTransformHttpToHttps();
				config.remoteProxyType = RemoteProxyType.FORWARD;
				config.remoteProxyConfig = proxyConfig;
			}
			// User-Agent is added before addProxyAuthHeader, because that method may replace it
			// with a version that has the auth token appended.
			HashMap<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("User-Agent", webView.getSettings().getUserAgentString());
			addProxyAuthHeader(customHeaders);
			customHeaders.put("X-Exgate-Available-Viewers", "pdf");
			// The contents-id header is sent only when the entry's id differs from the default id.
			if(menuDto.idContents != OGConst.DEFAULT_ID_CONTENTS) {
				customHeaders.put("X-Exgate-Contents-Id", String.valueOf(menuDto.idContents));
			}
			config.customHeaders = customHeaders;
			// The page the proxy serves on errors is read from the error.html asset each time
			// getContent is called.
			LocalProxy.setErrorPage(new LocalProxy.ErrorPage() {
				@Override public String getContent() {
					return ResourceUtils.getAssetAsString(WebViewActivity.this, "error.html");
				}
			});
			// The new proxy becomes the current one at once. Its hash code is what the receiver
			// compares against, so broadcasts from any earlier proxy are ignored from here on.
			localProxy = LocalProxy.startNew(config);
		} catch (Exception e) {
			Log.e("EXGATE_LIB", e.getMessage(), e);
			alert(getString(R.string.msgUnknownError), null);
		}
	}

	private void addProxyAuthHeader(HashMap<String, String> customHeaders) {
		String key = api.getProxyForwardAuthHeaderKey();
		String value = api.createProxyAuthToken();

		// A key matching user-agent in any case puts the token into the User-Agent value after a
		// space instead of adding a separate header, with the WebView's agent first and the token
		// last.
		if("user-agent".equals(key.toLowerCase())) {
			String newUA = webView.getSettings().getUserAgentString() + " " + value;
			customHeaders.put("User-Agent", newUA);
		}else {
			customHeaders.put(key, value);
		}
	}

	private void stopLocalProxy() {
		if(localProxy != null) {
			localProxy.stop();
		}
	}

	private void setupForwardProxy() throws Exception {
		// When a local port is known, the WebView is sent to the local proxy on localhost.
		// Otherwise, such as after a start failure, it uses the configured forward proxy URL
		// directly.
		if(localProxyPort != LOCAL_PROXY_PORT_NOT_SET){
			ProxySettings.setProxy(this, "localhost", localProxyPort);
		}else{
			ProxySettings.setProxy(this, api.getProxyForwardURL());
		}
	}

	/**
	 * @category Download related
	 */
	@Override
	public void onDownloadFinish(final String url, final String filePath, final String mimeType){
		// The downloaded file is handed on to be opened first. If the download came from the
		// entry's site or login URL itself, the WebView has nothing left to show, so the activity
		// leaves.
		FileInteraction.start(this, filePath, mimeType);
		// メニューコンテンツをダウンロードした場合は遷移元に戻す
		if(isStartPageUrl(url)){
			back();
		}
	}

	/**
	 * WebViewのリソースを解放する。
	 * @category WebView related
	 */
	private void resetWebview(WebView webView) {
		// Used for both the main WebView and the off-screen logout WebView.
		WebViewReset.reset(webView, handler);
		unregisterForContextMenu(webView);
	}

	/**
	 * After this call webView is null. pauseWebView and resumeWebView check for that, so lifecycle
	 * callbacks after back() do nothing to it.
	 */
	private void resetWebview() {
		resetWebview(webView);

		ViewGroup vg = findViewById(R.id.Web_vLayout);
		vg.removeView(webView);
		ogWebChromeClient.removeAllSubWebView();
		ogWebChromeClient.cancelJsResults();
		webView.pauseTimers();
		webView = null;
	}

	/**
	 * The strings must match exactly: a trailing slash or an added query makes the URL count as a
	 * normal download.
	 */
	private boolean isStartPageUrl(String url){
		return (url.equals(menuDto.siteUrl) || url.equals(menuDto.loginUrl));
	}

	/**
	 * Tears down the WebView and WebViewContext before finish(). TimeoutManager.isChangingActivity
	 * is set afterwards to mark the switch.
	 */
	public void back(){
		resetWebview();
		WebViewContext.removeAll();
		finish();
		TimeoutManager.isChangingActivity = true;
	}

	/**
	 * @category Options menu
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.web_menu, menu);
		setupOptionMenuItems(menu);
		return true;
	}

	private void setupOptionMenuItems(Menu menu) {
		// The items are removed only when the launch intent has the isUsedAsApp extra set to true.
		// Without extras, or with the extra false, the full menu stays.
		Bundle extras = getIntent().getExtras();
		if(extras == null) return;
		boolean isAppMode = getIntent().getExtras().getBoolean("og.intent.extra.isUsedAsApp", false);
		if(! isAppMode) return;

		// メニューから独自操作用項目を外す
		menu.removeItem(R.id.Web_Menu_back);
		menu.removeItem(R.id.Web_Menu_forward);
		menu.removeItem(R.id.Web_Menu_stop);
	}

	/**
	 * Navigation items act on the top WebView, which is a sub WebView when the chrome client has
	 * one open and the main WebView otherwise. Each handled item returns true even when it cannot
	 * go back or forward.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.Web_Menu_back:
			if(getTopWebView().canGoBack()) {
				goBack(getTopWebView());
			}
			return true;

		case R.id.Web_Menu_back_to_menu:
			back();
			return true;

		case R.id.Web_Menu_forward:
			if(getTopWebView().canGoForward()) {
				getTopWebView().goForward();
			}
			return true;

		case R.id.Web_Menu_reload:
			getTopWebView().reload();
			return true;

		case R.id.Web_Menu_stop:
			getTopWebView().stopLoading();
			return true;
		}
		return false;
	}


	/**
	 * @category Back button operations
	 */
	private WebView getTopWebView() {
		WebView topWebView = ogWebChromeClient.getTopWebView();
		return topWebView == null ? webView : topWebView;
	}

	/**
	 * The main WebView's history is used only while the chrome client has no sub WebView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	//戻るボタン

			WebView webView = ogWebChromeClient.getTopWebView();
			if(webView == null){
				if(this.webView.canGoBack()) {
					goBack(this.webView);
					return true;
				}else{
					back();
					// With no history left, the activity leaves through back() and the key still
					// goes on to the superclass.
					return super.onKeyDown(keyCode, event);
				}
			}
			if (webView.canGoBack()) {
				goBack(webView);
			} else {
				// A sub WebView with no history is closed by removing the top dialog instead of
				// leaving the activity.
				ogWebChromeClient.removeTopDialog();
			}
			return true;    // 常に true を返す
		}
		return super.onKeyDown(keyCode, event);	 // 戻る以外は親へまかせる
	}

	private void goBack(WebView webView) {
		Log.d("EXGATE_LIB", "WebViewActivity#goBack():, WebView hash: " + webView.hashCode());
		// Caching is turned off before going back, so the earlier page is fetched again instead of
		// being served from cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.goBack();
	}


	/**
	 * Camera related
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri result;
		// Each request code answers only its own pending callback, and a result with no pending
		// callback is dropped.
		if(requestCode == FILECHOOSER_REQUEST_CODE){
			if(null == mUploadMessage) return;
			// A cancelled or empty result passes null to the page. File URIs, and on pre-Lollipop
			// devices any URI, are first copied into app storage and replaced by a file URI. A
			// failed copy also yields null and shows a toast.
			result = data == null || resultCode != RESULT_OK ? null : data.getData();
			Log.d("EXGATE_LIB", "Receive file URL: " + result);
			if(shouldSaveFile(result)){
				result = saveFileAndGetUri(result);
				if(result == null){
					showToast(R.string.Web_cantSelectFile);
				}
				Log.d("EXGATE_LIB", "Save file. URL: " + result);
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}else if(requestCode == FILECHOOSER_REQUEST_CODE_L) {
			// 5.0以上のファイルアップロードに対応
			if(null == mUploadMessageL) return;
			// Only a result carrying a data URI is taken as a file pick; an OK result without one
			// is taken as a camera capture into tempFileUri.
			if (resultCode != RESULT_OK) {
				mUploadMessageL.onReceiveValue(null);
				mUploadMessageL = null;
			} else if(data != null && data.getData() != null) {
				// ファイル選択の場合
				receiveFileChooserResult(resultCode, data);
			} else {
				// カメラの場合
				receiveCameraResult();
			}
		}
	}

	private void receiveCameraResult() {
		if(null == mUploadMessageL) return;

		// The URI set when the chooser was built is delivered; the camera wrote into that file, so
		// the result intent carries no data.
		mUploadMessageL.onReceiveValue(new Uri[]{tempFileUri});
		mUploadMessageL = null;
	}

	private void receiveFileChooserResult(int resultCode, Intent data) {
		if(null == mUploadMessageL) return;

		mUploadMessageL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		mUploadMessageL = null;
	}

	/**@return ファイルの保存が必要な場合true
	 */
	private boolean shouldSaveFile(Uri uri) {
		// file: URIs always need copying. Other schemes need it only below Lollipop.
		if(uri == null) return false;
		if("file".equals(uri.getScheme())) {
			return true;
		}
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * 渡された{@link Uri}のファイルを{@link Activity#getFilesDir()}配下に保存する。
	 * @param result ファイルパスを表すUri
	 */
	private Uri saveFileAndGetUri(Uri result) {
		Uri uri = null;
		try {
			// The display name is URL-encoded with UTF-8, so "my photo.jpg" is stored as
			// "my+photo.jpg", and the returned URI uses the same encoded name. Any exception
			// leaves the result null.
			String filename = URLEncoder.encode(getFileDisplayName(result), "UTF-8");
			uri = Uri.parse("file://" + saveFile(result, filename).getParentFile().getAbsolutePath() + "/" + filename);
		} catch (Exception e) {
			Log.e("EXGATE_LIB", e.getMessage(), e);
		}
		return uri;
	}

	/**
	 * @param sourceUri コピーするファイルへのパス
	 * @param distFileName 保存先ファイル名
	 * @return コピー後のファイル
	 */
	@SuppressWarnings("deprecation")
	private File saveFile(Uri sourceUri, String distFileName){
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try{
			ContentResolver contentResolver = getContentResolver();
			bis = new BufferedInputStream(contentResolver.openInputStream(sourceUri));
			bos = new BufferedOutputStream(openFileOutput(distFileName, Context.MODE_WORLD_READABLE));
			// The copy uses a 1 MiB buffer and writes each chunk until read returns -1. The
			// finally block closes both streams, and a failure to copy or to close is rethrown
			// unchecked.
			byte[] buffer = new byte[1024*1024];
			int read = 0;
			while(-1 != (read = bis.read(buffer))){
				bos.write(buffer, 0, read);
			}
			bos.flush();
			// The file is saved under the app's private files directory and named distFileName.
			return getFileStreamPath(distFileName);
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			try{
				if(bis != null) bis.close();
				if(bos != null) bos.close();
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * ContentURIに対応する表示用ファイル名を取得する。
	 * @param uri
	 * @return　uriに該当するファイルの表示名
	 */
	private String getFileDisplayName(Uri uri){
		Cursor cursor = null;
		try {
			// The first row's DISPLAY_NAME is used. With no row, no such column or a
			// NullPointerException during the query, the URI's last path segment is used instead.
			cursor = getContentResolver().query(uri, null, null, null, null);
			if(cursor != null && cursor.getCount() >= 1){
				cursor.moveToFirst();
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if(index > -1) return cursor.getString(index);
			}
		}catch(NullPointerException e){
			Log.w("EXGATE_LIB", e.getMessage(), e);
		} finally {
			if(cursor != null) cursor.close();
		}
		return uri.getLastPathSegment();
	}

	/**
	 * @category onTimeout
	 */
	@Override
	public void onTimeout() {
		// The back() call is posted, so it runs on the UI thread after the superclass's timeout
		// handling has run.
		handler.post(new Runnable(){
			@Override public void run(){
				back();
			}
		});
		super.onTimeout();
	}

	/**
	 * @category WebView
	 */
	@Override
	protected void onPause() {
		// Cookies are written to storage before the WebView pauses, so they survive if the process
		// is killed in the background.
		super.onPause();       // Activity#onPause() 実行
		syncCookies();
		pauseWebView();
	}

	@SuppressWarnings("deprecation")
	private void syncCookies(){
		// From Lollipop on, CookieManager.flush does this; older versions use
		// CookieSyncManager.sync.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			CookieManager.getInstance().flush();
		}else{
			CookieSyncManager.getInstance().sync();
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void pauseWebView() {
		if(webView != null){
			Log.d("EXGATE_LIB", "WebView paused.");
			webView.pauseTimers(); // WebView についてはアプリ内で共用なので onPause 時にすべて停止させる
			if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				webView.onPause();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a timeout the activity is on its way out, so neither the proxy nor the WebView is
		// started again.
		if(timeoutManager.isTimeoutOccured) return;
		// Starting the proxy does not resume the WebView here; the start broadcast does that once
		// the proxy settings are in place. On first creation this is where the proxy is first
		// started, since onCreate only registers the receiver.
		if(api.proxyForwardEnabled(menuDto) && localProxyPort == LOCAL_PROXY_PORT_NOT_SET) {
			startLocalProxy();
		}else{
			resumeWebView();
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void resumeWebView() {
		if(webView != null){
			Log.d("EXGATE_LIB", "WebView resumed.");
			webView.resumeTimers(); // WebView についてはアプリ内で共用なので onResume 時にすべて再開させる
			if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				webView.onResume();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before the proxy is stopped, so the stop broadcast from
		// this teardown does not reach this activity.
		if(broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		if(api.proxyForwardEnabled(menuDto)) {
			stopLocalProxy();
		}
		deleteTempDir();
		super.onDestroy();
	}

	@Override
	public boolean shouldCheckTimeout() {
		// Always returns true.
		return true;
	}

	private void procRestartLocalProxy() {
		// Both flags are set before stopping, so the stop broadcast starts a new proxy and that
		// proxy's start broadcast reloads the content. With no current proxy nothing is stopped
		// and the flags stay set.
		shouldRestartLocalProxyAfterStop = true;
		shouldAccessContentsAfterStartLocalProxy = true;
		stopLocalProxy();
	}

	/**
	 * Public entry point for restarting the local proxy; it delegates to procRestartLocalProxy.
	 */
	public void restartLocalProxy() {
		procRestartLocalProxy();
	}
}
