// Stand-in for the app's outside servers (user centre, friends, payment, config server, place
// search, OAID certificate): one small HTTP server that keeps its state in memory and answers
// {"code":200,"msg":"...","data":...}, or another code with a message when it refuses.
// Requests are told apart by the last segment of their path, whatever host they were meant for.
// Run alone: java -cp <classes and gson> standin.StandInServer [port]
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class StandInServer {
    /** A user of the user centre, found by phone. */
    public static class User {
        public final int id;
        public final String phone;
        public final long createTime;
        /** The device's OAID sent with the last login, and the push token it registered. */
        public String oaid;
        public String deviceToken;

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
            this.createTime = System.currentTimeMillis();
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Random random = new Random();
    private int nextId = 1;

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0 takes a free one), serving the data files in dataDir. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8701;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StandInServer s = start(port, data);
        System.out.println("stand-in server on " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last path segments of the requests served so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The SMS code last sent to a phone and not yet used, as the user would read it. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    public synchronized User user(String phone) {
        return usersByPhone.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String oaid = exchange.getRequestHeaders().getFirst("oaid");
        if (oaid != null) params.put("oaid", oaid);
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        calls.add(name);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        synchronized (this) {
            if (name.endsWith(".cert.pem")) {
                body = Files.readAllBytes(new File(dataDir, "cert.pem").toPath());
                type = "application/x-pem-file";
            } else {
                Object answer = answer(name, params);
                if (answer == null) {
                    status = 404;
                    answer = envelope(404, "未知的请求: " + path, null);
                }
                body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for one request, or null for a path this server doesn't know. */
    private Object answer(String name, Map<String, String> p) throws IOException {
        switch (name) {
            case "weilaiLocation":
                return envelope(200, "ok", readJson("weilaiLocation.json"));
            case "ipInsert":
                return envelope(200, "ok", null);
            case "sendCode": {
                String phone = p.get("mobile");
                if (phone == null || !phone.matches("1\\d{10}")) return envelope(400, "手机号格式不正确", null);
                String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                codes.put(phone, code);
                // Stands in for the SMS gateway: the code goes to this server's output.
                System.out.println("SMS code for " + phone + ": " + code);
                return envelope(200, "发送成功", null);
            }
            case "bindMobile": {
                String phone = p.get("mobile");
                String code = codes.get(phone);
                if (code == null || !code.equals(p.get("code_key"))) return envelope(400, "验证码错误", null);
                codes.remove(phone);
                User user = usersByPhone.get(phone);
                if (user == null) {
                    user = new User(nextId++, phone);
                    usersByPhone.put(phone, user);
                    usersById.put(user.id, user);
                }
                user.oaid = p.get("oaid");
                return envelope(200, "登录成功", userData(user));
            }
            case "keyLogin":
                return envelope(400, "一键登录不可用", null);
            case "writeOff": {
                User user = usersById.remove(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                usersByPhone.remove(user.phone);
                return envelope(200, "注销成功", null);
            }
            case "deviceToken": {
                User user = usersById.get(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                user.deviceToken = p.get("device_token");
                return envelope(200, "ok", null);
            }
            case "vipInfo": {
                User user = usersById.get(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                return envelope(200, "ok", userData(user));
            }
            default:
                return null;
        }
    }

    private Map<String, Object> userData(User user) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", user.id);
        data.put("user_mobile", user.phone);
        data.put("user_vipLevel", 0);
        data.put("user_vipExpire", format.format(new Date(user.createTime)));
        data.put("server_time", format.format(new Date()));
        return data;
    }

    private static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("data", data);
        return map;
    }

    private JsonElement readJson(String file) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, file).toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
