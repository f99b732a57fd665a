/*
 * Gathers the library's fixed values: log tag, custom header names, application and proxy type
 * codes, intent extra keys, length limits, $-prefixed placeholder tokens and the form-encoded POST
 * templates built from them, server path segments, login-result keys and hook names. Every member
 * is a public static final value, so nothing here holds state. The templates are concatenated from
 * the REP_KEY constants, so editing a token's text changes every template that uses it.
 */
package com.norsatix.exgate.lib.api.keys;

public class OGConst {
	public static final String LOG_TAG = "EXGATE_LIB";


	public static final String HEADER_KEY_CONTENTS_ID = "X-Exgate-Contents-Id";
	public static final String HEADER_KEY_AVAILABLE_VIEWERS = "X-Exgate-Available-Viewers";
	// 認証アプリケーションタイプ
	/** ダイレクトJS認証 */
	public static final int APP_TYPE_WEB_DIRECT = 1;
	/** リダイレクトJS認証 */
	public static final int APP_TYPE_WEB_REDIRECT = 2;
	/** ネイティブアプリ */
	public static final int APP_TYPE_NATIVE = 3;
	/** 拡張 アプリ */
	public static final int APP_TYPE_EXTRA = 4;
	/** BASIC認証　*/
	public static final int APP_TYPE_BASIC_AUTH = 5;
	/** ネイティブアプリ（クラス名）*/
	public static final int APP_TYPE_NATIVE_USING_CLASS_NAME = 6;
	/** ダイレクトJS認証 (自動挿入用) */
	public static final int APP_TYPE_JS_AUTH = 7;

	// プロキシタイプ
	public static final int PROXY_TYPE_REVERSE = 1;
	public static final int PROXY_TYPE_FORWARD = 2;

	// intent.extra
    /** メニューデータＤＴＯ */
    public static final String KEY_MENU_DTO = "og.menu.dto";
    /** 現在起動しているアクティビティのクラス名 */
    public static final String KEY_CURRENT_ACTIVITY = "og.current.activity";
    /** 中断している間の時間 */
    public static final String KEY_SUSPEND_MS = "og.suspend.ms";
	/** メッセージ */
	public static final String KEY_MSG = "og.msg";
	/** API */
	public static final String KEY_API = "og.api";
	/** PDFファイルのパス */
	public static final String KEY_PDF_FILE_PATH = "og.pdf.file.path";
	/** メモリ内Cache */
	public static final String KEY_MEM_CACHE = "og.mem.cache";

	// Strings

	public static final String INTENT_EXTRA_IS_USED_AS_APP = "og.intent.extra.isUsedAsApp";

	/** デフォルトサーバーURL値 */
	public static final String DEFAULT_SERVER_URL = "";
	/** デフォルトテナントコード値 */
	public static final String DEFAULT_TENANT_CODE = "";
	/** デフォルト独自設定コード値 */
	public static final String DEFAULT_DESIGN_CODE = "";


	// Length
	/** LoginNameの最大文字数 */
	public static final int MAXLENGTH_LOGINNAME = 128;
	/** ServerUrlの最大文字数 */
	public static final int MAXLENGTH_SERVER_URL = 128;
	/** LoginPasswordの最大文字数(暗号化部分を含んだ最大長) */
	public static final int MAXLENGTH_LOGINPASS = 45;
	/** ContentsId初期値 */
	public static final int DEFAULT_ID_CONTENTS = -1;

	// Crypt
	public static final String TERMINAL_ID_CRYPT_PREFIX = "YOUR_TERMINAL_ID_CRYPT_PREFIX:";
	public static final String ENCRYPT_PASSWORD = "YOUR_ENCRYPT_PASSWORD";

