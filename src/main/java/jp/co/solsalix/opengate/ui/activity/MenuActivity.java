/*
 * Shows the signed-in user's menu as one row per cached MenuDto and opens the chosen entry
 * according to its application type. Each row's button carries its MenuDto as the view tag, and
 * onClick reads that tag back and passes it to clickMenu, which either pages to WebViewActivity,
 * opens a URL in a browser, or starts another app by component name. On every start the
 * notification counts are fetched asynchronously and stored in two fields. The options menu is
 * then invalidated, so onCreateOptionsMenu rebuilds the notification item from those fields.
 * showMenuOnLocalProxyStopped can hold a menu back until a local proxy stop broadcast arrives,
 * using a receiver that fires once.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.keys.OGJsonKeys;
import com.norsatix.exgate.lib.proxy.ProxySettings;
import com.norsatix.log.Log;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.UIUtils;

/**
 * Menu 画面
 */
public class MenuActivity extends AbstractBaseActivity implements OnClickListener {

	/** メニューボタンレイアウト */
	private LinearLayout menulayout;

	/** 通知数 */
	private int notificationCount = 0;

	/** 未読の通知数 */
	private int notificationCountNew = 0;

	/** ローカルプロキシの停止を待っているメニュー */
	private MenuDto menuShownOnLocalProxyStopped = null;

