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
        final long createTime;
        /** The device's OAID sent with the last login, and the push token it registered. */
        public String oaid;
        public String deviceToken;
        final List<Fix> fixes = new ArrayList<>();
        /** Urgent contacts, by phone, in the order they were added. */
        final List<String> urgent = new ArrayList<>();
        /** VIP time and level, which only paid orders give. */
        long vipExpire;
        int vipLevel;

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
            this.createTime = System.currentTimeMillis();
            this.vipExpire = createTime;
        }
    }

    /** A VIP order: made unpaid; only a test's own call marks it paid. */
    static class Order {
        String number;
        int user;
        int level;
        boolean paid;
    }

    /** Two users who agreed to be friends; each side's remark for the other and whether it may see the other. */
    static class Friendship {
        int id;
        int host_user_id;
        int guest_user_id;
        String host_remark_guest = "";
        String guest_remark_host = "";
        int host_look_guest = 1;
        int guest_look_host = 1;

        boolean has(int user) {
            return host_user_id == user || guest_user_id == user;
        }

        int other(int user) {
            return host_user_id == user ? guest_user_id : host_user_id;
        }

        /** Whether viewer may see the other side's location. */
        boolean maySee(int viewer) {
            return (host_user_id == viewer ? host_look_guest : guest_look_host) == 1;
        }
    }

    /** A message: type 1 a friend request (status 1 waiting, 2 agreed, 3 refused), 2 a help call, 4 a place reminder. */
    static class Message {
        int id;
        int receive_user_id;
        int sendout_user_id;
        int status = 1;
        int type;
        String receive_phone;
        String sendout_phone;
        String content = "";
        String create_time;
        String update_time;
        transient long updated;
    }

    /** A location a user uploaded. */
    static class Fix {
        double latitude;
        double longitude;
        String address;
        long time;
    }

    /** A place reminder: self is told when fred arrives within distance metres of the place or leaves it. */
    static class Rail {
        int id;
        int status;
        int self_user_id;
        int fred_user_id;
        String remark;
        String place_str;
        String longitude;
        String latitude;
        int distance;
        String create_time;
        transient Boolean inside;
    }

    /** An answer sent with an HTTP error status. */
    private static class Refused {
        final int status;
        final Object body;

        Refused(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Rail> rails = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private int nextRecordId = 1;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Random random = new Random();
    private int nextId = 1;
    /** The WeChat route that PosiPayment gives (1 none, 2 the counter page, 3 the WeChat app); null takes payment.json's. */
    public volatile Integer payType;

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

    /** The remark a user gave a friend, or null when they are not friends. */
    public synchronized String friendRemark(int user, int friend) {
        Friendship f = friendship(user, friend);
        if (f == null) return null;
        return f.host_user_id == user ? f.host_remark_guest : f.guest_remark_host;
    }

    /** Whether viewer and other are friends and other lets viewer see where they are. */
    public synchronized boolean maySee(int viewer, int other) {
        Friendship f = friendship(viewer, other);
        return f != null && f.maySee(viewer);
    }

    /** The feedback received so far, each with its fields as sent. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * The payment that the user makes outside the app (Alipay, WeChat, the counter page), which
     * only a test may make: marks the user's newest unpaid order paid. Gives the order's number,
     * or null when there is none.
     */
    public synchronized String markPaid(String phone) throws IOException {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            User user = usersById.get(order.user);
            if (!order.paid && user != null && user.phone.equals(phone)) return pay(order);
        }
        return null;
    }

    /** A user (by phone) who pays each order as it is made, as a test says. */
    public volatile String paying;

    /** Marks the order paid and adds the VIP time of its item to its user. */
    private String pay(Order order) throws IOException {
        User user = usersById.get(order.user);
        order.paid = true;
        for (JsonElement item : readJson("payment.json").getAsJsonObject().getAsJsonArray("members")) {
            if (item.getAsJsonObject().get("level").getAsInt() != order.level) continue;
            long days = item.getAsJsonObject().get("expire").getAsLong();
            user.vipExpire = Math.max(System.currentTimeMillis(), user.vipExpire) + days * 24 * 3600 * 1000;
            user.vipLevel = order.level;
        }
        return order.number;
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
                if (answer == null) answer = new Refused(404, envelope(404, "未知的请求: " + path, null));
                if (answer instanceof Refused) {
                    status = ((Refused) answer).status;
                    answer = ((Refused) answer).body;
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
                friendships.removeIf(f -> f.has(user.id));
                return envelope(200, "注销成功", null);
            }
            case "deviceToken": {
                User user = usersById.get(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                user.deviceToken = p.get("device_token");
                return envelope(200, "ok", null);
            }
            case "friendList": {
                int me = intParam(p, "user_id");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Friendship f : friendships) if (f.has(me)) list.add(friendData(f, me));
                return envelope(200, "ok", list);
            }
            case "updateMark": {
                Friendship f = friendship(intParam(p, "user_id"), intParam(p, "fred_id"));
                if (f == null) return envelope(400, "好友不存在", null);
                if (f.host_user_id == intParam(p, "user_id")) f.host_remark_guest = p.get("remark");
                else f.guest_remark_host = p.get("remark");
                return envelope(200, "修改成功", null);
            }
            case "deleFriend": {
                Friendship f = friendship(intParam(p, "user_id"), intParam(p, "dele_id"));
                if (f == null) return envelope(400, "好友不存在", null);
                friendships.remove(f);
                return envelope(200, "删除成功", null);
            }
            case "alterPermit": {
                int me = intParam(p, "user_id");
                Friendship f = friendship(me, intParam(p, "fred_id"));
                if (f == null) return envelope(400, "好友不存在", null);
                // permit 1 lets the friend see me, 2 stops it.
                if (f.host_user_id == me) f.guest_look_host = intParam(p, "permit");
                else f.host_look_guest = intParam(p, "permit");
                return envelope(200, "设置成功", null);
            }
            case "sendInvite": {
                User me = usersById.get(intParam(p, "user_id"));
                String phone = p.get("fred_phone");
                if (me == null) return envelope(400, "用户不存在", null);
                if (me.phone.equals(phone)) return envelope(400, "不能添加自己为好友", null);
                User friend = usersByPhone.get(phone);
                if (friend != null && friendship(me.id, friend.id) != null) return envelope(400, "对方已经是您的好友", null);
                Message m = message(1, me, phone);
                m.receive_user_id = friend == null ? 0 : friend.id;
                return envelope(200, friend == null ? "已邀请，对方注册后可收到好友申请" : "好友申请已发送", null);
            }
            case "needDeal": {
                int me = intParam(p, "user_id");
                Message last = null;
                for (Message m : messages) {
                    if (m.type == 1 && m.status == 1 && receivedBy(m, me) && (last == null || m.updated >= last.updated)) last = m;
                }
                if (last == null) return envelope(400, "没有待处理的好友申请", null);
                return envelope(200, "ok", last);
            }
            case "messageList": {
                int me = intParam(p, "user_id");
                int type = intParam(p, "type");
                List<Message> mine = new ArrayList<>();
                for (Message m : messages) {
                    if ((receivedBy(m, me) || m.sendout_user_id == me) && (type == -1 || m.type == type)) mine.add(m);
                }
                mine.sort((a, b) -> Long.compare(b.updated, a.updated));
                int from = Math.max(0, (intParam(p, "page") - 1) * PAGE_SIZE);
                return envelope(200, "ok", mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE_SIZE, mine.size())));
            }
            case "agreeFriend":
            case "rejectFriend": {
                int me = intParam(p, "user_id");
                Message m = null;
                for (Message each : messages) if (each.id == intParam(p, "message_id")) m = each;
                if (m == null || m.type != 1 || !receivedBy(m, me)) return envelope(400, "消息不存在", null);
                if (m.status != 1) return envelope(400, "该申请已处理", null);
                m.status = name.equals("agreeFriend") ? 2 : 3;
                touch(m);
                if (m.status == 2 && friendship(me, m.sendout_user_id) == null) {
                    Friendship f = new Friendship();
                    f.id = nextRecordId++;
                    f.host_user_id = m.sendout_user_id;
                    f.guest_user_id = me;
                    friendships.add(f);
                }
                return envelope(200, "ok", null);
            }
            case "newMessageCount": {
                int me = intParam(p, "user_id");
                long since = longParam(p, "time");
                int count = 0;
                for (Message m : messages) if (receivedBy(m, me) && m.updated > since) count++;
                return envelope(200, "ok", count);
            }
            case "uploadLocation": {
                User user = usersById.get(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                Fix fix = new Fix();
                fix.latitude = Double.parseDouble(p.get("latitude"));
                fix.longitude = Double.parseDouble(p.get("longitude"));
                fix.address = p.getOrDefault("address", "");
                fix.time = System.currentTimeMillis();
                user.fixes.add(fix);
                remind(user, fix);
                return envelope(200, "ok", null);
            }
            case "checkTrack": {
                int me = intParam(p, "user_id");
                User friend = usersById.get(intParam(p, "fred_id"));
                if (friend == null) return envelope(400, "用户不存在", null);
                if (friend.id != me) {
                    Friendship f = friendship(me, friend.id);
                    if (f == null || !f.maySee(me)) return envelope(400, "对方没有允许您查看轨迹", null);
                }
                long from = parseTime(p.get("start_time"));
                long to = parseTime(p.get("end_time"));
                List<Map<String, Object>> points = new ArrayList<>();
                for (Fix fix : friend.fixes) {
                    if (fix.time < from || fix.time > to) continue;
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("id", points.size() + 1);
                    point.put("user_id", friend.id);
                    point.put("longitude", String.format(Locale.ROOT, "%.7f", fix.longitude));
                    point.put("latitude", String.format(Locale.ROOT, "%.7f", fix.latitude));
                    point.put("create_time", format(fix.time));
                    points.add(point);
                }
                return envelope(200, "ok", points);
            }
            case "scopeList": {
                List<Rail> list = new ArrayList<>();
                for (Rail r : rails) {
                    if (r.self_user_id == intParam(p, "self_user_id") && r.fred_user_id == intParam(p, "fred_user_id")) list.add(r);
                }
                return envelope(200, "ok", list);
            }
            case "plusScope":
            case "updateScope": {
                Rail r = name.equals("plusScope") ? new Rail() : rail(p);
                if (r == null) return envelope(400, "提醒不存在", null);
                if (name.equals("plusScope")) {
                    r.id = nextRecordId++;
                    r.self_user_id = intParam(p, "self_user_id");
                    r.fred_user_id = intParam(p, "fred_user_id");
                    r.create_time = format(System.currentTimeMillis());
                    rails.add(r);
                }
                r.remark = p.get("remark");
                r.place_str = p.get("place_str");
                r.longitude = p.get("longitude");
                r.latitude = p.get("latitude");
                r.distance = intParam(p, "distance");
                r.inside = null;
                return envelope(200, name.equals("plusScope") ? "添加成功" : "修改成功", null);
            }
            case "deleteScope": {
                Rail r = rail(p);
                if (r == null) return envelope(400, "提醒不存在", null);
                rails.remove(r);
                return envelope(200, "删除成功", null);
            }
            case "placesearch": {
                // The place search answers with the list itself, as its caller parses it.
                List<Map<String, Object>> found = new ArrayList<>();
                String keyword = p.getOrDefault("name", "");
                String city = p.getOrDefault("city", "");
                for (JsonElement e : readJson("places.json").getAsJsonArray()) {
                    Map<String, Object> place = GSON.fromJson(e, LinkedHashMap.class);
                    String placeCity = String.valueOf(place.remove("city"));
                    if (String.valueOf(place.get("name")).contains(keyword) && (placeCity.contains(city) || city.contains(placeCity))) {
                        found.add(place);
                    }
                }
                return found;
            }
            case "fastLinkmanList": {
                User user = usersById.get(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                List<Map<String, Object>> list = new ArrayList<>();
                for (String phone : user.urgent) {
                    Map<String, Object> contact = new LinkedHashMap<>();
                    User other = usersByPhone.get(phone);
                    contact.put("fred_id", other == null ? 0 : other.id);
                    contact.put("fred_phone", phone);
                    list.add(contact);
                }
                return envelope(200, "ok", list);
            }
            case "addFastLinkman":
            case "deleFastLinkman": {
                User user = usersById.get(intParam(p, "user_id"));
                String phone = p.get("fred_phone");
                if (user == null) return envelope(400, "用户不存在", null);
                if (name.equals("deleFastLinkman")) {
                    if (!user.urgent.remove(phone)) return envelope(400, "紧急联系人不存在", null);
                    return envelope(200, "删除成功", null);
                }
                if (phone == null || !phone.matches("1\\d{10}")) return envelope(400, "手机号码格式不正确", null);
                if (user.urgent.contains(phone)) return envelope(400, "已经是紧急联系人", null);
                user.urgent.add(phone);
                return envelope(200, "添加成功", null);
            }
            case "sendHelpMessage": {
                User user = usersById.get(intParam(p, "user_id"));
                if (user == null) return envelope(400, "用户不存在", null);
                if (user.urgent.isEmpty()) return envelope(400, "请先添加紧急联系人", null);
                // Each contact who uses the app gets an urgent message.
                for (String phone : user.urgent) if (usersByPhone.containsKey(phone)) message(2, user, phone);
                return envelope(200, "发送成功", null);
            }
            case "uploadImage": {
                byte[] image = java.util.Base64.getDecoder().decode(p.getOrDefault("image", ""));
                if (image.length == 0) return envelope(400, "图片为空", null);
                String id = "image" + (images.size() + 1) + ".jpg";
                images.put(id, image);
                return envelope(200, "上传成功", "http://position.example/feedback/" + id);
            }
            case "feedback": {
                if (p.getOrDefault("content", "").trim().isEmpty()) return envelope(400, "请输入反馈内容", null);
                Map<String, String> entry = new LinkedHashMap<>(p);
                feedback.add(entry);
                return envelope(200, "反馈成功", null);
            }
            case "shareLink":
                return envelope(200, "ok", "http://position.example/download?package=" + p.get("user_package"));
            case "memberList":
                return envelope(200, "ok", readJson("payment.json").getAsJsonObject().get("members"));
            case "PosiPayment":
                return envelope(200, "ok", Collections.singletonMap("pay_type", payType != null ? payType : readJson("payment.json").getAsJsonObject().get("pay_type").getAsInt()));
            case "aliPaymentAndroid":
            case "weixinPaymentAndroid":
            case "kaweixinPayment": {
                Order order = order(p.get("buy_order_number"));
                if (order == null) {
                    return name.startsWith("weixin") ? Collections.singletonMap("errorMsg", "订单无效") : envelope(400, "订单无效", null);
                }
                if (name.startsWith("ali")) {
                    return envelope(200, "ok", Collections.singletonMap("str", "out_trade_no=" + order.number + "&total_amount=" + p.get("fee") + "&subject=" + p.get("body")));
                }
                if (name.startsWith("ka")) {
                    return envelope(200, "ok", Collections.singletonMap("counter_url", url() + "/counter?order=" + order.number));
                }
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("appid", "wxstandin");
                app.put("partnerid", "standin");
                app.put("prepayid", order.number);
                app.put("noncestr", Integer.toHexString(random.nextInt()));
                app.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                app.put("package", "Sign=WXPay");
                app.put("sign", "standin");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("notify_url", url() + "/notify");
                data.put("app_response", app);
                return Collections.singletonMap("responseData", data);
            }
            case "vipInfo": {
                User user = usersById.get(intParam(p, "user_id"));
                // The user object itself is the answer, as the app stores it; an unknown user gets an HTTP error.
                return user == null ? new Refused(400, envelope(400, "用户不存在", null)) : userData(user);
            }
            default:
                return null;
        }
    }

    /**
     * A new unpaid order for the user and level that its number names
     * (name_level_user_channel_type_time_5), or null when no such user is known.
     */
    private Order order(String number) throws IOException {
        String[] parts = number == null ? new String[0] : number.split("_");
        if (parts.length < 6) return null;
        Order order = new Order();
        order.number = number;
        order.user = Integer.parseInt("0" + parts[parts.length - 5].replaceAll("\\D", ""));
        order.level = Integer.parseInt("0" + parts[parts.length - 6].replaceAll("\\D", ""));
        if (!usersById.containsKey(order.user)) return null;
        orders.add(order);
        if (usersById.get(order.user).phone.equals(paying)) pay(order);
        return order;
    }

    private Rail rail(Map<String, String> p) {
        for (Rail r : rails) {
            if (r.id == intParam(p, "id") && r.self_user_id == intParam(p, "self_user_id") && r.fred_user_id == intParam(p, "fred_user_id")) return r;
        }
        return null;
    }

    /** Tells the owners of the user's place reminders when the user arrives at a place or leaves it. */
    private void remind(User user, Fix fix) {
        for (Rail r : rails) {
            if (r.fred_user_id != user.id) continue;
            boolean inside = metres(fix.latitude, fix.longitude, Double.parseDouble(r.latitude), Double.parseDouble(r.longitude)) <= r.distance;
            if (r.inside != null && r.inside != inside) {
                User owner = usersById.get(r.self_user_id);
                if (owner != null) {
                    Message m = message(4, user, owner.phone);
                    m.content = "好友 " + user.phone + (inside ? " 已到达 " : " 已离开 ") + r.remark + "（" + r.place_str + "）";
                }
            }
            r.inside = inside;
        }
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long parseTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private Friendship friendship(int a, int b) {
        for (Friendship f : friendships) if (f.has(a) && f.other(a) == b) return f;
        return null;
    }

    /** One friend as the friend list gives it to me: the friendship, the friend's phone and last location. */
    private Map<String, Object> friendData(Friendship f, int me) {
        Map<String, Object> data = GSON.fromJson(GSON.toJson(f), LinkedHashMap.class);
        User friend = usersById.get(f.other(me));
        data.put("user_id", f.other(me));
        data.put("user_mobile", friend == null ? "" : friend.phone);
        Fix fix = friend == null || friend.fixes.isEmpty() || !f.maySee(me) ? null : friend.fixes.get(friend.fixes.size() - 1);
        data.put("place_str", fix == null ? "未知" : fix.address);
        data.put("latitude", fix == null ? "0" : String.valueOf(fix.latitude));
        data.put("longitude", fix == null ? "0" : String.valueOf(fix.longitude));
        data.put("create_time", fix == null ? "" : format(fix.time));
        return data;
    }

    private boolean receivedBy(Message m, int user) {
        User u = usersById.get(user);
        return m.receive_user_id == user || (m.receive_user_id == 0 && u != null && u.phone.equals(m.receive_phone));
    }

    /** A new message from a user to the owner of a phone. */
    private Message message(int type, User from, String toPhone) {
        Message m = new Message();
        m.id = nextRecordId++;
        m.type = type;
        m.sendout_user_id = from.id;
        m.sendout_phone = from.phone;
        m.receive_phone = toPhone;
        User to = usersByPhone.get(toPhone);
        m.receive_user_id = to == null ? 0 : to.id;
        m.create_time = format(System.currentTimeMillis());
        touch(m);
        messages.add(m);
        return m;
    }

    private static void touch(Message m) {
        m.updated = System.currentTimeMillis();
        m.update_time = format(m.updated);
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    private static long longParam(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Map<String, Object> userData(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", user.id);
        data.put("user_mobile", user.phone);
        data.put("user_vipLevel", user.vipLevel);
        data.put("user_vipExpire", format(user.vipExpire));
        data.put("server_time", format(System.currentTimeMillis()));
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