	/**
	 * Placeholder tokens all begin with $, and some are prefixes of others, so a plain text
	 * replace of the shorter one done first would also hit the longer one.
	 */
	public static final String REP_KEY_LOGINNAME = "$LOGIN_NAME";
	public static final String REP_KEY_LOGINPASS = "$LOGIN_PASSWORD";
	public static final String REP_KEY_RAW_LOGINPASS = "$RAW_LOGIN_PASSWORD";
	public static final String REP_KEY_UDID = "$TERMINAL_ID";
	public static final String REP_KEY_OS_TYPE = "$OS_TYPE";
	public static final String REP_KEY_MODEL = "$MODEL";
	public static final String REP_KEY_TEL_NO = "$TEL_NO";
	/**
	 * Prefix of $URL_PATH: replacing $URL with abc inside $URL_PATH first would leave abc_PATH, so
	 * $URL_PATH has to be replaced before $URL.
	 */
	public static final String REP_KEY_URL = "$URL";
	public static final String REP_KEY_HOST_URL = "$HOST_URL";
	/**
	 * Extends $HOST_URL, so it likewise has to be replaced before $HOST_URL.
	 */
	public static final String REP_KEY_HOST_URL_DECODED = "$HOST_URL_DECODED";
	public static final String REP_KEY_URL_PATH = "$URL_PATH";
	public static final String REP_KEY_EXGATE_LOGINNAME = "$EXGATE_LOGINNAME";
	public static final String REP_KEY_SERVER = "$EXGATE_SERVER";
	public static final String REP_KEY_CONTENTS = "$CONTENTS_KEY";
	public static final String REP_KEY_TENANT_CODE = "$TENANT_CODE";
	public static final String REP_KEY_AUTO_ACCEPT_PASSWORD = "$AUTO_ACCEPT_PASSWORD";
	public static final String REP_KEY_AUTO_ACCEPT_PERIOD = "$AUTO_ACCEPT_PERIOD";
	/**
	 * Unlike the other tokens, its text repeats the REP_KEY_ prefix, so templates carry
	 * $REP_KEY_CLIENT_VERSION.
	 */
	public static final String REP_KEY_CLIENT_VERSION = "$REP_KEY_CLIENT_VERSION";
	public static final String REP_KEY_LOGOUT_TYPE = "$LOGOUT_TYPE";
	public static final String REP_KEY_LAST_SUSPEND_TIME = "$LAST_SUSPEND_TIME";
	public static final String REP_KEY_NOW = "$NOW";
	public static final String REP_KEY_NOTIFICATION_TOKEN = "$NOTIFICATION_TOKEN";

	/**
	 * Expands to
	 * loginName=$LOGIN_NAME&loginPassword=$LOGIN_PASSWORD&terminalId=$TERMINAL_ID&model=$MODEL&tenantCode=$TENANT_CODE,
	 * five name=token pairs joined by &.
	 */
	public static final String POST_FORMAT_ENTRY = "loginName="+REP_KEY_LOGINNAME + "&loginPassword=" + REP_KEY_LOGINPASS
			+ "&terminalId=" + REP_KEY_UDID + "&" + "model=" + REP_KEY_MODEL + "&tenantCode=" + REP_KEY_TENANT_CODE;
	/**
	 * Same pairs as POST_FORMAT_ENTRY except url=$URL in place of model=$MODEL, so it carries the
	 * $URL token.
	 */
	public static final String POST_FORMAT_REDIRECT = "loginName=" + REP_KEY_LOGINNAME + "&loginPassword=" + REP_KEY_LOGINPASS
			+ "&terminalId=" + REP_KEY_UDID + "&url=" + REP_KEY_URL + "&tenantCode=" + REP_KEY_TENANT_CODE;


	/**
	 * Uses the field names name and udid for the same login-name and terminal-id tokens that the
	 * login templates send as loginName and terminalId.
	 */
	public static final String APPROVAL_URL_POST_FORMAT = "name="+ REP_KEY_LOGINNAME + "&udid=" + REP_KEY_UDID;

