/*
 * Stand-in for the after-sales router (see StandInServer): the operation is the "method" header,
 * the values a form. It keeps employees, regions, stations and bind records in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Router {
    /** region → its stations */
    public static final Map<String, List<String>> REGIONS = new LinkedHashMap<>();
    /** employeeId → employee */
    public static final Map<String, Employee> EMPLOYEES = new ConcurrentHashMap<>();
    public static final List<Bind> BINDS = Collections.synchronizedList(new ArrayList<>());

    static {
        REGIONS.put("青岛工贸", new ArrayList<>(List.of("崂山服务商", "市南服务商")));
        REGIONS.put("济南工贸", new ArrayList<>(List.of("历下服务商", "槐荫服务商")));
        REGIONS.put("烟台工贸", new ArrayList<>(List.of("芝罘服务商")));
    }

    public static final class Employee {
        public String employeeName, employeeMobile, regionName, stationName, status = "0";

        public Employee(String name, String mobile, String region, String station) {
            employeeName = name;
            employeeMobile = mobile;
            regionName = region;
            stationName = station;
        }
    }

    public static final class Bind {
        public int id;
        public String employeeId, productModel, productSn, bindLoc;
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

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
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
                List<String> stations = REGIONS.get(form.get("region"));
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
                List<String> stations = REGIONS.get(form.get("regionName"));
                ok = !id.isEmpty() && !name.isEmpty() && stations != null && stations.contains(form.get("stationName"))
                        && (op.endsWith("Register") || EMPLOYEES.containsKey(id));
                if (ok) {
                    Employee e = new Employee(name, form.get("employeeMobile"), form.get("regionName"), form.get("stationName"));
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
            case "after-sales.updateBindResult": {
                Bind bind = null;
                synchronized (BINDS) {
                    for (Bind b : BINDS) {
                        bind = String.valueOf(b.id).equals(form.get("bindId")) ? b : bind;
                    }
                }
                ok = bind != null;
                if (ok) {
                    bind.results.add(new long[]{System.currentTimeMillis(), Long.parseLong(form.getOrDefault("bindStatus", "0"))});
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

    static JsonObject named(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }
}
