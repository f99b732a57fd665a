/*
 * Connects the app to a remote gate server. It validates setup input, logs the user in, fetches a
 * menu of sites with per-tenant options, and fills placeholder tokens in URLs and POST bodies that
 * a WebView loads. Every server call goes through getJsonText, which runs replaceParams over a
 * fixed form template, posts the result with one shared HTTPClient, and hands the response text to
 * an AsyncCallback. Values are kept in plain fields backed by a CacheManager. Server URL, tenant
 * code, login name, design code and suspend time use its getCache/setCache store. The password,
 * menu, proxy options and feature flags use its memory store. doSetup and doLogin chain these
 * calls with Async.waterfall and record the first failure in the shared apiResult field.
 * getProxyForwardType and getProxyForwardAuthHeaderKey read the settings map that
 * loadProxyForwardSettings stores at the end of doLogin.
 */
package com.norsatix.exgate.lib.api;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.norsatix.exgate.lib.api.async.Async;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.cache.CacheManager;
import com.norsatix.exgate.lib.api.crypt.AES128;
import com.norsatix.exgate.lib.api.crypt.Base64;
import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.exception.IllegalServerAddressException;
import com.norsatix.exgate.lib.api.exception.IllegalTenantCodeException;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.keys.OGJsonKeys;
import com.norsatix.exgate.lib.api.proxy.ProxyForwardType;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.api.web.URL;
import com.norsatix.http_client.Body;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Headers;
import com.norsatix.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * OpenGate 用 API 。
 * 共通処理などを記述するための共通定義部分。
 */
public class OpenGateAPI {

    /** このクライアントバージョン */
    private String clientVersion = "0.0.0.0";

    /** キャッシュ管理 */
    private CacheManager cm;

    /**
     * OpenGate サーバの URL
     */
    private String serverUrl;

    /**
     * テナントコード
     */
    private String tenantCode;

    /**
     * ログイン名（ユーザー ID）
     */
    private String loginName;

    /**
     * ログインパスワード
     */
    private String loginPassword;

    /**
     * ターミナル ID（自動生成値）
     */
    private String terminalId;

    /**
     * 電話番号（自動取得可能であれば取得）
     */
    private String telNo;

    /**
     * 承認要求送信要否
     */
    private String autoAcceptPassword;

    /**
     * 承認要求送信期間
     */
    private String autoAcceptPeriod;

    /**
     * OpenGate サーバのデザインコード
     */
    private String designCode;

    /** ログアウト種別 */
    private String logoutType;

    /**
     * In-memory copy of the last suspend time. When it is null, getLastSuspendTime falls back to
     * the og.last.suspend.time cache entry. The value feeds the $LAST_SUSPEND_TIME token as
     * seconds.
     */
    private Date lastSuspendTime;

    /**
     * Passes no saved state, so the CacheManager starts without a Bundle to restore from.
     */
    public OpenGateAPI(Context context) throws IOException {
        this(context, null);
    }

    /**
     * The CacheManager must exist first, because every getter reads it. The terminal ID and phone
     * number are taken once here, so every later POST body reuses the same values. The HTTP client
     * is built last and reads the default locale at that moment, so a later locale change does not
     * alter the Accept-Language header of the shared client.
     */
    public OpenGateAPI(Context context, Bundle savedInstanceState) throws IOException {
        cm = new CacheManager(context, savedInstanceState);

        // ターミナル ID を生成。
        terminalId = TerminalIdGenerator.createInstance(context).generate();

        loadTelNo(context);

        this.setupHTTPClient();
    }

    /**
     * 現在ログインしている端末の電話番号を読み込みます。
     */
    private void loadTelNo(Context context) {
        // Reads the line-1 number once from the telephony service. The result may be null or
        // empty. For null, replaceParams substitutes an empty string in $TEL_NO.
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telNo = tMgr.getLine1Number();
    }

    /**
     * The single client used by getJsonText for every server call. getProxySettings builds a
     * separate client from the same configuration.
     */
    private HTTPClient httpClient;

    private void setupHTTPClient() {
        HTTPClient.Config config = createHTTPClientConfig();
        this.httpClient = new HTTPClient(config);
    }

    /**
     * Follows redirects, treats error status codes as errors, and uses three timeout values of 15.
     * It also sets default headers. Content-Type is form-urlencoded because every body built by
     * getJsonText is a key=value&key=value string.
     */
    private HTTPClient.Config createHTTPClientConfig() {
        HTTPClient.Config config = new HTTPClient.Config();
        config.followRedirects = true;
        config.treatErrorResponseCodeAsError = true;
        config.timeout = new HTTPClient.Config.Timeout(15, 15, 15);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("User-Agent", "EXGATE-Client");
        String acceptLanguage = this.createAcceptLanguage();
        Log.d("EXGATE_LIB", "Accept-Language: " + acceptLanguage);
        headerMap.put("Accept-Language", acceptLanguage);
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        config.customHeaders = Headers.fromMap(headerMap);
        return config;
    }

    /**
     * Joins language and country with a hyphen. For example, a Japanese locale for Japan gives
     * ja-JP, and a locale with no country gives a trailing hyphen such as en-.
     */
    private String createAcceptLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public String getTelNo() {
        return telNo;
    }

    /**
     * OpenGate サーバの URL を返します。
     */
    public String getServerUrl() {
        // Lazy: the field is filled once from the og.server.url cache entry, and a missing entry
        // becomes an empty string. Callers that format request URLs therefore get a string, not
        // null.
        if(serverUrl == null) {
            serverUrl = StringUtils.toString(cm.getCache("og.server.url")) ;
            if(serverUrl == null) serverUrl = "" ;
        }
        return serverUrl;
    }

    public String getTenantCode() {
        // Same lazy pattern as the server URL. A missing og.tenant.code entry yields an empty
        // string, which then fills the $TENANT_CODE field of every POST body.
        if(tenantCode == null) {
            tenantCode = StringUtils.toString(cm.getCache("og.tenant.code"));
            if(tenantCode == null) tenantCode = "";
        }
        return tenantCode;
    }