	/**
	 * Fifteen name=token pairs that include all five of POST_FORMAT_ENTRY's, in another order, and
	 * carry both $LOGIN_PASSWORD and $RAW_LOGIN_PASSWORD.
	 */
	public static final String POST_FORMAT_DEFAULT =
			"loginName=" + REP_KEY_LOGINNAME +
			"&loginPassword=" + REP_KEY_LOGINPASS +
			"&terminalId=" + REP_KEY_UDID +
			"&tenantCode=" + REP_KEY_TENANT_CODE +
			"&model=" + REP_KEY_MODEL +
			"&telNo=" + REP_KEY_TEL_NO +
			"&osType=" + REP_KEY_OS_TYPE +
			"&autoAcceptPassword=" + REP_KEY_AUTO_ACCEPT_PASSWORD +
			"&autoAcceptPeriod=" + REP_KEY_AUTO_ACCEPT_PERIOD +
			"&clientVersion=" + REP_KEY_CLIENT_VERSION +
			"&logoutType=" + REP_KEY_LOGOUT_TYPE +
			"&lastSuspendTime=" + REP_KEY_LAST_SUSPEND_TIME +
			"&now=" + REP_KEY_NOW +
			"&notificationToken=" + REP_KEY_NOTIFICATION_TOKEN +
			"&rawLoginPassword=" + REP_KEY_RAW_LOGINPASS
	;

	// 外部リンク
	public static final String URL_SOLSALIX = "http://vendor.example";
	public static final String URL_EXGATE_COPY = "http://vendor.example/product/gateway/copyright.html";
	public static final String URL_EXGATE_HOWTO = "http://vendor.example/product/gateway/android/howto.html";

	// URL組み立て
	public static final String URL_PARTS_IS_VALID_USER_NAME_AND_PASSWORD = "isValidUserNameAndPassword";
	/**
	 * Path segments have no leading slash; redirect/doRedirect and the notification data path span
	 * two segments.
	 */
	public static final String URL_PARTS_GETMENU = "getMenu";
	public static final String URL_PARTS_REGIST_TERMINAL = "registTerminal";
	public static final String URL_PARTS_UPDATE_TERMINAL = "updateTerminal";
	public static final String URL_PARTS_REDIRECT = "redirect/doRedirect";
	public static final String URL_PARTS_LOGOUT = "logout";
	public static final String URL_PARTS_TIMEOUT = "getTimeoutSecond";
	public static final String URL_PARTS_GETREQUESTAPPROVAL = "getRequestApprovalUrl";
	public static final String URL_PARTS_IS_VALID_TENANT_CODE = "isValidTenantCode";
	public static final String URL_PARTS_LOAD_DESIGN_CODE = "loadDesignCode";
	public static final String URL_PARTS_USER_AND_TERMINAL_REGISTED = "userAndTerminalRegisted";

	/**
	 * The trailing slash lets a name be appended directly, as on the next line, giving
	 * notification/data.
	 */
	public static final String URL_PARTS_NOTIFICATION = "notification/";
	public static final String URL_PARTS_NOTIFICATION_GETDATA = URL_PARTS_NOTIFICATION + "data";

	// ログインチェック結果
	public static final String LOGIN_RESULT_KEY_MENU = "menu";
	/**
	 * These and LOGIN_RESULT_KEY_MENU hold the same strings as OGJsonKeys.JSON_KEY_MENU,
	 * JSON_KEY_CHECK_RESULT_CODE and JSON_KEY_CHECK_RESULT_MESSAGE, so renaming one means renaming
	 * its twin.
	 */
	public static final String LOGIN_RESULT_KEY_CHECK_RESULT_CODE = "checkResultCode";
	public static final String LOGIN_RESULT_KEY_CHECK_RESULT_MESSAGE = "checkResultMessage";
	public static final String CHECK_RESULT_CODE_SUCCESS = "SUCCESS";

	// OSタイプ
	public static final String OS_TYPE = "Android";

	// ログアウト種類
	public static final String LOGOUT_TYPE_LOGOUT = "LOGOUT";
	public static final String LOGOUT_TYPE_TIMEOUT = "TIMEOUT";

	// CONTENTS HOOK
	public static final String CONTENTS_HOOK_KEYS_ON_PAGE_STARTED = "onPageStarted";
	/**
	 * Both hook names equal the last segment of OGJsonKeys' contents.hook.android.onPageStarted.
	 * and onPageFinished. prefixes, without the trailing dot.
	 */
	public static final String CONTENTS_HOOK_KEYS_ON_PAGE_FINISHED = "onPageFinished";
}
