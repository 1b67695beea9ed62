// Stand-in for the account server at api.shop.example/v1/ (login module): accounts kept in memory
// (seeded with the demo account 13800138000 / demo123), verification codes made per request and
// printed to stdout, password reset with the code, login (user id and token), birthday, avatar
// upload (multipart, stored in the data folder as avatar_<user id>) and robot info.
// Replies are JSON {"code":0 = ok, "msg":...}; forms arrive as application/x-www-form-urlencoded.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {
    public static class Account {
        public int id;
        public String mobile;
        public String pwd;
        public String token = "";
        public String birthday = "";
        public final List<String> robots = new ArrayList<>();
    }

    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The last verification code made, for tests. */
    public static volatile String lastCode;
    private static final SecureRandom random = new SecureRandom();

    static void register(HttpServer server) {
        Account demo = new Account();
        demo.id = 1;
        demo.mobile = "13800138000";
        demo.pwd = "demo123";
        accounts.put(demo.mobile, demo);
        server.createContext("/v1/user.mobileverify", form(AccountRoutes::mobileVerify));
        server.createContext("/v1/user.modifypassword_v", form(AccountRoutes::modifyPassword));
        server.createContext("/v1/user.login", form(AccountRoutes::login));
        server.createContext("/v1/user.birthday", form(AccountRoutes::birthday));
        server.createContext("/v1/user.robotinfo", form(AccountRoutes::robotInfo));
        server.createContext("/v1/user.avatar", AccountRoutes::avatar);
    }

    interface FormRoute {
        String handle(Map<String, String> form) throws IOException;
    }

    private static HttpHandler form(FormRoute route) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            HttpStandIn.replyJson(exchange, route.handle(form));
        };
    }

    private static String result(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static String mobileVerify(Map<String, String> form) {
        String mobile = form.get("mobile");
        if (!accounts.containsKey(mobile)) {
            return result(1, "This mobile number is not registered");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        lastCode = code;
        System.out.println("[account server] verification code for " + mobile + ": " + code);
        return result(0, "Verification code sent");
    }

    private static String modifyPassword(Map<String, String> form) {
        Account account = accounts.get(form.get("mobile"));
        String code = codes.get(form.get("mobile"));
        if (account == null || code == null || !code.equals(form.get("verify_code"))) {
            return result(2, "Wrong verification code");
        }
        codes.remove(account.mobile);
        account.pwd = form.get("pwd");
        return result(0, "Password changed");
    }

    private static String login(Map<String, String> form) {
        Account account = accounts.get(form.get("mobile"));
        if (account == null || !account.pwd.equals(form.get("pwd"))) {
            return result(1, "Wrong mobile number or password");
        }
        account.token = UUID.randomUUID().toString();
        return "{\"code\":0,\"msg\":\"Logged in\",\"data\":{\"user_id\":" + account.id + ",\"token\":\"" + account.token
                + "\",\"mobile\":\"" + account.mobile + "\",\"birthday\":\"" + account.birthday + "\"}}";
    }

    private static Account user(String userId, String token) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.id).equals(userId) && !account.token.isEmpty() && account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    private static String birthday(Map<String, String> form) {
        Account account = user(form.get("user_id"), form.get("token"));
        if (account == null) {
            return result(3, "Please log in");
        }
        account.birthday = form.get("birthday");
        return result(0, "Birthday saved");
    }

    private static String robotInfo(Map<String, String> form) {
        Account account = user(form.get("user_id"), form.get("token"));
        if (account == null) {
            return result(3, "Please log in");
        }
        account.robots.add(form.get("type") + " " + form.get("sn"));
        System.out.println("[account server] robot of " + account.mobile + ": type " + form.get("type") + ", sn " + form.get("sn"));
        return result(0, "Robot saved");
    }

    /** multipart/form-data: text parts user_id, token, device_id (URL-encoded values), file part "avatar". */
    private static void avatar(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps one char per byte, so the file part's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String file = null;
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2); // drop the CRLF before the boundary
            if (part.substring(0, headerEnd).contains("filename=")) {
                file = value;
            } else {
                fields.put(name, URLDecoder.decode(value, "UTF-8"));
            }
        }
        Account account = user(fields.get("user_id"), fields.get("token"));
        String reply;
        if (account == null) {
            reply = result(3, "Please log in");
        } else if (file == null) {
            reply = result(4, "No avatar file");
        } else {
            HttpStandIn.dataDir.mkdirs();
            Files.write(new File(HttpStandIn.dataDir, "avatar_" + account.id).toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
            reply = result(0, "Avatar saved");
        }
        HttpStandIn.replyJson(exchange, reply);
    }
}
