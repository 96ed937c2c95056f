// Stand-in for the app's backend, which can't be had here: one HTTP server on 127.0.0.1 that answers the four
// hosts api.example and supplier.example (/api/driver/...) and ha/sp.shop-service.example (push/last), told apart
// by the Host header. The app reaches it through http.proxyHost/http.proxyPort, so no URL in the app changes.
// State is kept in memory, starting from seed.json beside this file; addOrder is the shop side.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

public class Backend {
    public static class Driver {
        public String phone, password, name, uuid;
        public double la, lo;
        public boolean autoTake;
    }

    public static class Order {
        public int id;
        public String shop, address, tel, state = "new";
        public double la, lo, fee, tip;
        public List<Integer> imgs = new ArrayList<>();
        public String driver;
        public transient Map<Integer, String> proves = new TreeMap<>();
    }

    record Push(int id, String host, String phone, String title, String des) {}

    static class Seed {
        List<Driver> drivers;
        Map<String, List<Order>> orders;
        Map<String, List<JsonObject>> comments;
        JsonObject version;
    }

    private static final List<String> FLOW = List.of("new", "take", "get", "ok");
    private static final Map<String, String> DONE = Map.of("take", "接单成功", "get", "取货成功", "ok", "送达成功", "error", "异常已上报");
    private final Gson gson = new Gson();
    public List<Driver> drivers;
    public Map<String, Map<Integer, Order>> orders;
    public JsonObject version;
    private Map<String, List<JsonObject>> comments;
    private List<Push> pushes;

