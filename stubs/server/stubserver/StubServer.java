package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers that the app talks to and that can't be had here, on one local HTTP
 * port: the SGI web gateway (/gateway), the push service (/push), the config and image server
 * (/config, and its folder secure/ as /secure, behind Basic auth) and the lottery's web site
 * (/site). The app's settings (res/raw/config.xml and static_config.xml) point at it on 127.0.0.1.
 */
public class StubServer {
    public static final int PORT = 18765;
    public static final String CONFIG_USER = "tester";
    public static final String CONFIG_PASSWORD = "secret";
    public static final String SITE_USER = "player";
    public static final String SITE_PASSWORD = "lucky+7&50%off";
    public static final String AUTH_COOKIE = "MALotteryAuth";

    private final HttpServer _server;
    private final String _sharedKey;
    private final File _configFolder;
    private final Map<String, String> _devices = new ConcurrentHashMap<>(); // registration id -> device id
    private final Map<String, String> _pushTokens = new ConcurrentHashMap<>(); // device id -> push token
    private final Set<String> _loginTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> _sessions = ConcurrentHashMap.newKeySet();
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port, String sharedKey, File configFolder) throws IOException {
        _sharedKey = sharedKey;
        _configFolder = configFolder;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::_handle);
    }

    /**
     * The servers as the project's settings describe them: the gateway's key from
     * res/raw/static_config.xml, the configs from stubs/server/config.
     */
    public static StubServer forProject(File projectRoot) throws IOException {
        return new StubServer(PORT, projectKey(projectRoot), new File(projectRoot, "stubs/server/config"));
    }

    /** The gateway's shared key that the app's res/raw/static_config.xml names. */
    public static String projectKey(File projectRoot) throws IOException {
        String staticConfig = Files.readString(new File(projectRoot, "src/main/res/raw/static_config.xml").toPath());
        Matcher key = Pattern.compile("<sharedKey>(.*?)</sharedKey>").matcher(staticConfig);
        if (!key.find()) {
            throw new IOException("static_config.xml names no sharedKey");
        }
        return key.group(1);
    }

    public StubServer start() {
        _server.start();
        return this;
    }

    public void stop() {
        _server.stop(0);
    }

    /** Push tokens that the push service has recorded, by device id. */
    public Map<String, String> pushTokens() {
        return new HashMap<>(_pushTokens);
    }

    /** Gateway registrations: registration id to device id. */
    public Map<String, String> devices() {
        return new HashMap<>(_devices);
    }

    /** "METHOD path" of each request so far. */
    public List<String> requests() {
        synchronized (_requests) {
            return new ArrayList<>(_requests);
        }
    }

    private void _handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            _requests.add(exchange.getRequestMethod() + " " + path);
            if (path.startsWith("/gateway/")) {
                _gateway(exchange, path.substring("/gateway/".length()));
            } else if (path.equals("/push/register")) {
                _pushRegister(exchange);
            } else if (path.startsWith("/config/") && !path.startsWith("/config/secure/")) {
                _file(exchange, path.substring("/config/".length()));
            } else if (path.startsWith("/secure/")) {
                if (_basicAuthorized(exchange)) {
                    _file(exchange, path.substring(1));
                } else {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Restricted\"");
                    _send(exchange, 401, "text/plain", "authorization required");
                }
            } else if (path.startsWith("/site/")) {
                _site(exchange, path.substring("/site/".length()));
            } else {
                _send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            _send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    /* the SGI web gateway */

    private String _signature(String deviceId, String appId) throws IOException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (_sharedKey + ":" + deviceId + ":" + appId + ":" + day.format(new Date())).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void _gateway(HttpExchange exchange, String verb) throws IOException {
        if (verb.equals("registerdevice") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = _parseQuery(_body(exchange));
            String deviceId = form.get("deviceID");
            if (deviceId == null || !_signature(deviceId, form.get("appID")).equals(form.get("sig"))) {
                _send(exchange, 403, "application/json", "{\"error\":\"bad signature\"}");
                return;
            }
            String registrationId = UUID.randomUUID().toString();
            _devices.put(registrationId, deviceId);
            _send(exchange, 200, "application/json", "{\"AppRegID\":\"" + registrationId + "\"}");
        } else if (verb.equals("uri") && exchange.getRequestMethod().equals("GET")) {
            Map<String, String> query = _parseQuery(exchange.getRequestURI().getRawQuery());
            String registrationId = query.get("deviceRegID");
            if (registrationId == null || !_devices.containsKey(registrationId)) {
                _send(exchange, 404, "application/json", "{\"error\":\"unknown device\"}");
            } else if (!_signature(registrationId, query.get("appID")).equals(query.get("sig"))) {
                _send(exchange, 403, "application/json", "{\"error\":\"bad signature\"}");
            } else {
                String uri = "http://127.0.0.1:" + _server.getAddress().getPort() + "/config/config.xml";
                _send(exchange, 200, "application/json", "{\"uri\":\"" + uri + "\"}");
            }
        } else {
            _send(exchange, 404, "application/json", "{\"error\":\"unknown call\"}");
        }
    }

    /* the push service */

    private void _pushRegister(HttpExchange exchange) throws IOException {
        Map<String, String> form = _parseQuery(_body(exchange));
        String deviceId = form.get("DeviceId");
        String token = form.get("PushToken");
        if (!exchange.getRequestMethod().equals("POST") || _empty(deviceId) || _empty(token) || _empty(form.get("DeviceType"))) {
            _send(exchange, 400, "application/json", "{\"Status\":\"Error: DeviceId, PushToken and DeviceType are needed\"}");
            return;
        }
        _pushTokens.put(deviceId, token);
        _send(exchange, 200, "application/json", "{\"Status\":\"Ok\"}");
    }

    /* the config and image server */

    private boolean _basicAuthorized(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (CONFIG_USER + ":" + CONFIG_PASSWORD).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void _file(HttpExchange exchange, String relativePath) throws IOException {
        File file = new File(_configFolder, URLDecoder.decode(relativePath, StandardCharsets.UTF_8));
        if (!file.getCanonicalPath().startsWith(_configFolder.getCanonicalPath() + File.separator) || !file.isFile()) {
            _send(exchange, 404, "text/plain", "not found");
            return;
        }
        String type = file.getName().endsWith(".png") ? "image/png" : "text/xml";
        _send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /* the lottery's web site */

    private String _page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private String _loginForm(String message) {
        String token = UUID.randomUUID().toString();
        _loginTokens.add(token);
        return _page("Log In", message
                + "<form method=\"post\" action=\"/site/login\">"
                + "<input type=\"text\" name=\"user\"><input type=\"password\" name=\"password\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
                + "<input type=\"submit\" value=\"Log In\"></form>");
    }

    private boolean _loggedIn(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(AUTH_COOKIE) && _sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void _redirect(HttpExchange exchange, String page) throws IOException {
        exchange.getResponseHeaders().add("Location", "/site/" + page);
        _send(exchange, 303, "text/plain", "see /site/" + page);
    }

    private void _site(HttpExchange exchange, String page) throws IOException {
        switch (page) {
            case "login":
                if (exchange.getRequestMethod().equals("POST")) {
                    Map<String, String> form = _parseQuery(_body(exchange));
                    boolean tokenValid = form.get("token") != null && _loginTokens.remove(form.get("token"));
                    if (tokenValid && SITE_USER.equals(form.get("user")) && SITE_PASSWORD.equals(form.get("password"))) {
                        String session = UUID.randomUUID().toString();
                        _sessions.add(session);
                        exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + session + "; Path=/");
                        _redirect(exchange, "home");
                    } else {
                        _send(exchange, 200, "text/html", _loginForm("<p>Login failed.</p>"));
                    }
                } else {
                    _send(exchange, 200, "text/html", _loginForm(""));
                }
                break;
            case "logout":
                exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=; Path=/; Max-Age=0");
                _redirect(exchange, "home");
                break;
            case "account":
                if (_loggedIn(exchange)) {
                    _send(exchange, 200, "text/html", _page("My Account", "<p>Welcome back.</p>"));
                } else {
                    _redirect(exchange, "login");
                }
                break;
            case "home":
            case "first":
            case "winners":
            case "promotions":
                String title = Character.toUpperCase(page.charAt(0)) + page.substring(1);
                _send(exchange, 200, "text/html", _page(title, "<p>MA Lottery 2nd Chance</p>"));
                break;
            default:
                _send(exchange, 404, "text/html", _page("Not Found", ""));
        }
    }

    /* HTTP helpers */

    private static boolean _empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String _body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> _parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (!parts[0].isEmpty()) {
                    result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return result;
    }

    private static void _send(HttpExchange exchange, int status, String type, String body) throws IOException {
        _send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void _send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        forProject(new File(".")).start();
        System.out.println("stand-in servers on http://127.0.0.1:" + PORT + "/ (gateway, push, config, site)");
    }
}
