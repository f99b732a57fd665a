package com.norsatix.exgate.lib.api.keys;

/**
 * JSONのキー一覧
 */
public class OGJsonKeys {

	/** テナントコードチェック結果Json取得用キー */
	public static String JSON_KEY_IS_VALID_TENANT_CODE = "isValidTenantCode";
	/** デザインコード取得Json取得用キー */
	public static String JSON_KEY_DESIGN_CODE = "designCode";
	/** Index Json取得用キー */
	public static String JSON_KEY_INDEX = "isExgate";
	/** ログインチェック結果Json取得用キー：メニュー */
	public static String JSON_KEY_MENU = "menu";
	/** ログインチェック結果Json取得用キー：チェック結果コード */
	public static String JSON_KEY_CHECK_RESULT_CODE = "checkResultCode";
	/** ログインチェック結果Json取得用キー：チェック結果メッセージ */
	public static String JSON_KEY_CHECK_RESULT_MESSAGE = "checkResultMessage";
	/** タイムアウトJson取得用キー */
	public static String JSON_KEY_TIMEOUT = "timeout";
	/** システム承認完了取得Json取得用キー */
	public static String JSON_KEY_USER_AND_TERMINAL_REGISTED = "userAndTerminalRegisted";
	/** 通知数Json取得用キー */
	public static String JSON_KEY_NOTIFICATION_COUNT = "countAll";
	/** 未読通知数Json取得用キー */
	public static String JSON_KEY_NOTIFICATION_COUNT_NEW = "countNew";

	/** ブラウザ文字列コピー可否Json取得用キー */
	public static String JSON_KEY_BROWSER_STR_COPY_FLAG = "browserStrCopyFlag";
	/** 画面キャプチャ可否Json取得用キー */
	public static String JSON_KEY_CAPTURE_FLAG = "captureFlag";
	/** アップロード可否Json取得用キー */
	public static String JSON_KEY_UPLOAD_FLAG = "uploadFlag";

	/** 承認用URL取得Json取得用キー */
	public static String JSON_KEY_GETREQUESTAPPROVAL = "reqestApprovalUrl";
	/** UserAgent文字列拡張Json取得用キー */
	public static String JSON_KEY_ADD_USER_AGENT = "addUserAgent";
	/** プロキシURL示す */
	public static String JSON_KEY_PROXY_URL = "proxyURL";
	/** プロキシユーザーID示す */
	public static String JSON_KEY_PROXY_USER_ID = "proxyUserId";
	/** プロキシパスワード  */
	public static String JSON_KEY_PROXY_PASSWORD = "proxyPassword";
	/** Forwardプロキシ  */
	public static String JSON_KEY_PROXY_URL_FORWARD = "proxyURLForward";
	/** プロキシオプション可否Json取得用キー */
	public static String JSON_KEY_ENABLE_PROXY_OPTION = "enableProxyOption";
	/** プロキシ使用可否Json取得用キー */
	public static String JSON_KEY_USE_PROXY_OPTION = "useProxyOption";
	/** 自動パスワード保存フラグ確認用キー */
	public static String JSON_KEY_STORE_PASSWORD = "storePassword";
	/** Contents Hook (onPageStarted) のキーのプレフィックス */
	public static String JSON_KEY_CONTENTS_HOOK_ON_PAGE_STARTED_PREFIX = "contents.hook.android.onPageStarted.";
	/** Contents Hook (onPageFinished) のキーのプレフィックス */
	public static String JSON_KEY_CONTENTS_HOOK_ON_PAGE_FINISHED_PREFIX = "contents.hook.android.onPageFinished.";
	/** アクセス先の http を https に変更する */
	public static String JSON_KEY_SHOULD_TRANSFORM_HTTP_TO_HTTPS = "shouldTransformHttpToHttps";
	/** 添付ファイルのURLのList */
	public static String JSON_KEY_ATTACHMENT_URL_LIST = "attachmentUrlList";
	/** ユーザー名・パスワードチェック結果取得用キー */
	public static String JSON_KEY_IS_VALID_USER_NAME_AND_PASSWORD = "isValidUserNameAndPassword";
}
