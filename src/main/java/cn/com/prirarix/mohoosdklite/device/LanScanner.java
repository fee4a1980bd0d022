/*
 * Finds live hosts on the device's Wi-Fi subnet and reports their MAC addresses and vendor names
 * through an Android Handler. scan() takes the local IP up to its last dot as the subnet prefix.
 * It probes hosts 1 to 254 in parallel with InetAddress.isReachable, falling back to a connect on
 * port 80, and collects hits in a shared synchronized list. Once the pool has drained, it seeds
 * the vendor map with every hit, and readArpTable() then fills in MAC and vendor from the kernel
 * ARP cache via OuiManager. The result goes to the handler as message 20, and scan() blocks its
 * caller until then.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LanScanner {
    private Context context;
    private Handler handler;
    private String subnet;
    private String localIp;
    private String gatewayIp;
    private static final String TAG = LanScanner.class.getSimpleName();
    private final int startHost = 1;
    private final int endHost = 255;
    private ThreadPoolExecutor executor;
    /**
     * Up to 254 worker threads write to this list at once, hence the synchronized wrapper; it is
     * read only after the pool has terminated.
     */
    private List<String> reachableIps = Collections.synchronizedList(new ArrayList<String>());//线程安全
    /**
     * Keys are exactly the reachable IPs; values start as "" and readArpTable replaces them with a
     * vendor name.
     */
    private Map<String, String> manufacturerByIp = new HashMap<>();
    /**
     * Holds the local device's own MAC, set by its worker, plus ARP-table MACs for the reachable
     * hosts.
     */
    private Map<String, String> macByIp = new HashMap<>();
    private static final int[] SCAN_PORTS = {139, 445, 22, 80, 21, 23, 25};

    /**
     * 方法说明 : 构造函数
     * 参数：ctx,handler
     */
    public LanScanner(Context ctx, Handler mhandler) {
        this.context = ctx;
        this.handler = mhandler;
    }

    /**
     * 方法说明：返回字符串本机的子网IP
     * 参数：ip   192.168.3.4
     * return：网段IP，192.168.3.
     */
    private String subnetOf(String ip) {
        //find last dot
        if (!ip.equals("")){
            // An ip with no dot yields "" because lastIndexOf returns -1; scan() rejects both that
            // and the null from an empty ip via TextUtils.isEmpty.
            return ip.substring(0, ip.lastIndexOf(".") + 1);
        }
        return null;
    }

    /**
     * 方法说明：搜索子网设备,结果通过handler发送
     */
    public void scan() {
        WifiInfoReader wifiReader = new WifiInfoReader(context);
        // 获取本机IP
        localIp = ChannelUtil.intToIp(wifiReader.getIpAddress());
        // 获取DHCP信息
        // 获取网关地址
        if (wifiReader.getWifiManager() != null && wifiReader.getWifiManager().getDhcpInfo() != null) {
            // Only set when DHCP info exists; otherwise gatewayIp keeps its earlier value (null on
            // a first scan), and no host is then skipped as the gateway.
            gatewayIp = ChannelUtil.intToIp(wifiReader.getWifiManager().getDhcpInfo().gateway);
            DebugLog.info(TAG, "mGatewayAddress" + gatewayIp);
        }
        // 获取本机子网ip
        subnet = subnetOf(localIp);
        DebugLog.info(TAG, "开始扫描设备,本机Ip为："+localIp);
        if (!TextUtils.isEmpty(subnet)) {
            // 多线程探测 本机子网下的每个IP。
            executor = new ThreadPoolExecutor(1, 255, 2000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1));
            // Covers hosts 1 to 254; endHost - 1 leaves out .255.
            for (int i = startHost; i <= endHost - 1; i++) {
                final int finalI = i;
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        String ip = subnet + finalI;
                        // The local host's MAC comes from the Wi-Fi API here; the host is still
                        // probed below like any other.
                        if (localIp.equals(ip)) {
                            WifiInfoReader wifiInfoReader = new WifiInfoReader(context);
                            String mac = wifiInfoReader.getMacAddress();
                            macByIp.put(ip, mac);
                        }
                        //网关单独处理
                        if (ip.equals(gatewayIp)) {
                            // Returning before the probe keeps the gateway out of reachableIps,
                            // and so out of the reported vendor map.
                            return;
                        }
                        try {
                            InetAddress pingAddr = InetAddress.getByName(ip);
                            // Waits up to 5 s, and a miss adds a port-80 connect of up to 5 s, so
                            // one silent host can hold its thread about 10 s.
                            boolean reachable = pingAddr.isReachable(5000);
                            if (reachable) {
                                DebugLog.info(TAG, "扫描成功,Ip地址为："+ip);
                                reachableIps.add(ip);
                            } else {
                                // socket连接,耗时长>2000
                                Socket s = new Socket();
                                try {
                                    // ECONNREFUSED表示连接到目标主机但该主机没有打开指定端口的服务。
                                    s.connect(new InetSocketAddress(pingAddr, 80), 5000);
                                    // Reached only if the connect succeeds; a refusal or timeout
                                    // throws to the outer catch.
                                    reachableIps.add(ip);
                                } finally {
                                    try {
                                        s.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.error(TAG, "ip " + ip + " 扫描异常" + e.toString());
                            // A refused connection shows that a host answered at that address, so
                            // it still counts as live; timeouts and other errors do not.
                            if (e.toString().contains("ECONNREFUSED")) {
                                reachableIps.add(ip);
                            }
                        }
                        DebugLog.info(TAG, "scan " + ip + " done");
                    }
                };
                executor.execute(worker);
            }
            // 关闭线程池，已经提交的任务会继续执行
            executor.shutdown();
            // 阻塞当前线程，直到所有任务全部完成，关闭线程池
            while (true) {
                try {
                    // Polls once a second, so scan() blocks its caller for the whole scan plus up
                    // to a second.
                    if (executor.isTerminated()) {
                        DebugLog.info(TAG, "扫描结束,总共成功扫描到"+reachableIps.size()+"个设备.");
                        for (int i = 0; i < reachableIps.size(); i++) {
                            // Seeding every hit with "" lets readArpTable update only reachable
                            // hosts; hosts missing from the ARP cache keep the empty vendor.
                            manufacturerByIp.put(reachableIps.get(i), "");
                        }
                        readArpTable();
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("mLocAddress", subnet);
                            msg.setData(bundle);
                            List<Map<String, String>> list = new ArrayList<>();
                            // msg.obj is a two-element list: index 0 maps IP to vendor, index 1
                            // maps IP to MAC. The bundle key mLocAddress holds the subnet prefix,
                            // such as "192.168.3.".
                            list.add(0, manufacturerByIp);
                            list.add(1, macByIp);
                            msg.obj = list;
                            msg.what = 20;
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(1000);// 避免一直抢资源
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } else {
            DebugLog.error(TAG, "扫描失败，请检查wifi网络");
        }
    }

    /*读取arp 表项 获取设备信息*/
    public void readArpTable() {
        BufferedReader br = null;
        int index = 0;
        // Caps reading at 1024 lines, the header included, since index rises before the header
        // check.
        int maxIndex = 1024;
        try {
            br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
            String line;
            while (null != (line = br.readLine()) && maxIndex > index) {
                index++;
                // /proc/net/arp lines are space-aligned columns: IP address, HW type, Flags, HW
                // address, Mask, Device. Column 0 is the IP and column 3 the MAC.
                String[] splitted = line.split("[ ]+");
                // The header's first token is "IP" from "IP address", and matches needs the whole
                // token to equal it, so only that line is skipped.
                if (splitted[0].matches("IP")) {
                    continue;
                }
                String ip = splitted[0];
                String macAddress = splitted[3];
                // Only IPs seeded by scan() are updated and other cache entries are ignored;
                // prefixOnly true limits the vendor lookup to the first three octets.
                if (manufacturerByIp.containsKey(ip)) {
                    String manu = OuiManager.getInstance().getManufacturer(context, OuiManager.getInstance().normalizeMac(macAddress),
                            true);
                    manufacturerByIp.put(ip, manu);
                    macByIp.put(ip, macAddress);
                }

            }
        } catch (Exception e) {
            // On any failure, such as an unreadable file, the error is logged and the maps keep
            // whatever earlier lines already set.
            DebugLog.error(TAG, e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    DebugLog.error(TAG, e.getMessage());
                }
            }
        }
    }
}
