/*
 * A contents hook that, once init has given it a URL prefix, reacts in run to any page URL
 * starting with that prefix. On a match it clears all WebView cookies, asks the current
 * MenuActivity to show the menu again and sends the current WebViewActivity back.
 * ContentsHookRunner creates it by reflection and calls init before run.
 */
package jp.co.solsalix.opengate.ui.contentshook;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.ui.activity.MenuActivity;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class ClearCookiesAndRetry implements ContentsHook {

	private String targetUrl = null;

	public void init(String[] args) {
		// The first argument is the prefix and any further arguments are ignored; a definition
		// without parentheses passes null here and fails.
		if (args == null || args.length == 0) {
			throw new RuntimeException("ClearCookiesAndRetryLoadOnRedirect hook needs 1 string arg.");
		}
		targetUrl = args[0];
	}

	public void run(String url, MenuDto menu) {
		if (url != null && url.startsWith(targetUrl)) {
			Log.d("EXGATE_LIB", "ClearCookiesAndRetryLoadOnRedirect: Access to '" + targetUrl + "' is detected. clear cookies and retry WebViewActivity.");
			UIUtils.clearCookies(OpenGateApplication.getContext());
			getMenuActivity().showMenuOnLocalProxyStopped(menu);
			getWebViewActivity().back();
		}
	}

	private WebViewActivity getWebViewActivity() {
		return (WebViewActivity)OpenGateApplication.getCurrentActivity(WebViewActivity.class);
	}

	private MenuActivity getMenuActivity() {
		return (MenuActivity)OpenGateApplication.getCurrentActivity(MenuActivity.class);
	}
}