	/** ローカルプロキシの停止を通知するブロードキャストレシーバ */
	private BroadcastReceiver broadcastReceiver = null;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setupView must run first because it assigns menulayout, which setupMenuButtons adds
		// every row to.
		setupView();
		showStoredMessage();
		setupMenuButtons();
	}

	/**
	 * 保存されているメッセージを表示する
	 */
	private void showStoredMessage() {
		// A stored message is only alerted when one exists; a null result shows nothing.
		String storedMessage = (String) super.getStoreObject("og.msg", true);
		if (storedMessage != null) {
			super.alert(storedMessage, null);
		}
	}

	/**
	 * 画面を構築する
	 */
	private void setupView() {

		// The layout is looked up by name through getResourceId rather than through an R constant.
		super.setContentView(super.getResourceId("menu", "layout"));
		menulayout = findViewById(R.id.Menu_vMenu);
	    Button buttonLogout = findViewById(R.id.Menu_bLogout);
	    // The logout button is optional in the layout; without it, logout is still reachable
	    // through the options menu item handled in onOptionsItemSelected.
	    if (buttonLogout != null) {
	        buttonLogout.setOnClickListener(this);
	        UIUtils.setAllCapsOffToButton(buttonLogout);
	    }
	}

	/**
	 * メニューボタンを生成する
	 */
	private void setupMenuButtons() {

		// A null cache is treated as a broken session and logs out, while an empty list simply
		// produces no rows.
		List<MenuDto> menuList = super.api.getMenuCache();
		if (menuList != null) {

			// メニュー毎にボタンを生成
			for (MenuDto menu : menuList) {
				// A new row is inflated for each menu, so rows never share views.
				View view = this.createNewMenuRow();

                // Tag, listener, label and caps setting all go to the same button, so the view
                // passed to onClick is the one holding the MenuDto.
                this.setTag(view, menu);
				this.setOnClickListener(view);
                this.setText(view, menu.title);
                this.setComment(view, menu.comment);
                this.setAllCapsOff(view);

				// Each row gets fresh params because the row was inflated without a parent, so its
				// own root layout params are not applied.
				LayoutParams layoutParams = this.createMenuButtonLayoutParams();
				this.menulayout.addView(view, layoutParams);
			}

		} else {
			Log.d("EXGATE_LIB", getClass().getSimpleName() + "/IOpenGate#getMenu() returned null! doLogout.");
			// Logging out here means no menu screen is shown with an empty layout.
			this.clickLogout();
		}
	}

	/**
	 * Set tag to include menu DTO into a button displayed on the row.
	 *
	 * @param view メニューを持っている View
	 * @param menuDto メニューを DTO
	 */
    private void setTag(View view, MenuDto menuDto) {
	    // The row's root may itself be the button, or a container holding a button with id
	    // Menu_bMenu; if neither applies the tag is silently not set.
	    if (view instanceof Button) {
	        ((Button) view).setTag(menuDto);
	    } else {
            Button button = view.findViewById(R.id.Menu_bMenu);
            if (button != null) {
                button.setTag(menuDto);
            }
	    }
	}

	/**
	 * Set a comment to a row.
	 *
	 * @param view 単一の行
	 * @param comment コメント
	 */
	private void setComment(View view, String comment) {
	    // Only container rows can show a comment; a row whose root is a Button has no comment
	    // view, so the text is dropped.
	    if (!(view instanceof Button)) {
            TextView textView = view.findViewById(R.id.Menu_tComment);
            if (textView != null) {
                textView.setText(comment);
            }
	    }
	}

    /**
     * Set on click listner to a view.
     *
     * @param view View
     */
    private void setOnClickListener(View view) {
        if (view instanceof Button) {
            ((Button) view).setOnClickListener(this);
        } else {
            Button button = view.findViewById(R.id.Menu_bMenu);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * Turns off all capital mode of the menu button.
     *
     * @param view View
     */
    private void setAllCapsOff(View view) {
        if (view instanceof Button) {
            UIUtils.setAllCapsOffToButton((Button) view);
        } else {
            Button button = view.findViewById(R.id.Menu_bMenu);
            if (button != null) {
                UIUtils.setAllCapsOffToButton(button);
            }
        }
    }

	/**
	 * Set a label to a row.
	 *
	 * @param view 単一の行
	 * @param label ラベル
	 */
	private void setText(View view, String label) {
	    if (view instanceof Button) {
	        ((Button) view).setText(label);
	    } else {
            Button button = view.findViewById(R.id.Menu_bMenu);
            if (button != null) {
                button.setText(label);
            }
	    }
	}

	/**
	 * Create a new View which will be used to display a single row.
	 *
	 * @return Viewインスタンス
	 */
	private View createNewMenuRow() {

        final String LAYOUT_NAME_MENU_ROW = "menu_row";

	    LayoutInflater inflater = getLayoutInflater();
	    // Inflating with a null parent and attachToRoot false returns the row's root view
	    // unattached, and addView in setupMenuButtons attaches it.
	    return inflater.inflate(getResourceId(LAYOUT_NAME_MENU_ROW, "layout"), null, false);
	}

    /**
     * メニューボタンの LayoutParams を生成する
     * @return LayoutParams
     */
    private LayoutParams createMenuButtonLayoutParams() {
        // FILL_PARENT is the older name of MATCH_PARENT, so each row spans the full width of
        // menulayout.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        this.customizeLayoutParams(params);
        return params;
    }

    /**
     * LayoutParams をカスタマイズする
     * @param params LayoutParams
     */
    private void customizeLayoutParams(LayoutParams params) {
        // getDimension returns pixels as a float, and the cast truncates it, for example 12.75
        // becomes 12.
        params.topMargin = (int) this.getResources().getDimension(
                this.getResourceId("menuButtonTopMargin", "dimen"));
    }

	/**
	 * @see jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity#onStart()
	 */
	@Override
	protected void onStart() {
		// Proxy settings are reset and notification counts refetched on every start, so counts
		// refresh when the user returns from another screen.
		ProxySettings.resetProxy(MenuActivity.this);
		this.setupInfomationButton();
		super.onStart();
	}

	/**
	 * 通知ボタンの初期化
	 */
	private void setupInfomationButton() {
		super.api.getNotificationData(new AsyncCallback<Map<String, ?>>() {

			/**
			 * @see com.norsatix.exgate.lib.api.async.AsyncCallback#onResult(java.lang.Object)
			 */
			@Override
			public void onResult(final Map<String, ?> result) {
				// The result is handed to the handler so that the count fields and the menu
				// invalidation are updated through it rather than on the callback's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Both counts must be present as BigDecimal values; a missing key throws a
						// NullPointerException inside run.
						int notificationCount =
							((BigDecimal) result.get(OGJsonKeys.JSON_KEY_NOTIFICATION_COUNT)).intValue();
						int notificationCountNew =
							((BigDecimal) result.get(OGJsonKeys.JSON_KEY_NOTIFICATION_COUNT_NEW)).intValue();
						updateNotificationCount(notificationCount, notificationCountNew);
					}
				});
			}

			/**
			 * @see com.norsatix.exgate.lib.api.async.AsyncCallback#onException(java.lang.Exception)
			 */
			@Override
			public void onException(Exception e) {
				Log.e("EXGATE_LIB", e.getMessage(), e);
				// Zero counts make setupNotificationMenu remove the notification item, so a failed
				// fetch hides it.
				updateNotificationCount(0, 0);
			}
		});
	}

	/**
	 * 通知数を更新し、オプションメニューを作り直す
	 * @param notificationCount 通知数
	 * @param notificationCountNew 未読の通知数
	 */
	private void updateNotificationCount(int notificationCount, int notificationCountNew) {
		this.notificationCount = notificationCount;
		this.notificationCountNew = notificationCountNew;
		// Invalidation causes onCreateOptionsMenu to run again, which reads the two fields just
		// set.
		super.supportInvalidateOptionsMenu();
	}

	/**
	 * 各ボタンが押された時に呼び出されます。
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * @param view クリックされたボタン
	 */
	public void onClick(View view) {
		// Any click other than the logout button is treated as a menu button, and its tag is
		// expected to be a MenuDto.
		if (view.getId() == R.id.Menu_bLogout) {
			this.clickLogout();
		} else {
			try {
				// A failure in clickMenu, including a missing tag that makes menu null, is logged
				// here instead of crashing the activity.
				this.clickMenu((MenuDto) view.getTag());
			} catch (Exception e) {
				Log.e("EXGATE_LIB", e.getMessage(), e);
			}
		}
	}

	/**
	 * ログアウトボタン押下時のイベントハンドラ
	 */
	private void clickLogout() {
		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/clickLogout");
		super.logout("LOGOUT");
	}

	/**
	 * メニュー押下時の処理
	 * @param menu 押下されたメニュー
	 */
	private void clickMenu(MenuDto menu) {

		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/clickMenu");

		// 画面遷移先へ受け渡すデータにメニュー情報を格納
		super.storeObject("og.menu.dto", menu);

		// Whatever the type, the menu is stored first under og.menu.dto, which is how the next
		// screen receives it instead of through intent extras.
		switch (menu.applicationType) {
		case OGConst.APP_TYPE_WEB_DIRECT: // オートログインリンク
			// ログイン処理
			if (menu.loginName == null) {
				menu.loginName = super.api.getLoginName();
				menu.loginPassword = super.api.getLoginPassword();
			}
			super.doPaging(WebViewActivity.class);
			break;
		case OGConst.APP_TYPE_WEB_REDIRECT:
		case OGConst.APP_TYPE_BASIC_AUTH:
			super.doPaging(WebViewActivity.class);
			break;
		case OGConst.APP_TYPE_NATIVE: // 外部ブラウザ起動
			// The URL is passed through api.replaceParams with this menu before it is opened with
			// ACTION_VIEW by whatever app handles it.
			String siteUrl = super.api.replaceParams(menu.siteUrl, menu);
			Log.d("EXGATE_LIB", siteUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
			super.startActivity(intent);
			break;
		case OGConst.APP_TYPE_NATIVE_USING_CLASS_NAME: // 他アプリ起動
			Intent i = new Intent(Intent.ACTION_MAIN);
			// siteUrl holds a package and a class separated by a colon, for example
			// "pkg.app:pkg.app.Main" gives package "pkg.app" and class "pkg.app.Main".
			i.setClassName(this.createPackageName(menu.siteUrl), this.createClassName(menu.siteUrl));
			super.startActivity(i);
			break;
		case OGConst.APP_TYPE_JS_AUTH: // お知らせ
			super.doPaging(WebViewActivity.class);
			break;
		// Unknown types only leave the stored menu behind and open nothing.
		default:
			break;
		}

	}

	/** パッケージ名 */
	private String createPackageName(String url) {
		if (url == null) {
			return "";
		}
		// Extra parts after the second colon are ignored, and a string made only of colons such as
		// ":" splits to an empty array, so an empty name is returned.
		String[] values = url.split(":");
		if (values.length < 1) {
			return "";
		}
		return values[0];
	}

	/** クラス名 */
	private String createClassName(String url) {
		if (url == null) {
			return "";
		}
		String[] values = url.split(":");
		// A value without a colon, such as "pkg.app", has one part, so the class name is empty
		// while the package name is the whole string.
		if (values.length < 2) {
			return "";
		}
		return values[1];
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 * @param menu メニュー
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_menu, menu);
		// The item visibility depends on counts that updateNotificationCount set before
		// invalidating.
		this.setupNotificationMenu(menu);
		return true;
	}

	/**
	 * メニューにお知らせボタンを追加する
	 * @param menu メニュー
	 */
	private void setupNotificationMenu(Menu menu) {
		// A non-zero total shows the item with a click handler and badge; a zero total removes the
		// item entirely.
		if (this.notificationCount != 0) {
			MenuItem menuItem = menu.findItem(R.id.Menu_Menu_notification);
			menuItem.setVisible(true);
			ViewGroup actionView = (ViewGroup) MenuItemCompat.getActionView(menuItem);
			actionView.findViewById(R.id.Notification_Menu_Image).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 通知の場合はURLを直接指定する
					MenuDto menuDto = new MenuDto();
					// The notification screen reuses the WebViewActivity path with a DTO built
					// here, whose URL comes from the API rather than from the menu cache.
					menuDto.siteUrl = MenuActivity.super.api.getNotificationUrl();
					menuDto.applicationType = OGConst.APP_TYPE_JS_AUTH;
					MenuActivity.this.storeObject("og.menu.dto", menuDto);
					MenuActivity.this.doPaging(WebViewActivity.class);
				}
			});

			TextView badge = actionView.findViewById(R.id.Notification_Menu_Badge);
			// With no unread items the badge is hidden but still takes its space; otherwise it
			// shows the unread count, for example 3.
			if (this.notificationCountNew == 0) {
				badge.setVisibility(View.INVISIBLE);
			} else {
				badge.setText(String.valueOf(this.notificationCountNew));
			}
		} else {
			menu.removeItem(R.id.Menu_Menu_notification);
		}
	}

	/**
	 * メニュー押下時の処理
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 * @param item 押下されたメニュー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only logout is handled; returning false for other items leaves them to default
		// processing.
		switch (item.getItemId()) {
		case R.id.Menu_Menu_logout:
			this.clickLogout();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Android の戻るボタンが押された際のイベント
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key logs out through the API and then still lets the default back handling
			// run.
			super.api.logout("LOGOUT");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
     * Show the given menu when the local proxy has been stopped
     *
     * @param menu メニュー
     */
	public void showMenuOnLocalProxyStopped(MenuDto menu) {
	    // No local proxy runs for this menu, so no stop broadcast will come: show it now.
	    if (!super.api.proxyForwardEnabled(menu)) {
	        this.clickMenu(menu);
	        return;
	    }
	    // The receiver listens for both actions, so the pending menu opens whether the proxy stop
	    // succeeded or failed.
	    final String PROXY_STOPED = "jp.co.solsalix.exgate.proxy.stop";
	    final String PROXY_STOPED_FAILURE = "jp.co.solsalix.exgate.proxy.stop.failure";

	    // The pending menu is stored before the receiver is registered so the receiver can find it
	    // when a broadcast comes in.
	    this.menuShownOnLocalProxyStopped = menu;
        this.showProgressDialog();
        this.registerReceiverForLocalProxy(PROXY_STOPED, PROXY_STOPED_FAILURE);
    }

    /**
     * registerReceiver ローカルプロキシの停止を通知するブロードキャストレシーバ
     * @param names ブロードキャストアクション名
     */
    private void registerReceiverForLocalProxy(final String... names) {
        this.broadcastReceiver = new BroadcastReceiver() {
            /**
             * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("EXGATE_LIB", "BroadcastReceiver#onReceive(): action -> " + intent.getAction());
                // The pending menu is opened once and cleared, and the receiver unregisters
                // itself, so only the first broadcast is handled.
                if (MenuActivity.this.menuShownOnLocalProxyStopped != null) {
                    MenuActivity.this.clickMenu(MenuActivity.this.menuShownOnLocalProxyStopped);
                    MenuActivity.this.menuShownOnLocalProxyStopped = null;
                }
                MenuActivity.this.unregisterReceiver(MenuActivity.this.broadcastReceiver);
                MenuActivity.this.broadcastReceiver = null;
                // The progress dialog opened in showMenuOnLocalProxyStopped is closed only here,
                // after a broadcast arrives.
                MenuActivity.this.closeProgressDialog();
            }
        };

        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(name);
        }
        filter.addCategory("default");

        this.registerReceiver(this.broadcastReceiver, filter);
    }

	/**
	 * @see jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity#shouldCheckTimeout()
	 */
	@Override
	public boolean shouldCheckTimeout() {
		// Returning true opts this screen into the base activity's session timeout check.
		return true;
	}

}
