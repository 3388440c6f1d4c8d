/*
 * Stand-in for the recruitment site's app API (https://www.recruit-site.example/index.php?
 * m=Appapi&c=Members&a=...), a server that can't be had here. It does the real work of the calls
 * the app makes, in memory: SMS codes (written on the console in place of an SMS), phone login,
 * sessions by cookie, third-party accounts and their binding, the agreement and privacy pages.
 * It listens on 127.0.0.1:443; surefire's -Djdk.net.hosts.file=stubs/site/hosts points the
 * site's name there. Tests start and stop it.
 */
package recruitsite;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RecruitSite {
    private static final char[] PASSWORD = "recruit".toCharArray();
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();                 // mobile -> code sent
    private final Map<String, JSONObject> members = new HashMap<>();           // mobile -> info
    private final Map<String, JSONObject> bound = new HashMap<>();             // type:openid -> info
    private final Map<String, Map<String, String>> sessions = new HashMap<>(); // id -> account to bind
    /** The parameters of every request, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public RecruitSite() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/site/site.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/index.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to this phone and not yet used. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** Adds a member who has chosen a role (utype 1 or 2): the app has no call for that. */
    public synchronized void addMember(String mobile, int utype) {
        member(mobile).put("utype", utype);
    }

    private JSONObject member(String mobile) {
        return members.computeIfAbsent(mobile, m -> {
            JSONObject info = new JSONObject();
            info.put("uid", members.size() + 1);
            info.put("mobile", m);
            info.put("utype", 0);
            return info;
        });
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        requests.add(p);
        JSONObject reply = new JSONObject();
        reply.put("status", 1);
        switch (p.getOrDefault("a", "")) {
            case "reg_send_sms": {
                String mobile = p.get("mobile");
                if (mobile == null || mobile.isEmpty()) {
                    reply.put("status", 0);
                    reply.put("msg", "手机号不能为空");
                    break;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("SMS (" + p.get("sms_type") + ") to " + mobile + ": " + code);
                reply.put("msg", "验证码已发送");
                break;
            }
            case "login": {
                String mobile = p.get("mobile");
                String code = codes.get(mobile);
                if (code == null || !code.equals(p.get("mobile_vcode"))) {
                    reply.put("status", 0);
                    reply.put("msg", "验证码错误");
                    break;
                }
                codes.remove(mobile);
                JSONObject info = member(mobile);
                Map<String, String> account = sessions.get(session(exchange));
                if ("bind".equals(p.get("org")) && account.containsKey("openid")) {
                    bound.put(account.get("type") + ":" + account.get("openid"), info);
                    account.clear();
                }
                reply.put("msg", "登录成功");
                reply.put("data", new JSONObject().fluentPut("info", info));
                break;
            }
            case "oauth_check": {
                String session = session(exchange);
                JSONObject info = bound.get(p.get("type") + ":" + p.get("openid"));
                JSONObject data = new JSONObject().fluentPut("is_bind", info == null ? 0 : 1);
                if (info == null) {
                    sessions.put(session, p); // bound by this session's next login with org=bind
                } else {
                    data.put("user", new JSONObject().fluentPut("info", info));
                }
                reply.put("data", data);
                break;
            }
            case "members_agreement":
                send(exchange, "text/html", "<html><body><h1>用户协议</h1><p>使用本应用即表示同意本协议。</p></body></html>");
                return;
            case "members_conceal":
                send(exchange, "text/html", "<html><body><h1>隐私政策</h1><p>我们只为登录保存您的手机号。</p></body></html>");
                return;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        send(exchange, "application/json", reply.toJSONString());
    }

    /** The request's session, or a new one; either way its cookie is set. */
    private String session(HttpExchange exchange) {
        String id = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (part.startsWith("PHPSESSID=") && sessions.containsKey(part.substring(10))) id = part.substring(10);
        }
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, new HashMap<>());
        }
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
        return id;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