    /** Starts the server on a free port of 127.0.0.1 and points this JVM's HTTP proxy at it. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.reset();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return backend;
    }

    /** Back to the seed. */
    public synchronized void reset() {
        Seed seed = gson.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), Seed.class);
        drivers = seed.drivers;
        orders = new LinkedHashMap<>();
        seed.orders.forEach((kind, list) -> orders.put(kind, list.stream().collect(Collectors.toMap(o -> o.id, o -> o, (a, b) -> a, LinkedHashMap::new))));
        comments = seed.comments;
        version = seed.version;
        pushes = new ArrayList<>();
    }

    /** The shop side: an order of a kind (order, delivery, supplier) comes in, and the drivers are told. */
    public synchronized Order addOrder(String kind, String json) {
        Order order = gson.fromJson(json, Order.class);
        order.id = orders.values().stream().flatMap(m -> m.keySet().stream()).max(Integer::compare).orElse(0) + 1;
        orders.get(kind).put(order.id, order);
        String host = kind.equals("supplier") ? "sp" : "ha";
        Optional<Driver> taker = drivers.stream().filter(d -> d.autoTake).findFirst();
        if (taker.isPresent()) {
            order.state = "take";
            order.driver = taker.get().phone;
            push(order.driver, host, "新订单提醒", "已为您接单：" + order.shop);
        } else {
            drivers.forEach(d -> push(d.phone, host, "您附近有新的订单", order.shop + " " + order.address));
        }
        return order;
    }

    public synchronized void push(String phone, String host, String title, String des) {
        pushes.add(new Push((int) pushes.stream().filter(x -> x.host().equals(host)).count() + 1, host, phone, title, des));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/driver/", "");
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                // the app sends the photo's base64 as it is, so '+' stays '+'
                params.put(kv[0], kv[0].equals("provceImgBase64") ? kv[1] : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String reply;
        synchronized (this) {
            reply = answer(host, path, params);
        }
        byte[] body = (reply == null ? "no such endpoint" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String host, String path, Map<String, String> p) {
        String call = host + "/" + path;
        if (call.equals("api.example/login")) {
            return login(p.getOrDefault("phone", ""), p.getOrDefault("password", ""));
        }
        if (call.equals("api.example/version")) {
            return version.toString();
        }
        Driver d = drivers.stream().filter(x -> x.uuid != null && x.uuid.equals(p.get("uuid"))).findFirst().orElse(null);
        if (d == null) {
            return "'login'";
        }
        Order order = orders.getOrDefault(host.equals("supplier.example") ? "supplier" : path.split("/")[0], Map.of()).get((int) num(p, "id"));
        if (order == null && path.matches(".*/(take|get|ok|error|fee/add|prove/upload)")) {
            return result(1, "订单不存在");
        }
        if (call.matches("api\\.example/(order/(take|get|ok|error)|delivery/(take|get|ok))|supplier\\.example/order/(take|get|ok|error)")) {
            return step(order, d, path.split("/")[1]);
        }
        switch (call) {
            case "api.example/update/locate":
                d.la = num(p, "la");
                d.lo = num(p, "lo");
                return "{\"code\":0}";
            case "api.example/order/list":
                return list("order", d, p, "open");
            case "api.example/delivery/list":
                return list("delivery", d, p, "open");
            case "supplier.example/order/list":
                return list("supplier", d, p, p.getOrDefault("type", "all"));
            case "api.example/delivery/fee/add":
                order.tip += num(p, "tip");
                return result(0, "小费已添加");
            case "supplier.example/order/prove/upload":
                int index = (int) num(p, "proveImgIndex");
                order.proves.put(index, p.get("provceImgBase64"));
                order.imgs = new ArrayList<>(order.proves.keySet());
                return "{\"code\":0,\"index\":" + index + "}";
            case "api.example/update/autotake":
                d.autoTake = Boolean.parseBoolean(p.get("autoTake"));
                return info(d);
            case "api.example/info":
                return info(d);
            case "api.example/comment/list":
                return gson.toJson(comments.getOrDefault(d.phone, List.of()));
            case "ha.shop-service.example/push/last": case "sp.shop-service.example/push/last": {
                String of = host.substring(0, 2);
                return pushes.stream().filter(x -> x.host().equals(of) && x.phone().equals(d.phone)).reduce((a, b) -> b)
                        .map(x -> "{\"id\":" + x.id() + ",\"title\":" + gson.toJson(x.title()) + ",\"des\":" + gson.toJson(x.des()) + "}").orElse("");
            }
            default:
                return null;
        }
    }

    private String login(String phone, String password) {
        if (phone.isEmpty() || password.isEmpty()) {
            return "{\"msg\":\"请输入手机号和密码\"}";
        }
        for (Driver d : drivers) {
            if (d.phone.equals(phone) && d.password.equals(password)) {
                if (d.uuid == null) {
                    d.uuid = UUID.randomUUID().toString();
                }
                return "{\"uuid\":\"" + d.uuid + "\"}";
            }
        }
        return "{\"msg\":\"手机号或密码错误\"}";
    }

    /** open: new orders and the driver's unfinished ones; all: new and all the driver's; deliver, error: the driver's in that state. */
    private String list(String kind, Driver d, Map<String, String> p, String type) {
        double la = num(p, "la"), lo = num(p, "lo");
        int page = (int) num(p, "page");
        return gson.toJson(orders.get(kind).values().stream().filter(o -> {
            boolean mine = d.phone.equals(o.driver), going = o.state.equals("take") || o.state.equals("get");
            switch (type) {
                case "deliver": return mine && going;
                case "error": return mine && o.state.equals("error");
                case "all": return o.state.equals("new") || mine;
                default: return o.state.equals("new") || mine && going;
            }
        }).sorted(Comparator.comparingDouble(o -> Math.hypot(o.la - la, (o.lo - lo) * Math.cos(Math.toRadians(la)))))
                .skip(page * 10L).limit(10).map(o -> {
                    JsonObject json = gson.toJsonTree(o).getAsJsonObject();
                    json.remove("driver");
                    return json;
                }).collect(Collectors.toList()));
    }

    /** take, get and ok follow new, take and get; error follows take or get; none on another driver's order. */
    private String step(Order o, Driver d, String step) {
        if (o.driver != null && !o.driver.equals(d.phone)) {
            return result(1, "订单已被其他骑手接走");
        }
        boolean allowed = step.equals("error") ? o.state.equals("take") || o.state.equals("get")
                : FLOW.indexOf(o.state) == FLOW.indexOf(step) - 1;
        if (!allowed) {
            return result(1, "订单当前状态不能进行此操作");
        }
        o.state = step;
        o.driver = d.phone;
        return result(0, DONE.get(step));
    }

    private String info(Driver d) {
        JsonObject json = new JsonObject();
        json.addProperty("name", d.name);
        json.addProperty("phone", d.phone);
        json.addProperty("autoTake", d.autoTake);
        json.addProperty("done", orders.values().stream().flatMap(m -> m.values().stream())
                .filter(o -> d.phone.equals(o.driver) && o.state.equals("ok")).count());
        return json.toString();
    }

    private static String result(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static double num(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }
}
