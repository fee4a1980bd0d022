/*
 * Picks a speed-test server for the device and stores the choice in shared preferences. start3
 * first writes a default choice, then starts a background fetch of a remote config that supplies
 * the client's coordinates, IP and ISP. It loads a server list from a downloaded XML file, a
 * bundled asset or a built-in list, sorts it by great-circle distance from the device, and pings
 * it in batches of five. It then saves the first responding server of the first batch with a
 * reply. The singleton's fields carry the parsed documents, the sorted list and the ping results
 * between these steps and the ping threads.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import cn.com.prirarix.mohoosdklite.R;
import cn.com.prirarix.mohoosdklite.storage.DefaultSaveData;
import cn.com.prirarix.mohoosdklite.storage.SpeedTestStore;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 测速工具类
 */
public class SpeedTestManager {


    /**
     * Parsed server-list XML; getServers treats the root's child at index 1 as the container of
     * server elements.
     */
    private Document serversDocument;
    /**
     * Server entries as all-string maps with keys id, url, name, country, sponsor, lat, lon and
     * dis (distance in kilometres), sorted nearest first by initServers.
     */
    private List<Map<String, String>> servers;
    /**
     * Remote config document, null until a fetch succeeds; getConfigLocation and getIpInfo read it
     * and start a fetch when reading fails.
     */
    private Document configDocument;
    private Context context;
    /**
     * Ping times in milliseconds for the current batch of five, indexed by position in the batch;
     * 0 means no usable reply. The ping threads write it and pingBatches and start3 read it.
     */
    private int[] pings;
    /**
     * Offset into servers of the batch being pinged; once pingBatches finds a reply it still
     * points at that batch, which start3 uses to map a slot back to a server.
     */
    private int batchIndex;
    /**
     * Cleared at the start of start3 and set at its end; together with testing it decides isIdle.
     */
    private boolean done = false;

    private boolean testing = false;
    /**
     * Set once any slot of the current batch holds a positive ping.
     */
    private boolean pingFound = false;

    /**
     * Keeps requestConfig from starting a second fetch thread while one runs; fetchServerConfig
     * clears it when it finishes, whether or not the fetch succeeded.
     */
    private boolean fetchingConfig = false;

    /**
     * Volatile so the double-checked locking in getInstance does not hand out a partly constructed
     * object.
     */
    private static volatile SpeedTestManager instance = null;

    private String logTag = getClass().getName();

    private SpeedTestManager() {

    }


