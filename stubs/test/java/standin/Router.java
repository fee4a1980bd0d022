/*
 * Stand-in for the after-sales router (see StandInServer): the operation is the "method" header,
 * the values a form. It keeps employees, regions, stations, products, gateways and bind records in
 * memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.usdk.GatewayCloud;

public final class Router {
    /** region → its stations */
    public static final Map<String, List<String>> REGIONS = new LinkedHashMap<>();
    /** employeeId → employee */
    public static final Map<String, Employee> EMPLOYEES = new ConcurrentHashMap<>();
    public static final List<Bind> BINDS = Collections.synchronizedList(new ArrayList<>());
    /** model → product type (1 electric, 2 gas); a product's sn begins with its model, e.g. EC6002-MA-0001 */
    public static final Map<String, Integer> PRODUCTS = new LinkedHashMap<>();
    /** the gateways that configured appliances connect to: domain → port */
    public static final Map<String, Integer> GATEWAYS = new LinkedHashMap<>();
    private static int lastBindId;

    static {
        REGIONS.put("青岛工贸", new ArrayList<>(List.of("崂山服务商", "市南服务商")));
        REGIONS.put("济南工贸", new ArrayList<>(List.of("历下服务商", "槐荫服务商")));
        REGIONS.put("烟台工贸", new ArrayList<>(List.of("芝罘服务商")));
        PRODUCTS.put("EC6002-MA", 1);
        PRODUCTS.put("JSQ25-13", 2);
        GATEWAYS.put(GatewayCloud.DOMAIN, GatewayCloud.PORT);
    }

    public static final class Employee {
        public String employeeName, employeeMobile, regionName, stationName, status = "0";
        /** where the employee registered: the phone's coordinates and address */
        public String longitude, latitude, registerLoc;

        public Employee(String name, String mobile, String region, String station) {
            employeeName = name;
            employeeMobile = mobile;
            regionName = region;
            stationName = station;
        }
    }

    public static final class Bind {
        public int id;
        public String employeeId, productModel, productSn, bindLoc, deviceId;
        public int productType;
        public final List<long[]> results = new ArrayList<>();

        /** The time of the newest attempt. */
        long date() {
            long d = 0;
            for (long[] r : results) {
                d = Math.max(d, r[0]);
            }
            return d;
        }
    }

    /** The stations of a region; a city (e.g. 济南, the phone's) has those of its 工贸. */
    static List<String> stations(String region) {
        return REGIONS.getOrDefault(region, REGIONS.get(region + "工贸"));
    }

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.startsWith("/files/")) {
            file(ex, path.substring(7));
            return;
        }
        String op = String.valueOf(ex.getRequestHeaders().getFirst("method"));
        Map<String, String> form = StandInServer.form(body);
        form.putAll(StandInServer.form(ex.getRequestURI().getRawQuery()));
        JsonObject reply = new JsonObject();
        JsonObject data = new JsonObject();
        boolean ok = true;
        switch (op) {
            case "after-sales.regionList": {
                JsonArray regions = new JsonArray();
                synchronized (REGIONS) {
                    for (String r : REGIONS.keySet()) {
                        regions.add(named(r));
                    }
                }
                data.add("regions", regions);
                break;
            }
            case "after-sales.stationListByRegion": {
                List<String> stations = stations(form.get("region"));
                ok = stations != null;
                JsonArray list = new JsonArray();
                for (String s : ok ? stations : Collections.<String>emptyList()) {
                    list.add(named(s));
                }
                data.add("stations", list);
                break;
            }
            case "after-sales.employeeIsExist": {
                Employee e = EMPLOYEES.get(String.valueOf(form.get("employeeId")));
                ok = e != null;
                if (ok) {
                    data.add("employee", StandInServer.GSON.toJsonTree(e));
                }
                break;
            }
            case "after-sales.employeeRegister":
            case "after-sales.updateEmployeeInfo": {
                String id = form.getOrDefault("employeeId", "");
                String name = form.getOrDefault("employeeName", "");
                List<String> stations = stations(form.get("regionName"));
                ok = !id.isEmpty() && !name.isEmpty() && stations != null && stations.contains(form.get("stationName"))
                        && (op.endsWith("Register") || EMPLOYEES.containsKey(id));
                if (ok) {
                    Employee e = new Employee(name, form.get("employeeMobile"), form.get("regionName"), form.get("stationName"));
                    e.longitude = form.get("longitude");
                    e.latitude = form.get("latitude");
                    e.registerLoc = form.get("registerLoc");
                    Employee old = EMPLOYEES.put(id, e);
                    if (old != null) {
                        e.status = old.status;
                    }
                    data.add("employee", StandInServer.GSON.toJsonTree(e));
                }
                break;
            }
            case "after-sales.updateEmployeeStatus": {
                Employee e = EMPLOYEES.get(String.valueOf(form.get("employeeId")));
                ok = e != null;
                if (ok) {
                    e.status = form.get("status");
                }
                break;
            }
            case "after-sales.bindPageListByEmployee":
                bindPage(form.getOrDefault("employeeId", ""), form.get("pageDate"), data);
                break;
            case "after-sales.gatewayList": {
                JsonArray gateways = new JsonArray();
                for (Map.Entry<String, Integer> g : GATEWAYS.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("domain", g.getKey());
                    o.addProperty("port", g.getValue());
                    gateways.add(o);
                }
                data.add("gateways", gateways);
                break;
            }
            case "after-sales.createBind":
                ok = createBind(form, data);
                break;
            case "after-sales.resource":
                ok = resource(form.get("resourceId"), data);
                break;
            case "after-sales.updateBindResult": {
                Bind bind = null;
                synchronized (BINDS) {
                    for (Bind b : BINDS) {
                        bind = String.valueOf(b.id).equals(form.get("bindId")) ? b : bind;
                    }
                }
                ok = bind != null;
                if (ok) {
                    // the result of the bind's newest attempt (a new attempt when it has none)
                    long[] attempt = {System.currentTimeMillis(), Long.parseLong(form.getOrDefault("bindStatus", "0"))};
                    synchronized (BINDS) {
                        if (bind.results.isEmpty()) {
                            bind.results.add(attempt);
                        } else {
                            bind.results.set(bind.results.size() - 1, attempt);
                        }
                    }
                }
                break;
            }
            default:
                ok = false;
                reply.addProperty("message", "unknown method " + op);
        }
        StandInServer.log("router " + op + " " + form + " -> " + (ok ? "ok" : "refused"));
        reply.addProperty("success", ok);
        reply.add("data", data);
        StandInServer.reply(ex, 200, reply.toString());
    }

    /**
     * One page of an employee's binds: a page is a day with binds (by each bind's newest attempt),
     * newest first. The preview lists every page's day and count; pageDate (a preview date) picks a
     * page, else the newest. "records" is absent when there is nothing to show. Each of a bind's
     * results is an attempt {time, bindStatus (1 succeeded, 0 failed)}.
     */
    static void bindPage(String employeeId, String pageDate, JsonObject data) {
        TreeMap<Long, List<Bind>> days = new TreeMap<>(Collections.reverseOrder());
        synchronized (BINDS) {
            for (Bind b : BINDS) {
                if (employeeId.equals(b.employeeId)) {
                    long day = Instant.ofEpochMilli(b.date()).atZone(ZoneId.systemDefault()).toLocalDate()
                            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    days.computeIfAbsent(day, d -> new ArrayList<>()).add(b);
                }
            }
        }
        JsonArray preview = new JsonArray();
        for (Map.Entry<Long, List<Bind>> day : days.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("date", day.getKey());
            p.addProperty("count", day.getValue().size());
            preview.add(p);
        }
        data.add("preview", preview);
        List<Bind> page = days.isEmpty() ? null : pageDate == null ? days.firstEntry().getValue() : days.get(Long.valueOf(pageDate));
        if (page == null) {
            return;
        }
        JsonArray records = new JsonArray();
        for (Bind b : page) {
            JsonObject r = StandInServer.GSON.toJsonTree(b).getAsJsonObject();
            r.remove("results");
            r.addProperty("bindDate", b.date());
            JsonArray results = new JsonArray();
            for (long[] attempt : b.results) {
                JsonObject a = new JsonObject();
                a.addProperty("updateDate", attempt[0]);
                a.addProperty("bindStatus", attempt[1]);
                results.add(a);
            }
            r.add("results", results);
            records.add(r);
        }
        data.add("records", records);
    }

    /**
     * An attempt to bind an employee's product (its sn begins with a model of PRODUCTS): the
     * attempt {now, bindStatus} joins the employee's bind of that sn, or a new bind. The reply holds
     * the bind's id and product type.
     */
    static boolean createBind(Map<String, String> form, JsonObject data) {
        String employeeId = form.getOrDefault("employeeId", ""), sn = form.getOrDefault("productSn", "");
        String model = null;
        for (String m : PRODUCTS.keySet()) {
            model = sn.startsWith(m) ? m : model;
        }
        if (employeeId.isEmpty() || model == null) {
            return false;
        }
        synchronized (BINDS) {
            Bind bind = null;
            for (Bind b : BINDS) {
                bind = employeeId.equals(b.employeeId) && sn.equals(b.productSn) ? b : bind;
            }
            if (bind == null) {
                bind = new Bind();
                bind.id = ++lastBindId;
                bind.employeeId = employeeId;
                bind.productSn = sn;
                bind.productModel = model;
                bind.productType = PRODUCTS.get(model);
                bind.bindLoc = form.get("bindLoc");
                BINDS.add(bind);
            }
            if (!form.getOrDefault("deviceId", "").isEmpty()) {
                bind.deviceId = form.get("deviceId");
            }
            bind.results.add(new long[]{System.currentTimeMillis(), "1".equals(form.get("bindStatus")) ? 1 : 0});
            data.addProperty("bindId", bind.id);
            data.addProperty("productType", bind.productType);
        }
        return true;
    }

    /** The newest app version code that after-sales.resource offers (resourceId android). */
    public static String androidVersion = "6";

    /** The resources: the app's newest version and its file, or the image shown after a bind. */
    static boolean resource(String id, JsonObject data) {
        if ("android".equals(id)) {
            data.addProperty("info", androidVersion);
            data.addProperty("url", "https://www.service.example/files/bindplug-" + androidVersion + ".apk");
        } else if ("uplusapp".equals(id)) {
            data.addProperty("url", "https://www.service.example/files/uplusapp.png");
        }
        return data.has("url");
    }

    /** The files that the resources name, made here: the app file as plain bytes, the image as a PNG. */
    static void file(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".apk")) {
            // The app file is 256 KiB of a byte pattern taken from the name's hash, not a ZIP
            // archive as an Android package is, so unlike a real app file it cannot be unpacked or
            // installed.
            byte[] apk = new byte[256 * 1024];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) (i * 31 + name.hashCode());
            }
            StandInServer.reply(ex, 200, "application/vnd.android.package-archive", apk);
        } else if (name.equals("uplusapp.png")) {
            BufferedImage img = new BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB);
            Random dots = new Random(21);
            for (int i = 0; i < 21 * 21; i++) {
                img.setRGB(i % 21, i / 21, dots.nextBoolean() ? 0x000000 : 0xFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            StandInServer.reply(ex, 200, "image/png", png.toByteArray());
        } else {
            StandInServer.reply(ex, 404, "{\"error\":\"no such file\"}");
        }
        StandInServer.log("router file " + name);
    }

    static JsonObject named(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }
}
