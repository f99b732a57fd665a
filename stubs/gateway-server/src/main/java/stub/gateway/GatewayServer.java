// Stand-in for the gateway server the app logs in to, which cannot be had here.
// Written from what com.norsatix.exgate.lib.api.OpenGateAPI sends and reads:
// every answer is computed from the request, data.json and the state kept in memory.
package stub.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.arnx.jsonic.JSON;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GatewayServer {

    /** Key of the AES encryption the app decrypts with (OpenGateAPI.AES_KEY). */
    private static final String AES_KEY = "AES_KEY_16_BYTES";
    /** Realm the app answers with the proxy user and password (OGWebClient.REALM_PROXY_AUTH). */
    private static final String REALM_PROXY_AUTH = "EXGATE_PROXY_AUTH";
    /** Realm whose user name the app prefixes with "realm:" (OGWebClient.REALM_NTLM_AUTH). */
    private static final String REALM_NTLM_AUTH = "NTLM_VIA_EXGATE_PROXY";
    /** Menu fields sent by getMenu, in this order (OpenGateAPI.login reads them). */
    private static final String[] MENU_FIELDS = {"id", "displayName", "applicationType", "siteUrl", "loginUrl",
            "logoutUrl", "shouldLogoutBeforeLoad", "postdataFormat", "loginName", "loginPassword", "contentsKey",
            "redirectHtml", "comment", "useProxy", "proxyType"};
    /** Content types of the files offered under /files/, by extension. */
    private static final Map<String, String> FILE_TYPES = Map.of("pdf", "application/pdf", "ica", "application/x-ica",
            "xdw", "application/vnd.fujixerox.docuworks", "zip", "application/zip");
    /** Headers not passed on by the proxy: hop-by-hop ones, ones java.net.http sets itself, and the proxy's own. */
    private static final Set<String> NOT_RELAYED = Set.of("host", "connection", "content-length", "expect",
            "upgrade", "keep-alive", "proxy-connection", "proxy-authorization", "transfer-encoding", "te", "trailer", "date",
            "x-exgate-request-url", "x-exgate-request-settings");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpClient relayClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).build();
    private final Path dataDir;
    private final Map<String, Map<String, Object>> tenants;

    // In-memory state. Keys of users are "tenant/loginName".
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> terminals = new ConcurrentHashMap<>();
    private final Map<String, String> logoutTypes = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String lastProxiedUrl;
    private volatile Map<String, String> lastProxiedHeaders = Map.of();
    private volatile Map<String, String> lastLoginForm = Map.of();

    @SuppressWarnings("unchecked")
    private GatewayServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        Map<String, Object> data = JSON.decode(Files.readString(dataDir.resolve("data.json")), Map.class);
        tenants = (Map<String, Map<String, Object>>) data.get("tenants");
        for (Map.Entry<String, Map<String, Object>> tenant : tenants.entrySet()) {
            for (Map.Entry<String, Object> user : users(tenant.getValue()).entrySet()) {
                String password = str(((Map<String, Object>) user.getValue()).get("password"));
                passwords.put(tenant.getKey() + "/" + user.getKey(), password);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port) with dataDir/data.json. */
    public static GatewayServer start(int port, Path dataDir) throws IOException {
        GatewayServer server = new GatewayServer(port, dataDir);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/gateway-server");
        GatewayServer server = start(port, dataDir);
        System.out.println("Gateway stand-in listening on " + server.getUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, also what "$SERVER" in data.json stands for. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- read-only queries for tests ----

    public boolean isRegistered(String tenant, String loginName, String terminalId) {
        return terminal(tenant, loginName, terminalId) != null;
    }

    /** The notificationToken last sent by registTerminal or updateTerminal, or null. */
    public String notificationToken(String tenant, String loginName, String terminalId) {
        Map<String, String> terminal = terminal(tenant, loginName, terminalId);
        return terminal == null ? null : terminal.get("notificationToken");
    }

    /** The clientVersion last sent by registTerminal or updateTerminal, or null. */
    public String clientVersion(String tenant, String loginName, String terminalId) {
        Map<String, String> terminal = terminal(tenant, loginName, terminalId);
        return terminal == null ? null : terminal.get("clientVersion");
    }

    /** The logoutType of the user's last logout call, or null. */
    public String lastLogoutType(String tenant, String loginName) {
        return logoutTypes.get(tenant + "/" + loginName);
    }

    /** The absolute URL of the last request the proxy relayed (forward or X-Exgate-Request-Url), or null. */
    public String lastProxiedUrl() {
        return lastProxiedUrl;
    }

    /** The headers the proxy received with that request; names are case-insensitive. */
    public Map<String, String> lastProxiedHeaders() {
        return lastProxiedHeaders;
    }

    /** The fields last posted to the login form target /contents/login. */
    public Map<String, String> lastLoginForm() {
        return lastLoginForm;
    }

    /** Every request handled so far, as "METHOD uri", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** AES/ECB/PKCS5Padding with the app's key, then standard Base64: how passwords and proxy settings are sent. */
    public static String encrypt(String text) {
        try {
            byte[] key = Arrays.copyOf(AES_KEY.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        requests.add(ex.getRequestMethod() + " " + uri);
        try {
            if (uri.isAbsolute()) {
                relay(ex, uri.toString());
            } else if ("1".equals(ex.getRequestHeaders().getFirst("X-Exgate-Request-Settings"))) {
                proxySettings(ex, uri.getPath());
            } else if (ex.getRequestHeaders().getFirst("X-Exgate-Request-Url") != null) {
                relay(ex, ex.getRequestHeaders().getFirst("X-Exgate-Request-Url"));
            } else {
                String path = uri.getPath().replaceAll("/{2,}", "/");
                if (path.startsWith("/contents/")) {
                    contents(ex, path);
                } else if (path.startsWith("/files/")) {
                    file(ex, path.substring("/files/".length()));
                } else if (path.equals("/passwordChange")) {
                    passwordChange(ex);
                } else if (path.endsWith("/notification/") || path.endsWith("/notification")) {
                    notificationPage(ex);
                } else {
                    // the app may be set up with a base path: "/gw/getMenu" is the part "getMenu"
                    String part = path.substring(1);
                    int slash = part.indexOf('/');
                    api(ex, slash < 0 || part.startsWith("notification/") ? part : part.substring(slash + 1));
                }
            }
        } catch (Exception e) {
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain; charset=UTF-8", e.toString());
        } finally {
            ex.close();
        }
    }

    // ---- the API parts (POST form, JSON answers) ----

    private void api(HttpExchange ex, String part) throws IOException {
        Map<String, String> form = form(ex);
        String tenantCode = form.get("tenantCode");
        String loginName = form.get("loginName");
        String terminalId = form.get("terminalId");
        Map<String, Object> tenant = tenantCode == null ? null : tenants.get(tenantCode);
        String loginError = loginError(tenantCode, loginName, form.get("loginPassword"));
        String userKey = tenantCode + "/" + loginName;
        Map<String, Object> answer = new LinkedHashMap<>();

        switch (part) {
            case "":
                answer.put("isExgate", "YES");
                break;
            case "isValidTenantCode":
                answer.put("isValidTenantCode", tenant != null ? "YES" : "NO");
                break;
            case "isValidUserNameAndPassword":
                answer.put("isValidUserNameAndPassword", loginError == null ? "YES" : "NO");
                if (loginError != null) answer.put("checkResultMessage", loginError);
                break;
            case "userAndTerminalRegisted":
                answer.put("userAndTerminalRegisted", isRegistered(tenantCode, loginName, terminalId) ? "YES" : "NO");
                break;
            case "registTerminal":
                if (loginError == null && terminalId != null && !terminalId.isEmpty()) {
                    Map<String, String> terminal = new ConcurrentHashMap<>();
                    for (String field : new String[] {"model", "telNo", "notificationToken", "clientVersion"}) {
                        terminal.put(field, form.getOrDefault(field, ""));
                    }
                    terminals.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>()).put(terminalId, terminal);
                    answer.put("registTerminal", "YES");
                } else {
                    answer.put("registTerminal", "NO");
                    answer.put("checkResultMessage", loginError != null ? loginError : "No terminalId.");
                }
                break;
            case "updateTerminal": {
                // a registered terminal is enough: the app may send a new token before anyone logs in
                Map<String, String> terminal = terminal(tenantCode, loginName, terminalId);
                if (terminal != null) {
                    terminal.put("notificationToken", form.getOrDefault("notificationToken", ""));
                    terminal.put("clientVersion", form.getOrDefault("clientVersion", ""));
                }
                answer.put("updateTerminal", terminal != null ? "YES" : "NO");
                break;
            }
            case "loadDesignCode":
                if (tenant != null) answer.put("designCode", tenant.get("designCode"));
                break;
            case "getTimeoutSecond":
                if (tenant != null) answer.put("timeout", tenant.get("timeout"));
                break;
            case "getRequestApprovalUrl":
                answer.put("reqestApprovalUrl", getUrl() + "/requestApproval");
                break;
            case "getMenu":
                getMenu(answer, tenant, loginError, isRegistered(tenantCode, loginName, terminalId));
                break;
            case "logout":
                boolean known = tenant != null && users(tenant).containsKey(loginName);
                if (known) logoutTypes.put(userKey, form.getOrDefault("logoutType", ""));
                answer.put("logout", known ? "YES" : "NO");
                break;
            case "notification/data": {
                List<Map<String, Object>> notifications =
                        loginError == null ? notifications(tenant, loginName) : List.of();
                answer.put("countAll", notifications.size());
                answer.put("countNew", notifications.stream().filter(n -> !Boolean.TRUE.equals(n.get("read"))).count());
                break;
            }
            default:
                send(ex, 404, "text/plain; charset=UTF-8", "Not found: /" + part);
                return;
        }
        send(ex, 200, "application/json; charset=UTF-8", JSON.encode(answer));
    }

    @SuppressWarnings("unchecked")
    private void getMenu(Map<String, Object> answer, Map<String, Object> tenant, String loginError, boolean registered) {
        if (loginError != null) {
            answer.put("checkResultCode", "FAILURE_LOGIN");
            answer.put("checkResultMessage", loginError);
            return;
        }
        if (!registered) {
            answer.put("checkResultCode", "FAILURE_TERMINAL");
            answer.put("checkResultMessage", "This terminal is not registered for the user.");
            return;
        }
        List<Map<String, Object>> menus = new ArrayList<>();
        for (Map<String, Object> source : (List<Map<String, Object>>) tenant.get("menus")) {
            Map<String, Object> menu = new LinkedHashMap<>();
            for (String field : MENU_FIELDS) {
                menu.put(field, expand(source.get(field)));
            }
            String password = str(source.get("loginPassword"));
            menu.put("loginPassword", password == null || password.isEmpty() ? password : encrypt(password));
            menus.add(menu);
        }
        answer.put("menu", menus);
        answer.put("checkResultCode", "SUCCESS");
        answer.put("checkResultMessage", tenant.get("loginMessage"));
        for (Map.Entry<String, Object> option : ((Map<String, Object>) tenant.get("options")).entrySet()) {
            answer.put(option.getKey(), expand(option.getValue()));
        }
        String proxyPassword = str(answer.get("proxyPassword"));
        if (proxyPassword != null && !proxyPassword.isEmpty()) answer.put("proxyPassword", encrypt(proxyPassword));
    }

    /** null when the tenant and user exist and the SHA-1 matches, else the message for the app. */
    private String loginError(String tenantCode, String loginName, String sha1Password) {
        if (tenantCode == null || !tenants.containsKey(tenantCode)) return "Unknown tenant code.";
        String password = passwords.get(tenantCode + "/" + loginName);
        if (password == null || sha1Password == null || !sha1(password).equals(sha1Password.toLowerCase())) {
            return "Wrong login name or password.";
        }
        return null;
    }

    // ---- pages ----

    /** Notification list: GET <server>/notification/ with the API fields in the query. */
    private void notificationPage(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String tenantCode = form.get("tenantCode");
        String loginName = form.get("loginName");
        if (loginError(tenantCode, loginName, form.get("loginPassword")) != null) {
            sendPage(ex, 403, "Notifications", "<p>Not logged in.</p>");
            return;
        }
        StringBuilder body = new StringBuilder("<ul>\n");
        for (Map<String, Object> n : notifications(tenants.get(tenantCode), loginName)) {
            boolean unread = !Boolean.TRUE.equals(n.get("read"));
            body.append("<li class=\"").append(unread ? "unread" : "read").append("\">")
                    .append(esc(str(n.get("date")))).append(" <b>").append(esc(str(n.get("title")))).append("</b>")
                    .append(unread ? " (new)" : "").append("<p>").append(esc(str(n.get("body")))).append("</p></li>\n");
        }
        sendPage(ex, 200, "Notifications", body.append("</ul>").toString());
    }

    /** GET shows the form for the user in the query; POST changes the password and tells the app. */
    @SuppressWarnings("unchecked")
    private void passwordChange(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String tenantCode = form.get("tenantCode");
        String loginName = form.get("loginName");
        String sha1Password = form.get("loginPassword");
        if (loginError(tenantCode, loginName, sha1Password) != null) {
            sendPage(ex, 403, "Password change", "<p>Not logged in.</p>");
            return;
        }
        String newPassword = form.get("newPassword");
        if (!"POST".equals(ex.getRequestMethod()) || newPassword == null || newPassword.isEmpty()) {
            sendPage(ex, 200, "Password change", "<form method=\"post\" action=\"/passwordChange\">"
                    + hidden("tenantCode", tenantCode) + hidden("loginName", loginName) + hidden("loginPassword", sha1Password)
                    + "<input type=\"password\" name=\"newPassword\"><input type=\"submit\" value=\"Change\"></form>");
            return;
        }
        passwords.put(tenantCode + "/" + loginName, newPassword);
        String menuId = "";
        for (Map<String, Object> menu : (List<Map<String, Object>>) tenants.get(tenantCode).get("menus")) {
            if (String.valueOf(expand(menu.get("siteUrl"))).startsWith(getUrl() + "/passwordChange")) {
                menuId = str(menu.get("id"));
            }
        }
        sendPage(ex, 200, "Password change", "<p>The password has been changed.</p>\n<script>exgateJSI.onPasswordChanged("
                + JSON.encode(menuId) + ");</script>");
    }

    private void contents(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = form(ex);
        switch (path) {
            case "/contents/login": {
                // Menu type 1 posts its postdataFormat here: check against a type 1 menu pointing here.
                lastLoginForm = Collections.unmodifiableMap(form);
                Map<String, Object> menu = menuAt(1, path, form.get("loginName"), form.get("loginPassword"));
                if (menu != null) {
                    sendPage(ex, 200, "Login", "<h1>OK</h1><p>Logged in as " + esc(form.get("loginName")) + ".</p>");
                } else {
                    sendPage(ex, 200, "Login", "<h1>NG</h1><p>The login name or password is wrong.</p>");
                }
                break;
            }
            case "/contents/basic": {
                // Menu type 5: the app answers the NTLM realm with "realm:loginName" as the user name.
                String expected = null;
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                    expected = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                }
                String prefix = REALM_NTLM_AUTH + ":";
                Map<String, Object> menu = null;
                int colon = expected == null || !expected.startsWith(prefix) ? -1 : expected.indexOf(':', prefix.length());
                if (colon > 0) {
                    menu = menuAt(5, path, expected.substring(prefix.length(), colon), expected.substring(colon + 1));
                }
                if (menu == null) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM_NTLM_AUTH + "\"");
                    sendPage(ex, 401, "Basic auth", "<h1>401</h1><p>Authorization required.</p>");
                } else {
                    sendPage(ex, 200, "Basic auth", "<h1>OK</h1><p>Basic auth passed as " + esc(str(menu.get("loginName"))) + ".</p>");
                }
                break;
            }
            case "/contents/logout":
                sendPage(ex, 200, "Logout", "<p>Logged out.</p>");
                break;
            case "/contents/expired":
                sendPage(ex, 200, "Expired", "<p>The session has expired.</p>");
                break;
            case "/contents/redirect": {
                // Redirects to `to`, or n more times (n from the query), then to the hello page; no Location without either.
                String n = form.get("n");
                if (form.get("to") != null) ex.getResponseHeaders().set("Location", form.get("to"));
                else if (n != null) ex.getResponseHeaders().set("Location", Integer.parseInt(n) > 0
                        ? "redirect?n=" + (Integer.parseInt(n) - 1) : "/contents/hello?name=redirected");
                send(ex, 302, "text/plain; charset=UTF-8", "");
                break;
            }
            case "/contents/hello":
                String name = form.get("name");
                sendPage(ex, 200, "Hello", "<h1>Hello" + (name == null ? "" : ", " + esc(name)) + "</h1>");
                break;
            default:
                send(ex, 404, "text/plain; charset=UTF-8", "Not found: " + path);
        }
    }

    /** A type `type` menu of any tenant whose siteUrl (without query) is this server's `path` and whose credentials match. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> menuAt(int type, String path, String loginName, String loginPassword) {
        for (Map<String, Object> tenant : tenants.values()) {
            for (Map<String, Object> menu : (List<Map<String, Object>>) tenant.get("menus")) {
                String siteUrl = String.valueOf(expand(menu.get("siteUrl"))).split("\\?", 2)[0];
                if (String.valueOf(type).equals(str(menu.get("applicationType")))
                        && siteUrl.equals(getUrl() + path)
                        && str(menu.get("loginName")) != null && str(menu.get("loginName")).equals(loginName)
                        && str(menu.get("loginPassword")) != null && str(menu.get("loginPassword")).equals(loginPassword)) {
                    return menu;
                }
            }
        }
        return null;
    }

    private void file(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("files").resolve(name);
        String type = FILE_TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        if (!name.matches("[A-Za-z0-9._-]+") || type == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not found: " + name);
            return;
        }
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- the proxy ----

    /** GET <proxyURLForward> with X-Exgate-Request-Settings: 1, the path ending in the tenant code. */
    @SuppressWarnings("unchecked")
    private void proxySettings(HttpExchange ex, String path) throws IOException {
        Map<String, Object> tenant = tenants.get(path.substring(path.lastIndexOf('/') + 1));
        if (tenant == null || tenant.get("proxySettings") == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "No proxy settings for " + path);
            return;
        }
        Map<String, Object> settings = (Map<String, Object>) tenant.get("proxySettings");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", settings.get("type"));
        answer.put("authHeaderKeys", Map.of("android", settings.get("authHeaderKey")));
        send(ex, 200, "text/plain; charset=UTF-8", encrypt(JSON.encode(answer)));
    }

    /** Checks the proxy auth token, then passes the request on to `target` (loopback hosts only). */
    private void relay(HttpExchange ex, String target) throws IOException, InterruptedException {
        if (!hasProxyToken(ex)) {
            ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"" + REALM_PROXY_AUTH + "\"");
            send(ex, 407, "text/plain; charset=UTF-8", "Proxy authentication required.");
            return;
        }
        URI uri = URI.create(target);
        String host = uri.getHost();
        if (host == null || !(host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"))) {
            send(ex, 403, "text/plain; charset=UTF-8", "The stand-in relays to this machine only: " + target);
            return;
        }
        Map<String, String> received = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ex.getRequestHeaders().forEach((name, values) -> received.put(name, String.join(", ", values)));
        lastProxiedUrl = target;
        lastProxiedHeaders = Collections.unmodifiableMap(received);

        byte[] body = ex.getRequestBody().readAllBytes();
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(ex.getRequestMethod(),
                body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        ex.getRequestHeaders().forEach((name, values) -> {
            if (!NOT_RELAYED.contains(name.toLowerCase())) values.forEach(v -> request.header(name, v));
        });
        HttpResponse<byte[]> response = relayClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        response.headers().map().forEach((name, values) -> {
            if (!name.startsWith(":") && !NOT_RELAYED.contains(name.toLowerCase())) {
                ex.getResponseHeaders().put(name, new ArrayList<>(values));
            }
        });
        byte[] answer = response.body();
        ex.sendResponseHeaders(response.statusCode(), answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) ex.getResponseBody().write(answer);
    }

    /** Base64(proxyUserId:proxyPassword) of a tenant: in its auth header, at the end of User-Agent, or as Proxy-Authorization. */
    @SuppressWarnings("unchecked")
    private boolean hasProxyToken(HttpExchange ex) {
        String userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        for (Map<String, Object> tenant : tenants.values()) {
            Map<String, Object> options = (Map<String, Object>) tenant.get("options");
            Map<String, Object> settings = (Map<String, Object>) tenant.get("proxySettings");
            if (options == null || options.get("proxyUserId") == null || settings == null) continue;
            String token = Base64.getEncoder().encodeToString((str(options.get("proxyUserId")) + ":"
                    + str(options.get("proxyPassword"))).getBytes(StandardCharsets.UTF_8));
            String key = str(settings.get("authHeaderKey"));
            if ((key != null && token.equals(ex.getRequestHeaders().getFirst(key)))
                    || (userAgent != null && userAgent.endsWith(token))
                    || ("Basic " + token).equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    private Map<String, String> terminal(String tenant, String loginName, String terminalId) {
        Map<String, Map<String, String>> byId = terminals.get(tenant + "/" + loginName);
        return byId == null || terminalId == null ? null : byId.get(terminalId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> users(Map<String, Object> tenant) {
        Map<String, Object> users = (Map<String, Object>) tenant.get("users");
        return users == null ? Map.of() : users;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> notifications(Map<String, Object> tenant, String loginName) {
        Map<String, Object> user = (Map<String, Object>) users(tenant).get(loginName);
        Object list = user == null ? null : user.get("notifications");
        return list == null ? List.of() : (List<Map<String, Object>>) list;
    }

    /** Replaces "$SERVER" in a string value of data.json with this server's URL. */
    private Object expand(Object value) {
        return value instanceof String ? ((String) value).replace("$SERVER", getUrl()) : value;
    }

    /** Query and form body fields (body wins), URL-decoded. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parseInto(form, ex.getRequestURI().getRawQuery());
        parseInto(form, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return form;
    }

    private static void parseInto(Map<String, String> form, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static void sendPage(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>"
                + title + "</title></head>\n<body>\n" + body + "\n</body></html>\n");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
