package com.norsatix.exgate.lib.api.keys;

/**
 * キャッシュKeys
 */
public class OGCacheKeys {

    /** メニュー情報 */
    public static final String CACHE_MENU = "og.menu";

    /** ログイン名 */
    public static final String CACHE_LOGIN_NAME = "og.login.name";
    /** パスワード */
    public static final String CACHE_LOGIN_PASSWORD = "og.login.password";

    /** セッションタイムアウト時間（秒）*/
    public static final String CACHE_TIMEOUT = "og.timeout";

    /** ブラウザ文字列コピー可否 */
    public static final String CACHE_BROWSER_STR_COPY_FLAG = "og.browser.str.copy.flag";
    /** スクリーンキャプチャ可否 */
    public static final String CACHE_CAPTURE_FLAG = "og.capture.flag";

    /** アップロード可否 */
    public static final String CACHE_UPLOAD_FLAG = "og.upload.flag";

    /** 承認Url */
    public static final String CACHE_APPROVALURL = "og.approval.url";

    /** UserAgent文字列拡張 */
    public static final String CACHE_ADD_USER_AGENT = "og.add.user.agent";

    /** プロキシ：プロキシサーバーURL */
    public static final String CACHE_PROXY_URL = "og.proxy.url";
    /** プロキシ：プロキシサーバーID */
    public static final String CACHE_PROXY_USER_ID = "og.proxy.user";
    /** プロキシ：プロキシサーバーPASSWORD */
	public static final String CACHE_PROXY_PASSWORD = "og.proxy.pass";
    /** プロキシ：プロキシ有効化 */
	public static final String CACHE_PROXY_ENABLE = "og.proxy.enable";
    /** プロキシ：プロキシ使用オプション */
	public static final String CACHE_PROXY_USE = "og.proxy.use";
	/** プロキシ（Forward）：プロキシサーバーURL */
	public static final String CACHE_PROXY_FORWARD_URL = "og.proxy.forward.url";
	/** プロキシ（Forward）：プロキシサーバーSettings */
	public static final String CACHE_PROXY_FORWARD_SETTINGS = "og.proxy.forward.settings";
    /** サーバーURL */
    public static final String CACHE_SERVER_URL = "og.server.url";

    /** パスワード保存フラグ */
	public static final String CACHE_STORE_PASSWORD = "og.store.password";

    /** 通知トークン */
    public static final String CACHE_NOTIFICATION_TOKEN = "og.notification.token";

    /** テナントコード */
	public static final String CACHE_TENANT_CODE = "og.tenant.code";

    /** 独自設定コード */
	public static final String CACHE_DESIGN_CODE = "og.design.code";

    /** 最終バックグラウンド移行時刻 */
	public static final String CACHE_LAST_SUSPEND_TIME = "og.last.suspend.time";

    /** アクセス先の http を https に変更する */
    public static final String CACHE_SHOULD_TRANSFORM_HTTP_TO_HTTPS = "og.should.transform.http.to.https";

    /** 添付データのURLのList */
    public static final String CACHE_ATTACHMENT_URL_LIST = "og.attachment.url.list";
}