    /**
     * 计算两点的距离
     */
    private double distance(double start[], double end[]) {
        // Haversine formula with the mean Earth radius in kilometres, so the result is in
        // kilometres; start and end are {latitude, longitude} in degrees. Example: two points one
        // degree of latitude apart on the same meridian give c ≈ 0.01745 rad, about 111 km.
        double R = 6371;

        double lat = Math.toRadians(end[0] - start[0]);
        double lon = Math.toRadians(end[1] - start[1]);

        double a = Math.sin(lat / 2) * Math.sin(lat / 2) +
                Math.cos(Math.toRadians(start[0])) * Math.cos(Math.toRadians(end[0])) *
                        Math.sin(lon / 2) * Math.sin(lon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /**
     * ping测速
     */
    private long pingUrl(String url) {
        long speedTime = -1;
        try {
            // Relaxes StrictMode on the calling thread so the network call is not rejected if this
            // runs on the main thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            url = url.trim();
            HttpURLConnection urlInstance = (HttpURLConnection) (new URL(url).openConnection());
            urlInstance.setUseCaches(false);
            urlInstance.setConnectTimeout(4000);
            // No body is read and only connect() is timed; the result is that time in
            // milliseconds, or -1 if building the URL or connecting throws, including a connect
            // timeout after 4000 ms.
            urlInstance.setDoInput(false);
            long start = System.currentTimeMillis();
            urlInstance.connect();
            speedTime = System.currentTimeMillis() - start;
            urlInstance.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return speedTime;
    }

    /**
     * 获取SpeedTestManager实例
     */
    public static SpeedTestManager getInstance() {
        // The unsynchronised check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (SpeedTestManager.class) {
                if (instance == null) {
                    instance = new SpeedTestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取指定类型的服务器列表
     */
    private List<Map<String, String>> getServers(boolean isIntl) {
        DebugLog.log(logTag, "getServers begin");
        List<Map<String, String>> servers = new ArrayList<>();
        try {
            // 获取服务器节点
            Node serversNode = serversDocument.getDocumentElement().getChildNodes().item(1);
            NodeList nodes = serversNode.getChildNodes();
            double[] location = getLocation();
            DebugLog.log(logTag, location[0] + "," + location[1]);
            // 遍历所有地点
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                // Whitespace text and other non-element children are skipped.
                if (item instanceof Element == false) {
                    continue;
                }
                // 计算与当前位置的距离
                Element element = (Element) item;
                // A missing or non-numeric lat or lon makes parseDouble throw, which ends the
                // loop; the catch then returns only the servers collected so far.
                double lat = Double.parseDouble(element.getAttribute("lat"));
                double lng = Double.parseDouble(element.getAttribute("lon"));
                double[] server1 = {lat, lng};
                double dis = distance(location, server1);
                // For the local list, servers more than 1000 km away are dropped; the
                // international default list keeps all of them.
                if (!isIntl && dis > 1000) {
                    continue;
                }
                // 存入map
                Map<String, String> map = new HashMap<>();
                String id = element.getAttribute("id");
                String url = element.getAttribute("url");
                String name = element.getAttribute("name");
                String country = element.getAttribute("country");
                String sponsor = element.getAttribute("sponsor");
                String latStr = element.getAttribute("lat");
                String lonStr = element.getAttribute("lon");
                map.put("id", id);
                map.put("url", url);
                map.put("name", name);
                map.put("country", country);
                map.put("sponsor", sponsor);
                map.put("lat", latStr);
                map.put("lon", lonStr);
                // Stored as a string to keep the map all-string; initServers parses it back for
                // sorting.
                map.put("dis", String.valueOf(dis));
                servers.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DebugLog.log(logTag, "getServers end");
        }
        return servers;

    }

    /**
     * 对服务器列表进行测速
     */
    private void pingTest(final int base, final int num) {
        // Starts num threads, one per server from index base, and returns without joining them, so
        // the caller has to wait before reading pings.
        for (int i = 0; i < num; i++) {
            final int idx = i;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Random value from 111 to 1109 as the x query parameter, so repeated requests
                    // differ in URL.
                    int select = new Random().nextInt(999) + 111;
                    if (base + idx < servers.size()) {
                        String url = servers.get(base + idx).get("url");
                        url = url.substring(0, url.lastIndexOf("/") + 1);
                        url += "latency.txt?x=" + select;
                        long speedTime = pingUrl(url);
                        // Only times from 6 to 3999 ms are recorded, which leaves out the -1
                        // failure value; slot idx matches the position within the batch.
                        if (idx < 5 && speedTime > 5 && speedTime < 4000
                        ) {
                            pings[idx] = (int) speedTime;
                        }
                    }

                }
            });
            t.start();
        }
    }

    /**
     * 保存最佳网络信息
     */
    private void saveBestSpeedJsonStr(int base, int pingOrderIndex) {
        // Does nothing when base plus index runs past the list; otherwise stores the server's
        // fields plus its ping as a JSON string and records its id as the chosen server.
        if (base + pingOrderIndex < servers.size()) {
            // 保存基本信息
            com.alibaba.fastjson.JSONObject serverDATA = new com.alibaba.fastjson.JSONObject();
            Map<String, String> tempBestServer = servers.get(base + pingOrderIndex);
            serverDATA.put("id", tempBestServer.get("id"));
            serverDATA.put("url", tempBestServer.get("url"));
            serverDATA.put("name", tempBestServer.get("name"));
            serverDATA.put("country", tempBestServer.get("country"));
            serverDATA.put("sponsor", tempBestServer.get("sponsor"));
            serverDATA.put("lat", tempBestServer.get("lat"));
            serverDATA.put("lon", tempBestServer.get("lon"));
            serverDATA.put("dis", tempBestServer.get("dis"));
            serverDATA.put("ping", pings[pingOrderIndex]);
            String jsStr = serverDATA.toString();
            // 存入sp
            DefaultSaveData.saveString(context, "SPEEDTEST_SERVER_JSON", jsStr);
            SpeedTestStore.saveServerChoice(context, tempBestServer.get("id"));
        }
    }

    /**
     * 获取配置信息，并获取位置信息
     */
    private void requestConfig() {
        // Returns at once if a fetch is already running; the fetch runs on its own thread, so the
        // config may still be missing when the caller continues.
        if (fetchingConfig) {
            return;
        }
        fetchingConfig = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                fetchServerConfig();
            }
        }).start();

    }

    /**
     * 分批ping测速，直到有服务器响应
     */
    private void pingBatches() {
        int i = 0;
        // At most two batches: batchIndex takes 0 and then 5, and the loop ends at 10, so only the
        // ten nearest servers are tried.
        batchIndex = 0;
        // 最多检测前10个服务器
        int pingInt = 5, pingNum = pingInt;
        pings = new int[pingNum];
        pingFound = false;
        while (batchIndex < 10) {

            for (i = 0; i < pingNum; i++) {
                // Clears the previous batch's results, since every batch reuses the same five
                // slots.
                pings[i] = 0;
            }
            DebugLog.log(logTag, "index = " + batchIndex);

            pingTest(batchIndex, pingInt);

            try {
                // Waits 5 s, longer than pingUrl's 4000 ms connect timeout, before reading the
                // slots; the calling thread blocks for this wait in each batch.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (i = 0; i < pingNum; i++) {
                // 至少有一个通了的才继续
                if (pings[i] > 0) {
                    pingFound = true;
                    DebugLog.log(logTag, "ping result " + i + " = " + pings[i]);
                }
            }

            // Leaving here keeps batchIndex at the batch that answered.
            if (pingFound) {
                break;
            }

            batchIndex += pingInt;
        }
    }

    /**
     * 初始化ping测速的服务器列表，并排序
     */
    private void initServers() {
        DebugLog.log(logTag, "initServerSelection begin");

        // 获取测速服务器列表（CN版、国际版）
        if (parseServersXml()) {
            // A downloaded or bundled local list is limited to 1000 km; only when neither can be
            // parsed is servers_default.xml used, without the distance limit.
            this.servers = getServers(false);
        } else {
            if (parseDefaultServers()) {
                this.servers = getServers(true);
            }
        }
        // Falls back to the built-in list when filtering or a parse error left nothing to ping.
        if (this.servers.size() == 0) {
            this.servers = buildFallbackServers();
        }
        // Sorts nearest first by distance truncated to whole kilometres; servers in the same
        // kilometre keep their order because Collections.sort is stable.
        Collections.sort(servers, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                int dis2 = (int) Double.parseDouble(o2.get("dis"));
                int dis1 = (int) Double.parseDouble(o1.get("dis"));
                return dis1 - dis2;
            }
        });

        DebugLog.log(logTag, "initServerSelection end");

    }

    /*
     * 从网络获取配置信息，并保存位置信息
     */
    private void fetchServerConfig() {
        DebugLog.log(logTag, "getMyServerConfig begin");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(false);
            dbf.setValidating(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Downloads the config XML with a 10 s connect timeout; the finally blocks close the
            // stream and the connection even when parsing fails.
            HttpURLConnection urlInstance = (HttpURLConnection) (new URL(
                    "https://www.speedtest.net/speedtest-config.php".trim()).openConnection());
            urlInstance.setConnectTimeout(10 * 1000);
            try {
                InputStream in = urlInstance.getInputStream();
                try {
                    this.configDocument = builder.parse(in);
                } finally {
                    in.close();
                }
            } finally {
                urlInstance.disconnect();
            }
            // Stores the client coordinates only when both are present, so later getLocation calls
            // read them from preferences.
            Map<String, String> locationDis = getConfigLocation();
            if (!TextUtils.isEmpty(locationDis.get("lat")) && !TextUtils.isEmpty(locationDis.get("lon"))) {
                DefaultSaveData.saveString(context, "LOCATION_LONG", locationDis.get("lon"));
                DefaultSaveData.saveString(context, "LOCATION_LAT", locationDis.get("lat"));
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; configDocument then keeps its previous value.
            Log.e(logTag, e.toString());
            e.printStackTrace();
        }
        // Cleared outside the try so a failed fetch does not block later requestConfig calls.
        fetchingConfig = false;
        DebugLog.log(logTag, "getMyServerConfig end");
    }

    /*
     * 获取默认服务器
     */
    private boolean parseDefaultServers() {
        boolean bServers = false;
        DebugLog.log(logTag, "parseServersDefaultXml begin");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(false);
            dbf.setValidating(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Returns true only if the bundled servers_default.xml parsed; on failure
            // serversDocument is left as it was.
            this.serversDocument = builder
                    .parse(context.getResources().getAssets().open("servers_default.xml"));
            bServers = true;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(logTag, "parseServersDefaultXml init fail" + e.toString());
        }
        return bServers;
    }

    /*
     * 获取服务器信息
     */

    private boolean parseServersXml() {
        boolean rlt = true;

        DebugLog.log(logTag, "parseServersXml begin");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(false);
            dbf.setValidating(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            String newFilePath = context.getFilesDir() + "/wifimohoo/speedtest_data/server_new.xml";
            File newFile = new File(newFilePath);
            // The downloaded file is used only when it exists, is longer than 10 bytes and the
            // UPDATE_SERVERS_DATE_ING flag is not set; otherwise the bundled servers.xml is
            // parsed.
            if (newFile.exists() && newFile.length() > 10
                    && !DefaultSaveData.getFlag(context, "UPDATE_SERVERS_DATE_ING")) {
                DebugLog.log(logTag, "use SERVER NEW");
                this.serversDocument = builder.parse(newFile);

                // Falls back to servers.xml when the parsed file lacks the root child at index 1
                // that getServers reads.
                if (this.serversDocument == null || this.serversDocument.getDocumentElement() == null
                        || this.serversDocument.getDocumentElement().getChildNodes() == null
                        || this.serversDocument.getDocumentElement().getChildNodes().item(1) == null
                        || this.serversDocument.getDocumentElement().getChildNodes().item(1).getChildNodes() == null
                ) {
                    DebugLog.log(logTag, "nodes is null, use SERVER DEFAULT");
                    this.serversDocument = builder
                            .parse(context.getResources().getAssets().open("servers.xml"));
                }
            } else {
                DebugLog.log(logTag, "use SERVER DEFAULT");
                this.serversDocument = builder.parse(context.getResources().getAssets().open("servers.xml"));
            }

        } catch (Exception e) {
            // Any parse or I/O failure retries with the bundled servers.xml; false comes back only
            // if that also fails, and initServers then tries servers_default.xml.
            e.printStackTrace();
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(false);
                dbf.setValidating(false);
                DocumentBuilder builder = dbf.newDocumentBuilder();
                DebugLog.log(logTag, "parse servers error, use SERVER DEFAULT");
                this.serversDocument = builder
                        .parse(context.getResources().getAssets().open("servers.xml"));
            } catch (Exception e1) {
                e1.printStackTrace();
                rlt = false;
            }
        }
        return rlt;
    }


    /*
     * 获取配置中的经纬度
     */
    private Map<String, String> getConfigLocation() {
        Map<String, String> locationDis = new HashMap<String, String>();
        try {
            // The client element is the root's child at index 1; a missing config, a non-element
            // node there or any other failure goes to the catch.
            Element clientNode = (Element) this.configDocument.getDocumentElement().getChildNodes()
                    .item(1);
            // getAttribute yields an empty string for an absent attribute, so callers test both
            // values with isEmpty.
            locationDis.put("lon", clientNode.getAttribute("lon"));
            locationDis.put("lat", clientNode.getAttribute("lat"));
        } catch (Exception e) {
            locationDis.put("lon", "");
            locationDis.put("lat", "");
            // Empty values mean no location; a config fetch is started so a later call can
            // succeed, and requestConfig skips it if one is already running.
            requestConfig();

        }
        return locationDis;
    }


    /**
     * 获取当前经纬度
     */
    private double[] getLocation() {
        double lat, lng;
        DefaultSaveData spMng = new DefaultSaveData();
        // Coordinates stored in preferences win, then those in the config document, then the
        // built-in defaults.
        if (TextUtils.isEmpty(spMng.readString(context, "LOCATION_LONG"))
                || TextUtils.isEmpty(spMng.readString(context, "LOCATION_LAT"))) {
            // sp中当前经纬度无效，获取配置文件中的经纬度
            Map<String, String> locationDis = getConfigLocation();
            if (!TextUtils.isEmpty(locationDis.get("lat")) && !TextUtils.isEmpty(locationDis.get("lon"))
            ) {
                // 配置文件可用
                lng = Double.parseDouble(locationDis.get("lon"));
                lat = Double.parseDouble(locationDis.get("lat"));
                // 保存至sp
                DefaultSaveData.saveString(context, "LOCATION_LONG", locationDis.get("lon"));
                DefaultSaveData.saveString(context, "LOCATION_LAT", locationDis.get("lat"));
            } else {
                // 仍旧不可用就使用默认经纬度
                // Shanghai: lat: 31.22 , lng : 121.48
                lat = 31.22;
                lng = 121.48;
            }
        } else {
            // sp中当前经纬度有效
            lng = Double.parseDouble(spMng.readString(context, "LOCATION_LONG"));
            lat = Double.parseDouble(spMng.readString(context, "LOCATION_LAT"));
        }
        Log.i(logTag, "latitude:" + lat + " longitude:" + lng);
        // Returns {latitude, longitude}, the order distance expects.
        return new double[]{lat, lng};
    }


    /**
     * 使用默认的服务器id，存入sp中
     */
    private void useDefaultServer() {
        // 加载默认服务器id
        String intlServer = "3633";
        // Writes a fixed server entry so a choice is stored even when no test succeeds; start3
        // calls this before testing and again if nothing is stored at the end.
        com.alibaba.fastjson.JSONObject serverDATA = new com.alibaba.fastjson.JSONObject();
        serverDATA.put("id", intlServer);
        serverDATA.put("url", "http://speedtest1.online.sh.cn/speedtest/upload.php");
        serverDATA.put("name", "Shanghai");
        serverDATA.put("country", "China");
        serverDATA.put("sponsor", "China Telecom");
        serverDATA.put("lat", "31.2000");
        serverDATA.put("lon", "121.5000");
        serverDATA.put("dis", "1");
        serverDATA.put("ping", "10");
        DefaultSaveData.saveString(context, "SPEEDTEST_SERVER_JSON", serverDATA.toString());
        SpeedTestStore.saveServerChoice(context, "5083");
    }

    /**
     * 服务器列表加载失败时，使用兜底的服务器列表，保证能够测速
     */
    private List<Map<String, String>> buildFallbackServers() {
        List<Map<String, String>> fallbacks = new ArrayList<>();
        // Five hard-coded servers whose dis values are measured from the current location; they
        // are added unordered and initServers sorts them.
        double[] location = getLocation();
        double[] server1 = {Double.parseDouble("31.2000"), Double.parseDouble("121.5000")};
        double[] server2 = {Double.parseDouble("31.2000"), Double.parseDouble("121.5000")};
        double[] server3 = {Double.parseDouble("39.9139"), Double.parseDouble("116.3917")};
        double[] server4 = {Double.parseDouble("30.6586"), Double.parseDouble("104.0647")};
        double[] server5 = {Double.parseDouble("39.9139"), Double.parseDouble("116.3917")};
        double dis1 = distance(location, server1);
        double dis2 = distance(location, server2);
        double dis3 = distance(location, server3);
        double dis4 = distance(location, server4);
        double dis5 = distance(location, server5);

        Map<String, String> map1 = new HashMap<>();
        map1.put("id", "4665");
        map1.put("url", "http://speedtest2.sh.chinamobile.com/speedtest/upload.php");
        map1.put("name", "Shanghai");
        map1.put("country", "China");
        map1.put("sponsor", "China Mobile Group Shanghai Co.,LTD");
        map1.put("lat", "31.2000");
        map1.put("lon", "121.5000");
        map1.put("dis", String.valueOf(dis1));
        fallbacks.add(map1);

        Map<String, String> map2 = new HashMap<>();
        map2.put("id", "3633");
        map2.put("url", "http://speedtest1.online.sh.cn/speedtest/upload.php");
        map2.put("name", "Shanghai");
        map2.put("country", "China");
        map2.put("sponsor", "China Telecom");
        map2.put("lat", "31.2000");
        map2.put("lon", "121.5000");
        map2.put("dis", String.valueOf(dis2));
        fallbacks.add(map2);

        Map<String, String> map5 = new HashMap<>();
        map5.put("id", "2461");
        map5.put("url", "http://speedtest1.wangjia.net/speedtest/upload.php");
        map5.put("name", "Chengdu");
        map5.put("country", "China");
        map5.put("sponsor", "China Unicom");
        map5.put("lat", "30.6586");
        map5.put("lon", "104.0647");
        map5.put("dis", String.valueOf(dis4));
        fallbacks.add(map5);

        Map<String, String> map3 = new HashMap<>();
        map3.put("id", "4751");
        map3.put("url", "http://st1.bjtelecom.net/speedtest/upload.php");
        map3.put("name", "Beijing");
        map3.put("country", "China");
        map3.put("sponsor", "Beijing Telecom");
        map3.put("lat", "39.9139");
        map3.put("lon", "116.3917");
        map3.put("dis", String.valueOf(dis3));
        fallbacks.add(map3);

        Map<String, String> map4 = new HashMap<>();
        map4.put("id", "5145");
        map4.put("url", "http://www2.unicomtest.com/speedtest/upload.php");
        map4.put("name", "Beijing");
        map4.put("country", "China");
        map4.put("sponsor", "Beijing Unicom");
        map4.put("lat", "39.9139");
        map4.put("lon", "116.3917");
        map4.put("dis", String.valueOf(dis5));
        fallbacks.add(map4);

        return fallbacks;
    }


    /**
     * Runs the whole selection on the calling thread and blocks it through the ping waits, 5 s per
     * batch for up to two batches. The config fetch started here runs in parallel, so initServers
     * may measure distances before it finishes, using stored or built-in coordinates.
     */
    public void start3(Context context) {
        this.context = context;
        done = false;
        testing = true;
        pingFound = false;
        useDefaultServer();
        // 获取配置信息
        requestConfig();
        // 获取测速服务器列表
        initServers();
        // 开始ping测速
        pingBatches();
        // 如果成功，就保存index对应的服务器信息作为最优服务器
        if (pingFound) {
            // Takes the first slot with a reply in distance order, not the lowest ping: with pings
            // {0, 120, 45, 0, 0} and batchIndex 5, servers[6] is saved with ping 120.
            for (int i = 0; i < 5; i++) {
                if (pings[i] > 0) {
                    saveBestSpeedJsonStr(batchIndex, i);//保存结果
                    break;
                }
            }
        }
        // Writes the default entry again if the stored JSON is empty after testing.
        if (TextUtils.isEmpty(DefaultSaveData.getString2(context, "SPEEDTEST_SERVER_JSON"))) {
            useDefaultServer();
        }
        testing = false;
        done = true;
    }

    /*
     * 获取ip和isp名
     */
    public Map<String, String> getIpInfo(Context context) {
        // Reads ip and isp from the config's client element; on any failure, including no config
        // yet, both are the localized unknown string and a config fetch is started.
        Map<String, String> ipDis = new HashMap<String, String>();
        try {
            Element clientNode = (Element) this.configDocument.getDocumentElement().getChildNodes()
                    .item(1);
            ipDis.put("ip", clientNode.getAttribute("ip"));
            ipDis.put("isp", clientNode.getAttribute("isp"));
        } catch (Exception e) {
            ipDis.put("ip", context.getString(R.string.unknown1));
            ipDis.put("isp", context.getString(R.string.unknown1));
            requestConfig();

        }
        return ipDis;
    }


    /**
     * 是否尚未开始测速（既未完成也不在测速中）
     */
    public boolean isIdle() {
        // True only before the first start3 call: during a run testing is set, and after it done
        // stays set.
        return !done && !testing;
    }


    public synchronized boolean isTesting() {
        return testing;
    }


}