    /**
     * OpenGate サーバの URL を変更します。
     *
     * @param serverUrl OpenGate サーバの URL
     */
    public void setServerUrl(String serverUrl, AsyncCallback<Void> callback) {
        // The field is set before the request, so the probe is sent to the new address. The
        // address is written to the cache only after the server answers YES at JSON_KEY_INDEX. If
        // the check fails, the field keeps the candidate while the cache keeps the old value.
        this.serverUrl = serverUrl;
        this.getJsonText(String.format("%s/", this.getServerUrl()), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, Object> map = JSON.decode(response, Map.class);
                Object valid = map.get(OGJsonKeys.JSON_KEY_INDEX);
                // The exception thrown here is caught by getJsonText's onResponse wrapper and
                // delivered to this handler's onException. It then reaches the caller's callback.
                if(!"YES".equals(valid)) throw new IllegalServerAddressException();

                cm.setCache("og.server.url", serverUrl);
                // The cached menu and approval URL belong to the previous server, so both memory
                // entries are dropped once the new server is accepted.
                cm.deleteMemCache("og.menu");
                cm.deleteMemCache("og.approval.url");
                if(callback != null) callback.onResult(null);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * テナントコードを変更します。
     *
     * @param tenantCode テナントコード
     */
    public void setTenantCode(String tenantCode, AsyncCallback<Void> callback) {
        // Same pattern as setServerUrl. The field is set first so that $TENANT_CODE in the POST
        // body carries the candidate. Only a YES at JSON_KEY_IS_VALID_TENANT_CODE stores it and
        // drops the cached menu. Any other answer raises IllegalTenantCodeException, which
        // getJsonText routes to onException.
        this.tenantCode = tenantCode;
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "isValidTenantCode"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, Object> map = JSON.decode(response, Map.class);
                Object valid = map.get(OGJsonKeys.JSON_KEY_IS_VALID_TENANT_CODE);
                if(!"YES".equals(valid)) throw new IllegalTenantCodeException();
                cm.setCache("og.tenant.code", tenantCode);
                cm.deleteMemCache("og.menu");
                callback.onResult(null);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * ログイン名を変更します。
     *
     * @param loginName ログイン名
     */
    public void setLoginName(String loginName) {
        // Null and unchanged names are ignored, so the cache and menu are touched only on a real
        // change. setLoginNameToCache relies on this by setting an empty name first to force a
        // write. Cache failures are only logged, and the field stays updated.
        if(loginName == null) return ;
        if(loginName.equals(this.loginName)) return ;
        this.loginName = loginName;
        try {
            cm.setCache("og.login.name", loginName);
            cm.deleteMemCache("og.menu");
        } catch(Exception ex) {
            Log.w("EXGATE_LIB", ex);
        }
    }

    /**
     * ログイン名を返します。
     *
     * @return ログイン名
     */
    public String getLoginName() {
        // Unlike the server URL getter, a missing cache entry leaves the field null. The next call
        // therefore reads the cache again, and callers must expect null.
        if(this.loginName == null) {
            this.loginName = StringUtils.toString(cm.getCache("og.login.name"));
        }
        return this.loginName;
    }

    /**
     * ログインパスワードを変更します。
     *
     * @param loginPassword ログインパスワード
     */
    public void setLoginPassword(String loginPassword) {
        // The password is stored only through setMemCache, not setCache. Null is ignored, so
        // clearLoginPassword passes an empty string to wipe it.
        if(loginPassword == null) return ;
        if(loginPassword.equals(this.loginPassword)) return ;
        this.loginPassword = loginPassword;
        cm.setMemCache("og.login.password", loginPassword);
    }

    /**
     * ログインパスワードを返します。
     *
     * @return ログインパスワード
     */
    public String getLoginPassword() {
        // Reads the memory store when the field is null. Setup stores an empty string on success,
        // so after setup this returns an empty string rather than the setup password.
        if(this.loginPassword == null) {
            this.loginPassword = StringUtils.toString(cm.getMemCache("og.login.password"));
        }
        return this.loginPassword;
    }

    /**
     * ターミナル ID を返します
     *
     * @return ターミナル ID
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * キャッシュから OpenGate のメニューを、キャッシュから取得します。
     */
    public List<MenuDto> getMenuCache() {
        // Returns the list that login last stored, which may itself be null. The cast is
        // unchecked.
        return (List<MenuDto>) cm.getMemCache("og.menu");
    }


    /**
     * OpenGate のメニューを取得します。
     */
    public void login(final AsyncCallback<Map<String, Object>> callback) {
        // ログイン処理【start】
        if (this.getServerUrl() == null ||
                loginName == null ||
                loginPassword == null) {
            // The check reads the loginName and loginPassword fields directly, not the
            // cache-backed getters, so both must already be set on this instance. doLogin and
            // isValidUserNameAndPassword do this. The failure is delivered through the callback
            // rather than thrown.
            callback.onException(new IllegalArgumentException());
            return;
        }

        // getMenu answers in one of two shapes: a bare JSON array of menu entries, or an object
        // holding that array under JSON_KEY_MENU together with check-result, proxy and flag keys.
        // containsCheckResultKeys records which shape arrived.
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "getMenu"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, Object> result = new HashMap<>();

                Object object = JSON.decode(response);

                boolean containsCheckResultKeys = false;
                List<Map<String, Object>> jsonMenu;
                // For example, [{...}] decodes to a List that is used as the menu directly.
                // {JSON_KEY_MENU:[...], ...} decodes to a Map from which the array is taken.
                if (object instanceof java.util.Map) {
                    // checkResult の対応に伴い、このAPIレスポンスは Map の形となっている
                    containsCheckResultKeys = true;
                    jsonMenu = (List<Map<String, Object>>) ((Map) object).get(OGJsonKeys.JSON_KEY_MENU);
                } else {
                    jsonMenu = (List<Map<String, Object>>) object;
                }

                List<MenuDto> menuDtoList = null;
                if (jsonMenu != null) {
                    menuDtoList = new ArrayList<>();

                    // Null entries are skipped. displayName, applicationType and siteUrl are read
                    // without fallback. An entry lacking one of them makes the loop throw, and
                    // getJsonText passes that to onException instead of producing a partial menu.
                    for (Map<String, Object> map : jsonMenu) {
                        if (map == null) continue;
                        MenuDto dto = new MenuDto();
                        // A missing id becomes OGConst.DEFAULT_ID_CONTENTS, which also excludes
                        // the entry from the hook lookup below. An id must be an integer string or
                        // number, for example 12 or "12".
                        dto.idContents = (map.get("id") == null ? OGConst.DEFAULT_ID_CONTENTS :
                                Integer.parseInt(StringUtils.toString(map.get("id"))));
                        dto.title = map.get("displayName").toString();
                        dto.applicationType = Integer.parseInt(map.get("applicationType").toString());
                        dto.siteUrl = map.get("siteUrl").toString();
                        dto.loginUrl =
                                StringUtils.toString(map.get("loginUrl"));
                        dto.logoutUrl =
                                StringUtils.toString(map.get("logoutUrl"));
                        // castToBoolean casts rather than parses, so this value must arrive as a
                        // JSON boolean. An absent key gives false.
                        dto.shouldLogoutBeforeLoad =
                                castToBoolean(map.get("shouldLogoutBeforeLoad"));

                        dto.postDataFormat = StringUtils.toString(map.get("postdataFormat"));
                        dto.loginName = StringUtils.toString(map.get("loginName"));
                        dto.contentsKey =
                                StringUtils.toString(map.get("contentsKey"));
                        dto.redirectHtml =
                                StringUtils.toString(map.get("redirectHtml"));
                        dto.comment = StringUtils.toString(map.get("comment"));
                        dto.useProxy = castToBoolean(map.get("useProxy"));

                        String proxyType = StringUtils.toString(map.get("proxyType"));
                        // Stays null when absent. Otherwise the text is parsed as an int, for
                        // example "2" gives 2.
                        dto.proxyType = proxyType == null ? null : Integer.parseInt(proxyType);

                        String password = StringUtils.toString(map.get("loginPassword"));
                        // Menu passwords arrive Base64-encoded and AES-encrypted. decodePassword
                        // returns empty or absent values unchanged.
                        dto.loginPassword = decodePassword(password);

                        // Hook scripts are looked up on the top-level object by prefix plus id.
                        // For example, id 12 reads the onPageStarted prefix key followed by 12,
                        // and the matching onPageFinished key. Both map entries are written even
                        // when a value is absent.
                        if (containsCheckResultKeys && dto.idContents != OGConst.DEFAULT_ID_CONTENTS) {
                            String hookOnPageStarted = StringUtils.toString(
                                    ((Map) object).get(OGJsonKeys.JSON_KEY_CONTENTS_HOOK_ON_PAGE_STARTED_PREFIX + dto.idContents));
                            dto.contentsHooks.put("onPageStarted", hookOnPageStarted);

                            String hookOnPageFinished = StringUtils.toString(
                                    ((Map) object).get(OGJsonKeys.JSON_KEY_CONTENTS_HOOK_ON_PAGE_FINISHED_PREFIX + dto.idContents));
                            dto.contentsHooks.put("onPageFinished", hookOnPageFinished);
                        }

                        menuDtoList.add(dto);
                    }
                }

                // メニューをキャッシュに格納
                result.put("menu", menuDtoList);
                // The list is stored even when it is null. A response without a menu therefore
                // replaces an earlier menu. doLogin also sees the null when the response has no
                // check-result code.
                cm.setMemCache("og.menu", menuDtoList);

                // A bare array response skips this block. Proxy options, feature flags and
                // check-result values then keep whatever an earlier login stored.
                if (containsCheckResultKeys) {
                    Map<String, Object> responseMap = (Map<String, Object>) object;

                    // オプション: プロキシ経由アクセスを許可する
                    Boolean enableProxyOption = castToBoolean(responseMap.get(OGJsonKeys.JSON_KEY_ENABLE_PROXY_OPTION));
                    // castToBoolean gives false for an absent key, so unboxing in this test does
                    // not meet null.
                    if (enableProxyOption) {
                        Log.d("EXGATE_LIB", "This EXGATE's proxy option is enabled.");
                    }
                    cm.setMemCache("og.proxy.enable", enableProxyOption);

                    // プロキシ経由アクセスを使用する
                    Boolean useProxyOption = castToBoolean(responseMap.get(OGJsonKeys.JSON_KEY_USE_PROXY_OPTION));
                    if (useProxyOption) {
                        Log.d("EXGATE_LIB", "This tenant is using proxy option.");
                    }
                    cm.setMemCache("og.proxy.use", useProxyOption);

                    // プロキシ接続先 URL
                    String proxyUrl = StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_PROXY_URL));
                    Log.d("EXGATE_LIB", "Proxy URL is: " + proxyUrl);
                    cm.setMemCache("og.proxy.url", proxyUrl);

                    String proxyUrlForward = StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_PROXY_URL_FORWARD));
                    Log.d("EXGATE_LIB", "Proxy URL Forward is: " + proxyUrlForward);
                    cm.setMemCache("og.proxy.forward.url", proxyUrlForward);

                    // プロキシ認証 User ID
                    String proxyUserId = StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_PROXY_USER_ID));
                    Log.d("EXGATE_LIB", "Proxy User ID is: " + proxyUserId);
                    cm.setMemCache("og.proxy.user", proxyUserId);

                    // プロキシ認証用パスワード
                    String encryptedProxyPassword = StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_PROXY_PASSWORD));
                    // Decrypted with the same Base64 and AES routine as the menu passwords.
                    // createProxyAuthToken later reads the plain value from og.proxy.pass.
                    String proxyPassword = decodePassword(encryptedProxyPassword);
                    cm.setMemCache("og.proxy.pass", proxyPassword);

                    // パスワード保存オプションを保存
                    Boolean storePasswordOption = castToBoolean(responseMap.get(OGJsonKeys.JSON_KEY_STORE_PASSWORD));
                    cm.setMemCache("og.store.password", storePasswordOption);

                    // These two keys are what doLogin reads: the code decides success and the
                    // message is copied into apiResult.serverMessage.
                    result.put("checkResultCode", StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_CHECK_RESULT_CODE)));
                    result.put("checkResultMessage", StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_CHECK_RESULT_MESSAGE)));

                    // ブラウザ文字列コピー使用フラグを保存
                    // デフォルトを true にする
                    Boolean useContextMenuFlag = castToBoolean(responseMap.get(OGJsonKeys.JSON_KEY_BROWSER_STR_COPY_FLAG), true);
                    cm.setMemCache("og.browser.str.copy.flag", useContextMenuFlag);

                    // キャプチャ機能使用フラグを保存（デフォルト値は使用可とする）
                    Boolean canCaptureScreen = castToBoolean(responseMap.get(OGJsonKeys.JSON_KEY_CAPTURE_FLAG), true);
                    cm.setMemCache("og.capture.flag", canCaptureScreen);

                    // アップロード機能使用フラグ（デフォルト値は使用可とする）
                    Boolean uploadFlag = castToBoolean(responseMap.get(OGJsonKeys.JSON_KEY_UPLOAD_FLAG), true);
                    cm.setMemCache("og.upload.flag", uploadFlag);

                    // 添加 user-agent 末尾の文字列
                    String addUserAgent = StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_ADD_USER_AGENT), "EXGATE");
                    // Falls back to a fixed suffix string when the server sends nothing.
                    // getAddUserAgent returns this value.
                    cm.setMemCache("og.add.user.agent", addUserAgent);

                    // 添付ファイルリストを保存（改行区切り）
                    String attachmentUrlList = StringUtils.toString(responseMap.get(OGJsonKeys.JSON_KEY_ATTACHMENT_URL_LIST), "");
                    // Kept as one newline-separated string. getAttachmentUrlList splits and trims
                    // it on demand.
                    cm.setMemCache("og.attachment.url.list", attachmentUrlList);

                    // After trimming, only "1" enables the conversion, and an absent key defaults
                    // to "0". For example, " 1 " gives true, while "true" or "2" gives false.
                    String shouldTransformHttpToHttpsValue = StringUtils.toString(
                            responseMap.get(OGJsonKeys.JSON_KEY_SHOULD_TRANSFORM_HTTP_TO_HTTPS),
                            "0"
                    ).trim();
                    boolean shouldTransformHttpToHttps = "1".equals(shouldTransformHttpToHttpsValue);
                    cm.setMemCache("og.should.transform.http.to.https", shouldTransformHttpToHttps);
                }

                // The result always has the menu key. For the object shape it also holds
                // checkResultCode and checkResultMessage, and doLogin reads all three.
                callback.onResult(result);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * Base64-decodes and then AES128-decrypts with the class key. Empty or absent strings are
     * returned as they are, so a menu without a password keeps no password.
     */
    private String decodePassword(String encryptedPassword) {
        if (StringUtils.isEmpty(encryptedPassword)) {
            return encryptedPassword;
        }
        return AES128.decrypt(Base64.decode(encryptedPassword), OpenGateAPI.AES_KEY);
    }

    /**
     * 承認申請画面で使用する URL を提供します。
     */
    public void getRequestApprovalUrl(AsyncCallback<String> callback) {
        // Served from memory after the first successful fetch, and setServerUrl drops the entry. A
        // response without JSON_KEY_GETREQUESTAPPROVAL passes null and caches nothing, so the next
        // call asks the server again.
        String cache = (String) cm.getMemCache("og.approval.url");
        if (cache != null) {
            callback.onResult(cache);
        } else {
            this.getJsonText(String.format("%s/%s", this.getServerUrl(), "getRequestApprovalUrl"), new AsyncCallback<String>() {
                @Override
                public void onResult(String response) {
                    Map<String, Object> map = JSON.decode(response, Map.class);
                    if (map.get(OGJsonKeys.JSON_KEY_GETREQUESTAPPROVAL) == null) {
                        callback.onResult(null);
                        return;
                    }

                    String val = (String) map.get(OGJsonKeys.JSON_KEY_GETREQUESTAPPROVAL);
                    cm.setMemCache("og.approval.url", val);
                    callback.onResult(val);
                }

                @Override
                public void onException(Exception e) {
                    callback.onException(e);
                }
            });
        }
    }

    /**
     * タイムアウト（秒）を返します。
     */
    public void getTimeoutSecond(AsyncCallback<Long> callback) {
        // Reads the memory store first. doLogin clears it just before calling, so each login
        // fetches a fresh value. Unlike most methods here, a null callback is allowed throughout.
        final String _m = this.getClass().toString() + "#getTimeoutSecond() is called. ";

        Long cache = (Long) cm.getMemCache("og.timeout");
        if (cache != null) {
            if (callback != null) {
                Log.d("EXGATE_LIB", _m + "Value from cache: " + cache);
                callback.onResult(cache);
            }
            return;
        }

        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "getTimeoutSecond"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, Object> map = JSON.decode(response, Map.class);
                Object object = map.get(OGJsonKeys.JSON_KEY_TIMEOUT);

                if (object == null) {
                    if (callback != null) {
                        Log.d("EXGATE_LIB", _m + "Server response is null. Return 0L");
                        // A missing timeout key yields 0 and is not cached, so a later call asks
                        // the server again.
                        callback.onResult(0L);
                    }
                    return;
                }

                // Works for a JSON number or a string whose text is an integer, for example 300 or
                // "300" both give 300. Other text makes parseLong throw, and getJsonText routes
                // that to onException.
                Long val = Long.parseLong(object.toString());
                if (val == null) {
                    if (callback != null) {
                        Log.d("EXGATE_LIB", _m + "Server response is invalid. Return 0L.");
                        callback.onResult(0L);
                    }
                    return;
                }

                cm.setMemCache("og.timeout", val);
                if (callback != null) {
                    Log.d("EXGATE_LIB", _m + "Value from server: " + val);
                    callback.onResult(val);
                }
            }

            @Override
            public void onException(Exception e) {
                if (callback != null) {
                    callback.onException(e);
                }
            }
        });
    }

    /**
     * Fills the menu's postDataFormat template with the entry's own credentials, URL-encoded. The
     * result is posted as the body to the decorated siteUrl in the given WebView.
     */
    public void setDirectRequest(WebView view, MenuDto menu) throws Exception {
        String endpoint = replaceParams(menu.postDataFormat, menu);
        doPost(view, menu, menu.siteUrl, endpoint);
    }

    /**
     * Base64 of userId:password without line wraps. For example, user u and password p encode
     * "u:p" to dTpw. A value that is not stored appears as the text null.
     */
    public String createProxyAuthToken() {
        String userId = this.getProxyUserId();
        String password = this.getProxyPassword();
        return android.util.Base64.encodeToString((userId + ":" + password).getBytes(), android.util.Base64.NO_WRAP);
    }

    /**
     * The URL passes through decorateURL before posting, so tokens in siteUrl are filled the same
     * way as for loadSiteUrlOnly.
     */
    private void doPost(WebView view, MenuDto menu, String siteUrl, String postData) throws Exception {
        view.postUrl(this.decorateURL(menu, siteUrl), postData.getBytes());
    }

    /**
     * 必要に応じて指定された URL に対して hack を行う
     */
    public String decorateURL(MenuDto menu, String url) {
        // For the server's own password-change page, tokens are filled from this instance's login
        // name and SHA-1 hashed password (menu passed as null). Every other site gets the menu
        // entry's stored credentials.
        if (this.isPasswordChange(menu)) {
            return this.replaceParams(url, null);
        }

        return this.replaceParams(url, menu);
    }

    private boolean isPasswordChange(MenuDto menu) {

        String passwordChageURL = stripExtraSlashes(this.serverUrl + "/passwordChange");
        String siteUrl = stripExtraSlashes(menu.siteUrl);

        return siteUrl.startsWith(passwordChageURL);
    }

    /**
     * 全てのメニューが「パスワード変更」メニューだけかを判定する
     */
    public boolean isPasswordChangeOnly() {
        // Returns true when every cached entry is the password-change page, including an empty
        // list. It returns false at the first other entry.
        List<MenuDto> menuDtos = this.getMenuCache();
        for (MenuDto menuDto : menuDtos) {
            if (this.isPasswordChange(menuDto) == true) {
                continue;
            }

            return false;
        }

        return true;
    }

    private String stripExtraSlashes(String url) {
        String[] parts = url.split("/");
        int counter = 0;
        List<String> ret = new ArrayList<String>();
        for (String part : parts) {

            // スキーム直後の空要素（"//"）は残す
            if (counter == 1 || !StringUtils.isEmpty(part)) {
                ret.add(part);
            }

            counter++;
        }

        return TextUtils.join("/", ret);
    }

    /**
     * A null replacement becomes empty. With urlEncode the value is form-encoded as UTF-8, for
     * example "a b&c" becomes a+b%26c, and every occurrence of the token is replaced literally.
     * UTF-8 support is required on every Java platform, so the catch only satisfies the checked
     * signature.
     */
    private String replace(String original, String text, String replacement, boolean urlEncode) {
        if (replacement == null) replacement = "";

        String encodedReplacement;
        try {
            encodedReplacement = urlEncode ? URLEncoder.encode(replacement, "UTF-8") : replacement;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return original.replace(text, encodedReplacement);
    }

    public String replaceParams(String original, MenuDto menu) {
        // Defaults to URL-encoding because the output usually goes into a form body or query
        // string, where a raw & or = in a value would split fields.
        return this.replaceParams(original, menu, true);
    }

    public String replaceParams(String original, MenuDto menu, boolean urlEncode) {
        // Tokens are handled in a fixed order, and each step searches the whole current string,
        // including values inserted earlier. With urlEncode a substituted value cannot form a
        // later token, because $ becomes %24. A null or empty template is returned unchanged.
        if (StringUtils.isEmpty(original)) return original;
        if (original.indexOf("$LOGIN_NAME") >= 0) {
            // Without a menu the user's own login name is used. With a menu, the per-site login
            // name from getMenu is used, or empty when absent.
            if (menu == null) {
                original = replace(
                        original,
                        "$LOGIN_NAME",
                        StringUtils.toString(this.getLoginName(), ""),
                        urlEncode
                );
            } else {
                original = replace(
                        original,
                        "$LOGIN_NAME",
                        StringUtils.toString(menu.loginName, ""),
                        urlEncode
                );
            }
        }
        if (original.indexOf("$LOGIN_PASSWORD") >= 0) {
            if (menu == null) {
                // Without a menu this token receives the SHA-1 hash of the user's password, while
                // $RAW_LOGIN_PASSWORD below receives it unhashed. With a menu, both tokens receive
                // the menu's decrypted password unhashed.
                original = replace(
                        original,
                        "$LOGIN_PASSWORD",
                        StringUtils.toString(Hash.SHA1(this.getLoginPassword()), ""),
                        urlEncode
                );
            } else {
                original = replace(
                        original,
                        "$LOGIN_PASSWORD",
                        StringUtils.toString(menu.loginPassword, ""),
                        urlEncode
                );
            }
        }

        // ログインパスワード(ハッシュ変換なし)
        if (original.indexOf("$RAW_LOGIN_PASSWORD") >= 0) {
            if (menu == null) {
                original = replace(
                        original,
                        "$RAW_LOGIN_PASSWORD",
                        StringUtils.toString(this.getLoginPassword(), ""),
                        urlEncode
                );
            } else {
                original = replace(
                        original,
                        "$RAW_LOGIN_PASSWORD",
                        StringUtils.toString(menu.loginPassword, ""),
                        urlEncode
                );
            }
        }

        // Applies only when a menu is given. Without one, the $CONTENTS_KEY token is left in the
        // text.
        if (menu != null && original.indexOf("$CONTENTS_KEY") >= 0) {
            original = replace(original, "$CONTENTS_KEY", menu.contentsKey, urlEncode);
        }
        if (original.indexOf("$TERMINAL_ID") >= 0) {
            original = replace(original, "$TERMINAL_ID", this.getTerminalId(), urlEncode);
        }
        if (original.indexOf("$MODEL") >= 0) {
            original = replace(original, "$MODEL", this.getModelString(), urlEncode);
        }
        if (original.indexOf("$EXGATE_SERVER") >= 0) {
            original = replace(original, "$EXGATE_SERVER", this.getServerUrl(), urlEncode);
        }

        if (original.indexOf("$EXGATE_LOGINNAME") >= 0) {
            original = replace(original, "$EXGATE_LOGINNAME", this.getLoginName(), urlEncode);
        }

        if (original.indexOf("$TENANT_CODE") >= 0) {
            original = replace(original, "$TENANT_CODE", this.getTenantCode(), urlEncode);
        }

        if (original.indexOf("$TEL_NO") >= 0) {
            // The phone number read at construction may be null. It becomes an empty value here.
            original = replace(original, "$TEL_NO", (telNo == null ? "" : telNo), urlEncode);
        }

        if (original.indexOf("$OS_TYPE") >= 0) {
            original = replace(original, "$OS_TYPE", "Android", urlEncode);
        }

        if (original.indexOf("$AUTO_ACCEPT_PASSWORD") >= 0) {
            original = replace(original, "$AUTO_ACCEPT_PASSWORD", (autoAcceptPassword == null ? "" : autoAcceptPassword), urlEncode);
        }

        if (original.indexOf("$AUTO_ACCEPT_PERIOD") >= 0) {
            original = replace(original, "$AUTO_ACCEPT_PERIOD", (autoAcceptPeriod == null ? "" : autoAcceptPeriod), urlEncode);
        }

        if (original.indexOf("$REP_KEY_CLIENT_VERSION") >= 0) {
            original = replace(original, "$REP_KEY_CLIENT_VERSION", this.getClientVersion(), urlEncode);
        }

        if (original.indexOf("$LOGOUT_TYPE") >= 0) {
            original = replace(original, "$LOGOUT_TYPE", (logoutType == null ? "" : logoutType), urlEncode);
        }

        if (original.indexOf("$LAST_SUSPEND_TIME") >= 0) {
            // Seconds since the epoch with a millisecond fraction, for example a Date of 1500 ms
            // gives 1.5. No stored suspend time gives an empty value.
            original = replace(original, "$LAST_SUSPEND_TIME", toSecondString(this.getLastSuspendTime()), urlEncode);
        }

        if (original.indexOf("$NOW") >= 0) {
            // A fresh Date each call, so every request body carries the time of its own
            // construction.
            Date now = new Date();
            original = replace(original, "$NOW", toSecondString(now), urlEncode);
        }

        if (original.indexOf("$NOTIFICATION_TOKEN") >= 0) {
            original = replace(original, "$NOTIFICATION_TOKEN", this.getNotificationToken(), urlEncode);
        }

        return original;
    }

    /**
     * Division by 1000 always terminates, so the exact BigDecimal divide cannot fail. For example,
     * 1500 ms gives 1.5 and 2000 ms gives 2, with no trailing zeros in that case.
     */
    private String toSecondString(Date date) {
        if (date == null) {
            return "";
        }
        long time = date.getTime();

        return new BigDecimal(time).divide(new BigDecimal(1000)).toString();
    }

    /**
     * 検索用 URL の JSON を取得
     *
     * @param url 検索用 URL
     */
    public void getJsonText(String url, AsyncCallback<String> callback) {
        // Every server call sends the same fifteen-field form body, built with menu null, so
        // credentials come from this instance's login name and password. Values are URL-encoded,
        // so & or = inside them cannot break the field layout.
        String postBody = "loginName=$LOGIN_NAME&loginPassword=$LOGIN_PASSWORD&terminalId=$TERMINAL_ID&tenantCode=$TENANT_CODE&model=$MODEL&telNo=$TEL_NO&osType=$OS_TYPE&autoAcceptPassword=$AUTO_ACCEPT_PASSWORD&autoAcceptPeriod=$AUTO_ACCEPT_PERIOD&clientVersion=$REP_KEY_CLIENT_VERSION&logoutType=$LOGOUT_TYPE&lastSuspendTime=$LAST_SUSPEND_TIME&now=$NOW&notificationToken=$NOTIFICATION_TOKEN&rawLoginPassword=$RAW_LOGIN_PASSWORD";
        postBody = this.replaceParams(postBody, null);
        this.getJsonText(url, postBody, callback);
    }

    public void getJsonText(String url, String postBody, final AsyncCallback<String> callback) {
        // A URL rejected by URL.isValid is reported as IllegalServerAddressException before any
        // request is built. With a null callback, nothing is reported.
        if (!URL.isValid(url)) {
            if (callback != null) {
                callback.onException(new IllegalServerAddressException());
            }
            return;
        }
        Charset charset = Charset.forName("UTF-8");
        Body body = new Body(postBody, charset);
        Request request = new Request(url, "POST", body);
        // Length is counted in UTF-8 bytes, the same charset the Body uses, so the header matches
        // the bytes actually sent.
        request.addHeader("Content-Length", String.valueOf(postBody.getBytes(charset).length));
        try {
            this.httpClient.callAsync(request, new com.norsatix.http_client.AsyncCallback() {
                @Override
                public void onError(Request request, IOException e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (callback != null) {
                        try {
                            // The body is decoded using the response's content type. Any exception
                            // thrown by the caller's onResult is logged and passed to onException
                            // of the same callback. The JSON parsing errors and the address and
                            // tenant exceptions thrown in this class's handlers reach their
                            // callers that way.
                            callback.onResult(response.getBody().asString(response.getHeaders().getContentType()));
                        } catch (Exception e1) {
                            Log.e("EXGATE_LIB", "Error calling " + AsyncCallback.class.getName() + "#onResult()", e1);
                            callback.onException(e1);
                        }
                    }
                }
            });
        } catch (RequestInitializeException e) {
            if (callback != null) {
                callback.onException(e);
            }
        }
    }


    /**
     * ユーザーIDチェックを行う
     */
    public void isValidUserNameAndPassword(String tenantCode, String loginName, String loginPassword, final AsyncCallback<Map<?, ?>> callback) {
        // Overwrites the tenant, login name and password fields before the request, so the POST
        // body carries these candidates. They stay set whatever the answer. The decoded map is
        // passed on as is, and checkUserAndPassword interprets it.
        this.tenantCode = tenantCode;
        this.loginName = loginName;
        this.loginPassword = loginPassword;

        // ログイン名パスワードチェック
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "isValidUserNameAndPassword"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, String> map = JSON.decode(response, Map.class);
                callback.onResult(map);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * ターミナルを登録します。
     */
    public void registTerminal(final AsyncCallback<Void> callback) {
        // ターミナル登録
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "registTerminal"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                // The response content is ignored. Any reply that reaches this handler counts as a
                // successful registration.
                callback.onResult(null);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * デザインをロードします。
     */
    public void loadDesignCode(final AsyncCallback<Void> callback) {
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "loadDesignCode"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, String> map = JSON.decode(response, Map.class);
                // Stores whatever JSON_KEY_DESIGN_CODE holds, including null, in the field and in
                // the cache. A null field makes getDesignCode read the cache again.
                setDesignCode(map.get(OGJsonKeys.JSON_KEY_DESIGN_CODE));

                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(Exception e) {
                if (callback != null) {
                    callback.onException(e);
                }
            }
        });
    }

    /**
     * デザインコードを返します。
     */
    public String getDesignCode() {
        // Lazy like the server URL getter. A missing cache entry yields an empty string.
        if (this.designCode == null) {
            this.designCode = StringUtils.toString(cm.getCache("og.design.code"));
            if (this.designCode == null) this.designCode = "";
        }
        return this.designCode;
    }

    private void setDesignCode(String designCode) {
        this.designCode = designCode;
        cm.setCache("og.design.code", this.designCode);
    }

    /**
     * タイムアウト（秒）をクリアします。
     */
    public void clearTimeoutSecondCache() {
        // doLogin calls this before getTimeoutSecond so that a stale timeout from an earlier
        // session is not reused.
        cm.deleteMemCache("og.timeout");
    }

    /**
     * ユーザーおよび端末が登録済であるかどうかを判定します。
     */
    public void userAndTerminalRegisted(final AsyncCallback<Boolean> callback) {
        this.getJsonText(String.format("%s/%s", this.getServerUrl(),
                "userAndTerminalRegisted"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                Map<String, Object> map = JSON.decode(response, Map.class);
                Object regist = map.get(OGJsonKeys.JSON_KEY_USER_AND_TERMINAL_REGISTED);
                // Only the exact string YES means registered. Any other value or a missing key
                // gives false.
                if (!"YES".equals(regist)) {
                    callback.onResult(false);
                } else {
                    callback.onResult(true);
                }
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * 現在ログインしているユーザーをログアウトします。
     */
    public void logout(String logoutType) {
        // Sets logoutType so $LOGOUT_TYPE carries it in this request and every later POST body.
        // The request is sent with no callback, so its outcome is not reported.
        this.logoutType = logoutType;
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "logout"), null);
    }

    /**
     * ロードします
     */
    public void loadSiteUrlOnly(WebView contentView, MenuDto content) {
        // Loads siteUrl by GET after filling its tokens through decorateURL, without posting
        // postDataFormat.
        contentView.loadUrl(this.decorateURL(content, content.siteUrl));
    }

    public String getProxyForwardURLAsReverseDynamic(){
        return getProxyForwardURL().replace("http://","https://");
    }


    /**
     * プロキシの転送 URL を返します
     */
    public String getProxyForwardURL() {
        // Null until a login returns the object-shaped response. loadProxyForwardSettings then
        // passes null on and gets an empty settings map back.
        return (String) cm.getMemCache("og.proxy.forward.url");
    }

    public boolean proxyForwardEnabled(MenuDto menu) {
        // All four conditions must hold: the menu entry asks for the proxy, the server enables the
        // option, the tenant uses it, and a non-empty forward URL was stored at login.
        if (menu.useProxy == false) return false;
        if (this.enableProxyOption() == false) return false;
        if (this.useProxyOption() == false) return false;

        String proxyURL = this.getProxyForwardURL();
        if (proxyURL == null || StringUtils.isEmpty(proxyURL)) {
            return false;
        }

        return true;
    }

    public boolean useProxyForwardAsReverseDynamic(MenuDto menu){
        // Same precondition as useProxyForward, but true only for the INTEGRATION forward type.
        if (this.proxyForwardEnabled(menu) == false) {
            return false;
        }

        ProxyForwardType type = this.getProxyForwardType();
        if (type == ProxyForwardType.INTEGRATION) {
            return true;
        }

        return false;
    }


    /**
     * プロキシ転送を使用するかどうかを返します。
     */
    public boolean useProxyForward(MenuDto menu) {
        // A missing or blank type in the stored settings counts as MITM, so a tenant with proxy
        // settings but no type lands here.
        if (this.proxyForwardEnabled(menu) == false) {
            return false;
        }

        ProxyForwardType type = this.getProxyForwardType();
        if (type == ProxyForwardType.MITM) {
            return true;
        }

        return false;
    }

    /**
     * プロキシ認証で使用するユーザーID
     */
    public String getProxyUserId() {
        // Stored by login from the object-shaped response. createProxyAuthToken combines it with
        // the decrypted password.
        return (String) cm.getMemCache("og.proxy.user");
    }

    /**
     * プロキシ認証で使用するパスワード
     */
    public String getProxyPassword() {
        // Holds the password already decrypted by decodePassword.
        return (String) cm.getMemCache("og.proxy.pass");
    }

    /**
     * EXGATE 側のプロキシオプションを有効とするかどうかを返します。
     */
    public Boolean enableProxyOption() {
        // false when login has not stored the flag.
        return this.castToBoolean(cm.getMemCache("og.proxy.enable"));
    }

    /**
     * プロキシオプションを使用するかどうかを返します。
     */
    public Boolean useProxyOption() {
        return this.castToBoolean(cm.getMemCache("og.proxy.use"));
    }

    /**
     * パスワード保存オプションを取得します。
     */
    public Boolean storePassword() {
        // Stored by login from JSON_KEY_STORE_PASSWORD. An absent value gives false.
        return this.castToBoolean(cm.getMemCache("og.store.password"));
    }

    private Boolean castToBoolean(Object src) {
        return this.castToBoolean(src, false);
    }

    private Boolean castToBoolean(Object src, Boolean defaultValue) {
        // Casts rather than parses: a stored Boolean is returned as it is, and null gives the
        // default.
        return (src != null ? (Boolean) src : defaultValue);
    }

    /**
     * Key string shared by decodePassword and getProxySettings for every AES128.decrypt call in
     * this class.
     */
    private static final String AES_KEY = "AES_KEY_16_BYTES";

    /**
     * Device model followed by the OS release in parentheses, for example model X1 on release 13
     * gives X1(13). It fills the $MODEL token.
     */
    public String getModelString() {
        return Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
    }

    public String getAutoAcceptPassword() {
        return autoAcceptPassword;
    }

    /**
     * Filled into $AUTO_ACCEPT_PASSWORD of every later request. Null becomes empty.
     */
    public void setAutoAcceptPassword(String autoAcceptPassword) {
        this.autoAcceptPassword = autoAcceptPassword;
    }

    public String getAutoAcceptPeriod() {
        return autoAcceptPeriod;
    }

    /**
     * Filled into $AUTO_ACCEPT_PERIOD of every later request. Null becomes empty.
     */
    public void setAutoAcceptPeriod(String autoAcceptPeriod) {
        this.autoAcceptPeriod = autoAcceptPeriod;
    }

    /**
     * String codes written to APIResult.errorCode, grouped by phase: 01xx for login, 02xx for
     * setup, and 0001 for a server URL that fails validation.
     */
    public class APIErrorCode {

        /**
         * ログイン時：ログイン名またはログインパスワードが未入力
         */
        public static final String LOGIN_LOGIN_NAME_OR_PASSWORD_EMPTY = "0101";

        /**
         * ログイン時：EXGATEのアカウント／パスワード認証誤り
         */
        public static final String LOGIN_FAILURE = "0102";

        /**
         * セットアップ時：サーバURLが未入力
         */
        public static final String SETUP_SERVER_URL_EMPTY = "0201";

        /**
         * セットアップ時：ログイン名、パスワードまたはテナントコードが未入力
         */
        public static final String SETUP_LOGIN_NAME_OR_PASSWORD_OR_TENANT_CODE_EMPTY = "0203";

        /**
         * セットアップ時：EXGATEのアカウント／パスワード認証誤り
         */
        public static final String SETUP_AUTH_FAILURE = "0204";

        /**
         * 不正なURLが入力された
         */
        public static final String INVALID_SERVER_URL = "0001";
    }

    /**
     * Returned through onResult by doSetup and doLogin. Callers check error and errorCode, while
     * transport and parsing failures arrive through onException instead.
     */
    public class APIResult {

        /**
         * true: エラーあり、false：正常終了
         */
        public boolean error = false;

        /**
         * エラーがあった（error == true）とき、のエラーコード
         */
        public String errorCode = null;

        /**
         * エラー発生時（error == true）の場合、メッセージがあればここに入る。なければnull。
         */
        public String serverMessage = null;
    }

    /**
     * Each doSetup or doLogin call replaces this at its start, and the step methods write into
     * whichever instance is current when they run.
     */
    private APIResult apiResult;

    /**
     * 初回セットアップを行います。セットアップ完了時には、すでにグローバル領域に各種設定が保存されます。
     */
    public void doSetup(String serverUrl, String tenantCode, String loginName, String loginPassword, final AsyncCallback<APIResult> callback) {
        // Steps run in the listed order. The server URL is validated first so later requests have
        // a target. Empty fields are caught before any credential request. Credentials are checked
        // before the tenant code is stored. The terminal is registered only when the server
        // reports it is not yet known. The design code is loaded last. A step that fails
        // validation reports false after writing its code into apiResult.
        apiResult = new APIResult();
        Async.Task setServerUrlTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                setServerUrlToApi(serverUrl, callback);
            }
        };

        Async.Task checkAllFieldValueProvidedTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                checkAllFieldValueProvided(tenantCode, loginName, loginPassword, callback);
            }
        };

        Async.Task isValidUserNameAndPasswordTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                checkUserAndPassword(tenantCode, loginName, loginPassword, callback);
            }
        };

        Async.Task setTenantCodeTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                setTenantCodeToApi(tenantCode, callback);
            }
        };

        Async.Task userAndTerminalNotRegistedTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                userAndTerminalNotRegisted(callback);
            }
        };

        Async.Task registTerminalTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                registTerminalInfo(callback);
            }
        };
        Async.Task loadDesignCodeTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                loadDesignCode_(callback);
            }
        };

        // ifTask pairs the inverted registration check with registTerminalTask. The check answers
        // true when the user and terminal are not yet registered.
        Async.waterfall(new Async.Task[]{
                        setServerUrlTask,
                        checkAllFieldValueProvidedTask,
                        isValidUserNameAndPasswordTask,
                        setTenantCodeTask,
                        Async.ifTask(
                                userAndTerminalNotRegistedTask,
                                registTerminalTask
                        ),
                        loadDesignCodeTask
                },
                new AsyncCallback<Boolean>() {

                    @Override
                    public void onResult(Boolean result) {
                        // 成功したときのみ、各種設定をキャッシュに保存
                        if (result) {
                            // Only a true overall result writes the login name to the cache and
                            // wipes the password from memory. Until then,
                            // isValidUserNameAndPassword has set these only in fields.
                            setLoginNameToCache();
                            clearLoginPassword();
                        }

                        // apiResult is returned even on failure, carrying the code written by the
                        // step that failed.
                        callback.onResult(apiResult);
                    }

                    @Override
                    public void onException(Exception e) {
                        callback.onException(e);
                    }
                }
        );
    }

    private void setServerUrlToApi(String serverUrl, final AsyncCallback<Boolean> callback) {
        // An empty URL gives code 0201 with no request. Any failure of the server probe, including
        // a non-YES answer, becomes code 0001 and a false result rather than an exception.
        if (StringUtils.isEmpty(serverUrl)) {
            apiResult.errorCode = APIErrorCode.SETUP_SERVER_URL_EMPTY;
            apiResult.error = true;
            callback.onResult(false);
            return;
        }

        this.setServerUrl(serverUrl, new AsyncCallback<Void>() {

            @Override
            public void onResult(Void result) {
                callback.onResult(true);
            }

            @Override
            public void onException(Exception e) {
                Log.e("EXGATE_LIB", e.getMessage(), e);
                apiResult.errorCode = APIErrorCode.INVALID_SERVER_URL;
                apiResult.error = true;
                callback.onResult(false);
            }
        });
    }

    private void checkAllFieldValueProvided(
            String tenantCode,
            String loginName,
            String loginPassword,
            AsyncCallback<Boolean> callback
    ) {
        // Runs synchronously. A missing login name, password or tenant code gives code 0203 and
        // false.
        if (StringUtils.isEmpty(loginName)
                || StringUtils.isEmpty(loginPassword)
                || StringUtils.isEmpty(tenantCode)) {
            apiResult.errorCode = APIErrorCode.SETUP_LOGIN_NAME_OR_PASSWORD_OR_TENANT_CODE_EMPTY;
            apiResult.error = true;
            callback.onResult(false);
        } else {
            callback.onResult(true);
        }
    }

    private void checkUserAndPassword(
            String tenantCode,
            String loginName,
            String loginPassword,
            final AsyncCallback<Boolean> callback
    ) {
        this.isValidUserNameAndPassword(tenantCode, loginName, loginPassword, new AsyncCallback<Map<?, ?>>() {

            @Override
            public void onResult(Map<?, ?> map) {
                // Valid only when the answer holds YES at
                // JSON_KEY_IS_VALID_USER_NAME_AND_PASSWORD. Otherwise the server's check-result
                // message, if present, is kept alongside code 0204.
                boolean valid = map != null && "YES".
                        equals(map.get(OGJsonKeys.JSON_KEY_IS_VALID_USER_NAME_AND_PASSWORD));

                if (!valid) {
                    String serverMessage =
                            map == null ?
                                    null :
                                    (String) map.get(OGJsonKeys.JSON_KEY_CHECK_RESULT_MESSAGE);

                    apiResult.serverMessage = serverMessage;
                    apiResult.errorCode = APIErrorCode.SETUP_AUTH_FAILURE;
                    apiResult.error = true;
                }

                callback.onResult(valid);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    private void setTenantCodeToApi(
            String tenantCode,
            final AsyncCallback<Boolean> callback
    ) {
        // Unlike the server URL step, a rejected tenant code is passed on as an exception, not
        // recorded as an error code.
        this.setTenantCode(tenantCode, new AsyncCallback<Void>() {

            @Override
            public void onResult(Void result) {
                callback.onResult(true);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    private void userAndTerminalNotRegisted(final AsyncCallback<Boolean> callback) {
        this.userAndTerminalRegisted(new AsyncCallback<Boolean>() {

            @Override
            public void onResult(Boolean result) {
                // Inverts the answer, so the following registration task runs only for a user and
                // terminal the server does not yet know.
                callback.onResult(!result);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    private void registTerminalInfo(final AsyncCallback<Boolean> callback) {
        this.registTerminal(new AsyncCallback<Void>() {

            @Override
            public void onResult(Void result) {
                // Any reply to registTerminal counts as success, since the response content is not
                // inspected.
                callback.onResult(true);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    private void loadDesignCode_(final AsyncCallback<Boolean> callback) {
        this.loadDesignCode(new AsyncCallback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                // Completes the setup chain once the design code is stored.
                callback.onResult(true);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }


    /**
     * Activity.onSaveInstanceState() 内で本メソッドを呼び出して下さい。
     *
     * @param outState onSaveInstanceState の Bundle
     */
    public void saveInstanceState(Bundle outState) {
        // Passes the Bundle to the CacheManager so that a restart can rebuild it through the
        // two-argument constructor.
        cm.saveInstanceState(outState);
    }

    private void setLoginNameToCache() {
        // Clearing and then restoring the name forces a write, because setLoginName ignores a
        // value equal to the field, and isValidUserNameAndPassword already put the name in the
        // field without caching it. As a side effect, the og.menu entry is dropped twice.
        String loginName = this.getLoginName();
        this.setLoginName("");
        this.setLoginName(loginName);
    }

    private void clearLoginPassword() {
        // An empty string rather than null, because setLoginPassword ignores null.
        this.setLoginPassword("");
    }

    /**
     * ログイン処理を行います。セットアップ完了後の状態であること。
     */
    public void doLogin(
            String loginName,
            String loginPassword,
            final AsyncCallback<APIResult> callback
    ) {
        // An empty name or password is rejected locally with code 0101, and no request is sent.
        // Otherwise both are set before the chain starts, so login's field checks pass and every
        // POST body carries them.
        this.apiResult = new APIResult();

        // クライアント側での妥当性チェック
        if(StringUtils.isEmpty(loginName) || StringUtils.isEmpty(loginPassword)) {
            apiResult.errorCode = APIErrorCode.LOGIN_LOGIN_NAME_OR_PASSWORD_EMPTY;
            apiResult.error = true;
            callback.onResult(apiResult);
            return;
        }

        this.setLoginName(loginName);
        this.setLoginPassword(loginPassword);

        Async.Task doLoginTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> _callback) {
                login(new AsyncCallback<Map<String, Object>>() {

                    @Override
                    public void onResult(Map<String, Object> _map) {
                        String serverMessage =
                                (String) _map.get("checkResultMessage");

                        apiResult.serverMessage = serverMessage;

                        // With a check-result code, success means the code starts with SUCCESS,
                        // for example SUCCESS_01 passes and ERROR_01 fails. Without a code, as for
                        // a bare array response, any non-null menu list counts as success.
                        boolean success = isSuccess(_map);
                        if (!success) {
                            apiResult.errorCode = APIErrorCode.LOGIN_FAILURE;
                            apiResult.error = true;
                            _callback.onResult(false);
                        } else {
                            _callback.onResult(true);
                        }
                    }

                    private boolean isSuccess(Map<String, Object> map) {
                        String code = (String) map.get("checkResultCode");
                        if (code == null) {
                            List<MenuDto> menu = (List<MenuDto>) map.get("menu");
                            return menu != null;
                        } else {
                            return code.startsWith("SUCCESS");
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        // An invalid server address becomes code 0001 and a false result. Other
                        // failures are propagated as exceptions.
                        if (e instanceof IllegalServerAddressException) {
                            apiResult.errorCode = APIErrorCode.INVALID_SERVER_URL;
                            apiResult.error = true;
                            _callback.onResult(false);
                        } else {
                            _callback.onException(e);
                        }
                    }
                });
            }
        };

        Async.Task loadDesignCodeTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> _callback) {
                loadDesignCode(new AsyncCallback<Void>() {

                    @Override
                    public void onResult(Void aVoid) {
                        _callback.onResult(true);
                    }

                    @Override
                    public void onException(Exception e) {
                        _callback.onException(e);
                    }
                });
            }
        };

        Async.Task getTimeoutSecondTask = new Async.Task() {

            @Override
            public void run(final AsyncCallback<Boolean> _callback) {
                // Clearing first makes getTimeoutSecond ask the server instead of returning a
                // timeout cached by an earlier session.
                clearTimeoutSecondCache();
                getTimeoutSecond(new AsyncCallback<Long>() {

                    @Override
                    public void onResult(Long aLong) {
                        _callback.onResult(true);
                    }

                    @Override
                    public void onException(Exception e) {
                        _callback.onException(e);
                    }
                });
            }
        };

        Async.Task loadProxyForwardSettingsTask = new Async.Task() {
            @Override
            public void run(final AsyncCallback<Boolean> _callback) {
                // Runs last because it reads the forward URL that the login step has just stored.
                loadProxyForwardSettings(new AsyncCallback<Void>() {

                    @Override
                    public void onResult(Void aVoid) {
                        _callback.onResult(true);
                    }

                    @Override
                    public void onException(Exception e) {
                        _callback.onException(e);
                    }
                });
            }
        };

        // Login comes first: it stores the menu, the proxy options and the forward URL that the
        // later steps depend on.
        Async.Task[] waterfall = new Async.Task[]{
                doLoginTask,
                loadDesignCodeTask,
                getTimeoutSecondTask,
                loadProxyForwardSettingsTask
        };

        Async.waterfall(waterfall, new AsyncCallback<Boolean>() {

            @Override
            public void onResult(Boolean result) {
                // The chain's Boolean is ignored. Success or failure is read from apiResult.error.
                callback.onResult(apiResult);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    public void getNotificationData(final AsyncCallback<Map<String, ?>> callback) {
        this.getJsonText(String.format("%s/%s", this.getServerUrl(),
                "notification/data"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                // The decoded map is passed on without checks. Its keys are whatever the server
                // returns.
                Map<String, ?> map = JSON.decode(response, Map.class);
                callback.onResult(map);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    public String getNotificationUrl() {
        String url = String.format("%s/%s", this.getServerUrl(), "notification/");

        String postBody = "loginName=$LOGIN_NAME&loginPassword=$LOGIN_PASSWORD&terminalId=$TERMINAL_ID&tenantCode=$TENANT_CODE&model=$MODEL&telNo=$TEL_NO&osType=$OS_TYPE&autoAcceptPassword=$AUTO_ACCEPT_PASSWORD&autoAcceptPeriod=$AUTO_ACCEPT_PERIOD&clientVersion=$REP_KEY_CLIENT_VERSION&logoutType=$LOGOUT_TYPE&lastSuspendTime=$LAST_SUSPEND_TIME&now=$NOW&notificationToken=$NOTIFICATION_TOKEN&rawLoginPassword=$RAW_LOGIN_PASSWORD";

        return this.replaceParams(url + "?" + postBody, null);
    }

    /**
     * contextMenu から （WebView 内部で選択された）文字列をコピーして
     * 利用してもよいかを判定します。
     */
    public Boolean canUseContextMenu() {
        // Defaults to allowed when login has stored no flag, matching the default used at login
        // time.
        return this.castToBoolean(
                cm.getMemCache("og.browser.str.copy.flag"),
                true
        );
    }

    /**
     * キャプチャ機能を使用してもよいかを判定します。
     */
    public Boolean canCaptureScreen() {
        // Defaults to allowed when login has stored no flag.
        return this.castToBoolean(
                cm.getMemCache("og.capture.flag"),
                true
        );
    }

    /**
     * ファイルアップロード機能を使用してもよいかを判定します。
     */
    public Boolean canUploadFile() {
        // Defaults to allowed when login has stored no flag.
        return this.castToBoolean(
                cm.getMemCache("og.upload.flag"),
                true
        );
    }

    /**
     * 添加 user-agent 末尾の文字列を返却する
     */
    public String getAddUserAgent() {
        // Null until a login returns the object-shaped response. After such a login, the fixed
        // suffix default applies when the server sends nothing.
        return (String) (cm.getMemCache("og.add.user.agent"));
    }

    /**
     * 通知トークン
     */
    public void setNotificationToken(String token) {
        // Held only in the memory store. It fills $NOTIFICATION_TOKEN in every later request body.
        cm.setMemCache("og.notification.token", token);
    }

    public String getNotificationToken() {
        return (String) (cm.getMemCache("og.notification.token"));
    }

    /**
     * このクライアントのバージョンを返します
     */
    public String getClientVersion() {
        return this.clientVersion;
    }

    public void setClientVersion(String value) {
        this.clientVersion = value;
    }

    public List<String> getAttachmentUrlList() {
        String list = (String) (cm.getMemCache("og.attachment.url.list"));
        if (list != null) {
            // Trims the whole list and then splits on newlines. For example, " a\n b \n" becomes
            // "a\n b" and yields [a, b]. A blank inner line yields an empty entry, and a missing
            // or blank list gives an empty list.
            list = list.trim();
        }

        if (StringUtils.isEmpty(list)) {
            return new ArrayList<String>();
        }

        String[] parts = list.split("\n");
        List<String> ret = new ArrayList<String>();
        for (String part : parts) {
            ret.add(part.trim());
        }

        return ret;
    }

    /**
     * http アクセスを強制的に https に変換するかどうかを返す
     */
    public boolean shouldTransformHttpToHttps() {
        // false when login has not stored the flag.
        return this.castToBoolean(cm.getMemCache("og.should.transform.http.to.https"));
    }

    public void getProxySettings(String url, final AsyncCallback<Map<?, ?>> callback) {
        // Failures never reach onException here. A null URL, a transport error or a request that
        // cannot be built all yield an empty map. doLogin's last step therefore still succeeds
        // without proxy settings.
        if (url == null) {
            callback.onResult(new HashMap<>());
            return;
        }
        HTTPClient.Config config = createHTTPClientConfig();
        // A separate client with the shared configuration. The request is a GET that carries an
        // extra header asking the forward URL for its settings.
        HTTPClient client = new HTTPClient(config);
        Request request = new Request(url, "GET");
        request.addHeader("X-Exgate-Request-Settings", "1");
        try {
            client.callAsync(
                    request,
                    new com.norsatix.http_client.AsyncCallback() {
                        @Override
                        public void onError(Request request, IOException e) {
                            Log.w("EXGATE_LIB","Error in OpenGateAPI#getProySettings()",e);
                            callback.onResult(new HashMap<>());
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            String raw = response.getBody().asString(response.getHeaders().getContentType());
                            // The body is expected as Base64 text of AES-encrypted JSON, decrypted
                            // with the same key as the menu passwords.
                            String json = AES128.decrypt(Base64.decode(raw), AES_KEY);

                            Map<?, ?> ret = JSON.decode(json, Map.class);
                            callback.onResult(ret);
                        }
                    });
        } catch (RequestInitializeException e) {
            Log.w("EXGATE_LIB","Error initializing HTTP request",e);
            callback.onResult(new HashMap<>());
        }
    }

    public void loadProxyForwardSettings(final AsyncCallback<Void> callback) {
        getProxySettings(this.getProxyForwardURL(), new AsyncCallback<Map<?, ?>>() {

            @Override
            public void onResult(Map<?, ?> result) {
                // Stored even when empty. An empty map makes getProxyForwardType return MITM and
                // getProxyForwardAuthHeaderKey return user-agent.
                cm.setMemCache("og.proxy.forward.settings", result);
                callback.onResult(null);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * Lookup order is authHeaderKeys.android, then authHeaderKeys.default, then user-agent. For
     * example, {"authHeaderKeys":{"default":["X-Auth"]}} gives X-Auth. A present but blank android
     * entry returns user-agent without trying default.
     */
    private String getProxyAuthHeaderKey(Map<?, ?> settings) {
        Map<String, Object> authHeaderKeys = (Map<String, Object>) settings.get("authHeaderKeys");
        if (authHeaderKeys == null) {
            return "user-agent";
        }

        // まず Android 用のネーティブを参照
        Object val = authHeaderKeys.get("android");
        if (val != null) {
            return getProxyAuthHeaderKeyFrom(val, "user-agent");
        }

        // なければデフォルトを参照
        val = authHeaderKeys.get("default");
        if (val != null) {
            return getProxyAuthHeaderKeyFrom(val, "user-agent");
        }

        // それでもなければ 固定値
        return "user-agent";
    }

    /**
     * A list contributes its first element, and a string is used directly. Blank text or any other
     * type gives the default, and surrounding spaces are trimmed.
     */
    private String getProxyAuthHeaderKeyFrom(Object val, String defaultVal) {
        if (val instanceof List) {
            val = ((List<?>) val).get(0); // 配列形式なら 先頭の値を使う。配列でなければ val をそのまま使う。
            if (val != null) val = ((String) val).trim();
            if (val == null || "".equals(val)) return defaultVal;
            return (String) val;
        } else if (val instanceof String) {
            val = ((String) val).trim();
            if (val == null || "".equals(val)) return defaultVal;
            return (String) val;
        }

        return defaultVal;
    }

    /**
     * プロキシ認証ヘッダキーを返す。
     */
    public String getProxyForwardAuthHeaderKey() {
        // Reads the map stored by loadProxyForwardSettings at the end of doLogin.
        Map<?, ?> settings = (Map<?, ?>) cm.getMemCache("og.proxy.forward.settings");
        return getProxyAuthHeaderKey(settings);
    }

    /**
     * プロキシフォワードタイプを返す。指定がなければ MITM。
     */
    public ProxyForwardType getProxyForwardType() {
        // A missing or blank type gives MITM. Any other text is trimmed and handed to
        // ProxyForwardType.fromString, for example " INTEGRATION " is passed as INTEGRATION.
        Map<?, ?> settings = (Map<?, ?>) cm.getMemCache("og.proxy.forward.settings");
        Object val = settings.get("type");
        if (val != null) val = ((String) val).trim();
        if (val == null || "".equals(val)) return ProxyForwardType.MITM;
        return ProxyForwardType.fromString((String) val);
    }

    /**
     * ターミナル情報を更新する
     */
    public void updateTerminal(final AsyncCallback<Void> callback) {
        this.getJsonText(String.format("%s/%s", this.getServerUrl(), "updateTerminal"), new AsyncCallback<String>() {
            @Override
            public void onResult(String response) {
                // Like registTerminal, any reply counts as success. The updated terminal fields
                // come from the standard POST body.
                callback.onResult(null);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    public Date getLastSuspendTime() {
        // The field wins when set. Otherwise the cached value is returned without being copied
        // into the field, so the next call reads the cache again.
        if (lastSuspendTime != null) {
            return this.lastSuspendTime;
        }

        Date cached = (Date) (cm.getCache("og.last.suspend.time"));
        if (cached != null) {
            Log.d("EXGATE_LIB", "lastSuspendTime from cache: " + this.getSimpleDateFormat().format(cached));
        }
        return cached;
    }

    public void setLastSuspendTime(Date date) {
        // Expects a non-null date, because it is formatted for the log before being stored in both
        // the field and the cache.
        this.lastSuspendTime = date;
        Log.d("EXGATE_LIB", "setLastSuspendTime: " + this.getSimpleDateFormat().format(date));
        cm.setCache("og.last.suspend.time", date);
    }

    private SimpleDateFormat getSimpleDateFormat() {
        // A new formatter for each call, used only for log messages, with millisecond precision in
        // the default locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    }
}
