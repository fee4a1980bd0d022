/*
 * Static Wi-Fi helpers for the SDK: they map band numbers and frequencies to channels, name
 * security types from scan capability strings, check location permission, location services and
 * Wi-Fi connection state, and measure latency with two ping runnables that report to a Handler.
 * uploadDeviceInfo builds a device-information JSON, gzip-compresses it, passes it through
 * ResultEncryptor and posts it, but only while a stored flag is still true. uploadCheckResults
 * sends up to five stored check-result files and deletes each one only after its request succeeds.
 * Most methods keep no state; the ping and upload paths do their network work on new threads or
 * request tasks.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import cn.com.prirarix.mohoosdklite.net.DialogRequestTask;
import cn.com.prirarix.mohoosdklite.storage.FirstOpenStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * WiFi相关工具方法. <br>
 */
public class ChannelUtil {
    /**
     * 2.4GHz频段信道
     */
    public static final Integer[] channels2Ghz = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    /**
     * 5 GHz channels 36 to 64 in steps of four, returned for band 2 by getChannelsForBand.
     */
    public static final Integer[] channels5GhzLow = {36, 40, 44, 48, 52, 56, 60, 64};

    /**
     * 5 GHz channels 100 to 140, returned for band 3.
     */
    public static final Integer[] channels5GhzMid = {100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140};

    /**
     * 5 GHz channels 149 to 165, returned for band 4.
     */
    public static final Integer[] channels5GhzHigh = {149, 153, 157, 161, 165};

    /**
     * Speed in Mbps above which DownloadThread starts its third and fourth download workers.
     */
    public static final Double fourThreadThreshold = 4.0;

    public static final Double lossThresholdHigh = 0.05;

    public static final Double lossThresholdLow = 0.02;

    private static final String[] planetNames = {"火星", "水星", "那美克星", "地球"};

    /**
     * 将频段序号转成对应的信道列表.
     *
     * @param band the band
     * @return the channels for band
     */
    public static List<Integer> getChannelsForBand(int band) {
        // Starts as an empty list, so any band outside 1 to 4 gives an empty, non-null result.
        List<Integer> result = new ArrayList<>();

        switch (band) {
            case 1:
                // Arrays.asList wraps the shared static array without copying it, so the returned
                // list is fixed-size and a set() on it would change the constant for every caller.
                result = Arrays.asList(channels2Ghz);
                break;
            case 2:
                result = Arrays.asList(channels5GhzLow);
                break;
            case 3:
                result = Arrays.asList(channels5GhzMid);
                break;
            case 4:
                result = Arrays.asList(channels5GhzHigh);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Channel from frequency.
     *
     * @param freq the freq
     * @return the int
     */
    public static int channelFromFrequency(int freq) {
        // Frequencies that match none of the ranges below, such as 2400 or 3000 MHz, give channel
        // 0.
        int chan = 0;
        if (freq > 2407 && freq < 2477) {
            // 2.4 GHz channels are 5 MHz apart above 2407, so 2412 gives (2412-2407)/5 = 1 and
            // 2472 gives 13; integer division truncates off-grid values.
            chan = (freq - 2407) / 5;
        } else if (freq == 2484) {
            // 2484 MHz lies off the 5 MHz grid (2407 + 14*5 = 2477), so channel 14 is matched
            // exactly.
            chan = 14;
        } else if (freq >= 5000) {
            // 5 GHz channels count 5 MHz steps from 5000, so 5180 gives 36 and 5745 gives 149.
            chan = (freq - 5000) / 5;
        }
        return chan;
    }

    /**
     * 将int转成ip
     *
     * @param ip 输入参数
     * @return 转换后ip
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + (0xFF & ip >> 8) + "." + (0xFF & ip >> 16) + "." + (0xFF & ip >> 24);
    }

    /**
     * 检查定位权限
     *
     * @param context the context
     * @return boolean boolean
     */
    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough; getScanResults uses this to decide whether to
        // read scan results at all.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Security type.
     *
     * @param networkCapabilities the network capabilities
     * @param networkType         the network type
     * @return the string
     */
    public static  String securityName(String networkCapabilities, int networkType) {
        // networkType uses the codes from getSecurityType (0 open, 1 WEP, 2 PSK, 3 EAP); only for
        // PSK is the capability string parsed further to tell WPA from WPA2.
        String secName;
        if (networkType == 2) {
            SecurityType security = parseSecurity(networkCapabilities);
            switch (security) {
                case WPA:
                    secName = "WPA";
                    break;
                // A network advertising both WPA-PSK and WPA2-PSK is reported as WPA2.
                case WPA_WPA2:
                case WPA2:
                    secName = "WPA2";
                    break;
                default:
                    // PSK networks whose capabilities name neither marker, including a null or
                    // empty string, fall back to plain PSK.
                    secName = "PSK";
                    break;
            }
        } else {
            switch (networkType) {
                case 0:
                    secName = "OPEN";
                    break;
                case 1:
                    secName = "WEP";
                    break;
                case 3:
                    secName = "EAP";
                    break;
                default:
                    // Any other networkType yields a question mark.
                    secName = "?";
                    break;
            }
        }

        return secName;
    }


    /**
     * Result of parseSecurity; WPA_WPA2 marks a capability string that contains both markers.
     */
    enum SecurityType {
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }

    private static SecurityType parseSecurity(String networkCapabilities) {
        SecurityType result;

        if (TextUtils.isEmpty(networkCapabilities)) {
            result = SecurityType.UNKNOWN;
        } else {
            // Plain substring tests: WPA-PSK does not match inside WPA2-PSK because of the digit,
            // so a string holding only WPA2-PSK gives WPA2.
            final boolean wpa = networkCapabilities.contains("WPA-PSK");
            final boolean wpa2 = networkCapabilities.contains("WPA2-PSK");

            if (wpa2 && wpa) {
                result = SecurityType.WPA_WPA2;
            } else if (wpa2) {
                result = SecurityType.WPA2;
            } else if (wpa) {
                result = SecurityType.WPA;
            } else {
                result = SecurityType.UNKNOWN;
            }
        }

        return result;
    }

    /**
     * 获取扫描的wifi列表.
     *
     * @param context the context
     * @param wifiManager the wifi manager
     * @return the scan results
     */
    public static List<ScanResult> getScanResults(final Context context, final WifiManager wifiManager) {
        // Stays null when no location permission is held, so callers must handle null as well as
        // an empty list.
        List<ScanResult> results = null;
        boolean hasLocationPermission = ChannelUtil.hasLocationPermission(context);
        if (hasLocationPermission) {
            results = wifiManager.getScanResults();
        }
        return results;
    }

    /**
     * 检测手机的上传地理位置的功能是否开启.
     *
     * @param context the context
     */
    public static boolean isLocationEnabled(Context context) {
        // Location services are checked only from Android M (API 23) upward; on older releases the
        // method returns true without looking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            // Reports disabled only when both the network and GPS providers are off; either one
            // being on counts as enabled.
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return false;
            }
        } else {
            DebugLog.info("Mohoo","sdk < M, not need LOCATION_SERVICE");
        }
        return true;
    }

    /**
     * Upload device info.
     *
     * @param context the context
     */
    public static void uploadDeviceInfo(final Context context) {
        // The flag is cleared before the payload is built and sent, so a failed post is not
        // repeated by a later call while the flag stays false.
        FirstOpenStore store = new FirstOpenStore();
        if (store.readFlag(context, "sendDeviceMsg")) {
            store.saveFlag(context, "sendDeviceMsg", false);
            JSONObject json = new JSONObject();
            String encode = IpUtils.encodeMac(new WifiInfoReader(context).getMacAddress());
            json.put("mac", encode);
            json.put("board", Build.BOARD);
            json.put("bootloader", Build.BOOTLOADER);
            json.put("brand", Build.BRAND);
            json.put("cpu_abi", Build.CPU_ABI);
            json.put("cpu_abi2", Build.CPU_ABI2);

            json.put("device", Build.DEVICE);
            json.put("display", Build.DISPLAY);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("hardware", Build.HARDWARE);
            json.put("host", Build.HOST);
            json.put("build_id", Build.ID);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("product", Build.PRODUCT);
            json.put("radio", Build.RADIO);
            json.put("serial", Build.SERIAL);
            json.put("tags", Build.TAGS);
            json.put("type", Build.TYPE);
            json.put("user", Build.USER);
            json.put("version_codename", Build.VERSION.CODENAME);
            json.put("version_incremental", Build.VERSION.INCREMENTAL);
            json.put("version_release", Build.VERSION.RELEASE);
            json.put("version_sdk_int", Build.VERSION.SDK_INT);

            json.put("package_name", context.getPackageName());

            try {
                String ver_name = "Lite 1.4.1";
                json.put("moho_version", ver_name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String plainString = json.toString();
            String compress = null;
            // If compression throws, the uncompressed JSON text is sent instead.
            try {
                compress = GzipUtils.compressGzip(plainString);
            } catch (Exception e) {
                DebugLog.warn("Mohoo", "failed to compress, transmit plain");
                compress = plainString;
                e.printStackTrace();
            }
            String encrypt = compress;
            // Any exception from encryption keeps the compressed or plain text; a null from
            // ResultEncryptor, returned when the key is missing or not 16 characters, does not
            // trigger this fallback.
            try {
                encrypt = ResultEncryptor.encrypt(compress, context);
            } catch (Exception e) {
                encrypt = compress;
                e.printStackTrace();
            }

            DebugLog.info("Mohoo", "post device");
            // The three callbacks only log; none of them retries or restores the flag.
            DialogRequestTask requestTask = new DialogRequestTask("wmg/user2/postBuildInfo", context, false) {
                @Override
                protected void onNullResponse() {
                    DebugLog.warn("Mohoo", "dealwithResposeNull");
                }
                @Override
                protected void onResponseError(String result) {
                    DebugLog.info("Mohoo", "dealFailure");
                }
                @Override
                protected void onResponseOk(String result) {
                    Log.d("Mohoo", "dealSuccess");
                }
            };
            requestTask.execute(encrypt);
        }
    }

    /**
     * 转dp.
     *
     * @param context the context
     * @param dp the dp
     * @return the int
     */
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values, e.g. 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        float density = context.getResources().getDisplayMetrics().density;
        float px = (dp * density + 0.5f);

        return (int) px;
    }

    /**
     * 检测wifi连接状态.
     *
     * @param context the context
     * @return true, if is wifi connected
     */
    public static boolean isWifiConnected(final Context context) {
        // Connected means Wi-Fi enabled, supplicant state COMPLETED, a non-empty BSSID other than
        // the all-zero one, and a non-zero IP; any exception, including one from a null
        // WifiManager, leaves the result false.
        boolean isConnected = false;
        WifiManager mWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            if ((mWifi.isWifiEnabled())
                    && (mWifi.getConnectionInfo() != null)
                    && mWifi.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED
                    && !TextUtils.isEmpty(mWifi.getConnectionInfo().getBSSID())
                    && !mWifi.getConnectionInfo().getBSSID().equals("00:00:00:00:00:00")
                    && (mWifi.getConnectionInfo().getIpAddress() != 0)) {
                isConnected = true;
            }
        } catch (Exception e) {
            DebugLog.info("Mohoo", e.getMessage());
        }
        return isConnected;
    }

    /**
     * Strip quotes.
     *
     * @param str the str
     * @return the string
     */
    public static String stripQuotes(String str) {
        // Removes one pair of enclosing double quotes, so "Home" becomes Home and a two-quote
        // string becomes empty; a one-character string or one quoted on only one side comes back
        // unchanged, and null stays null.
        String result = str;
        if (str == null) {
            result = null;
        } else {
            int len = str.length();
            if (len > 1) {
                if ((str.charAt(0) == '\"') && (str.charAt(len - 1) == '\"')) {
                    result = str.substring(1, len - 1);
                }
            }
        }

        return result;
    }

    /**
     * Measures latency as the time to open a TCP connection to port 80 of the host, count times,
     * and posts the mean, min, max and success count to the Handler as message 708.
     */
    public static class TcpPingTask implements Runnable {
        private Handler handler;

        private int timeout;

        private int count;

        private InetAddress address;

        public TcpPingTask(String url, int timeout, Handler handler, int count) {
            super();

            this.timeout = timeout;
            this.handler = handler;
            this.count = count;

            try {
                address = InetAddress.getByName(url);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // min starts at timeout so any counted attempt lowers it; when nothing succeeds, min
            // is reported as the timeout and max as 0.
            double avg = 0;
            double max = 0;
            double min = timeout;
            double dt;
            int recvCount = 0;
            try {
                for (int i = 0; i < count; i++) {
                    long start = System.nanoTime();
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(address, 80), timeout);
                        // The nanosecond difference is divided as a long before being stored, so
                        // dt holds whole milliseconds, e.g. 12.7 ms becomes 12.
                        dt = (System.nanoTime() - start) / 1000000;

                        // Connections slower than timeout ms are not counted in the average, min,
                        // max or recvCount.
                        if (dt <= timeout) {
                            avg += dt;
                            recvCount++;
                            if (dt < min) {
                                min = dt;
                            }

                            if (dt > max) {
                                max = dt;
                            }
                        }
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (handler != null) {
                Message msg = handler.obtainMessage();
                Bundle data = new Bundle();

                // With no counted attempt the average is sent as -1, which lets receivers tell
                // failure from a 0 ms time.
                if (recvCount > 0) {
                    avg = avg / recvCount;
                    data.putDouble("dt", avg);
                } else {
                    data.putDouble("dt", -1);
                }
                data.putInt("recv", recvCount);
                data.putDouble("min", min);
                data.putDouble("max", max);
                // 708 marks TCP results; PingTask sends the same Bundle keys as 707, since
                // startPing runs both on one Handler.
                msg.what = 708;
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Same measurement as TcpPingTask, but each attempt is InetAddress.isReachable, reported as
     * message 707.
     */
    public static class PingTask implements Runnable {
        private int timeout;
        private int count;

        private Handler handler;

        private InetAddress address;

        public PingTask(String url, int timeout, Handler handler, int count) {
            super();

            this.timeout = timeout;
            this.handler = handler;
            this.count = count;

            try {
                address = InetAddress.getByName(url);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            double min = timeout;
            double max = 0;
            double avg = 0;
            double dt;
            int recvCount = 0;

            // The outer catch takes non-IO exceptions, such as a NullPointerException when the
            // lookup in the constructor left address null, and ends all remaining attempts.
            try {
                for (int i = 0; i < count; i++) {
                    long start = System.nanoTime();
                    try {
                        // isReachable returns false on timeout rather than throwing, so a failed
                        // attempt just leaves recvCount unchanged.
                        if (address.isReachable(timeout)) {
                            dt = (System.nanoTime() - start) / 1000000;
                            recvCount++;
                            avg += dt;
                            if (dt < min) {
                                min = dt;
                            }

                            if (dt > max) {
                                max = dt;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (handler != null) {
                Message msg = handler.obtainMessage();
                Bundle data = new Bundle();

                if (recvCount > 0) {
                    avg = avg / recvCount;
                    data.putDouble("dt", avg);
                } else {
                    data.putDouble("dt", -1);
                }
                data.putInt("recv", recvCount);
                data.putDouble("min", min);
                data.putDouble("max", max);
                msg.what = 707;
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Both probes start at once on separate threads against the same host, so the 708 and 707
     * messages arrive in no fixed order.
     */
    public static void startPing(String url, int timeout, Handler handler, int count) {
        new Thread(new TcpPingTask(url, timeout, handler, count)).start();
        new Thread(new PingTask(url, timeout, handler, count)).start();
    }

    /**
     * Orders maps by the Integer under key, largest first, because compare returns value1 -
     * value0; values 3 and 7 give 7 - 3 = 4, placing the map holding 7 ahead, and every compared
     * map must hold an Integer under key.
     */
    public static class MapComparator implements Comparator {

        String key;

        public MapComparator(String key) {
            this.key=key;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            Map obj0=(Map)arg0;
            Map obj1=(Map)arg1;
            Integer value0=(Integer)obj0.get(key);
            Integer value1=(Integer)obj1.get(key);
            return value1-value0;
        }
    };

    /**
     * 检测相邻。
     *
     * @param c1 the c1
     * @param c2 the c2
     * @return boolean boolean
     */
    public static boolean isAdjacentChannel(int c1, int c2) {
        // True only for channel numbers exactly one apart, such as 6 and 7; 5 GHz numbers spaced
        // by four, such as 36 and 40, are never adjacent here.
        return (c2 != c1 && (c2 == c1 - 1 || c2 == c1 + 1));
    }

    /**
     * 获取安全类型
     *
     * @param capabilities 安全类型字符串
     * @return 安全类型
     */
    public static int getSecurityType(String capabilities) {
        // Checks run in the order WEP, PSK, EAP, so a string naming both PSK and EAP yields 2;
        // anything else is 0 (open), and capabilities must be non-null.
        int secType = 0;
        if (capabilities.contains("WEP")) {
            secType = 1;
        } else if (capabilities.contains("PSK")) {
            secType = 2;
        } else if (capabilities.contains("EAP")) {
            secType = 3;
        }
        return secType;
    }
    /**
     * 写入文本文件.
     *
     * @param context the context 应用上下文
     * @param dirPath the Dir path 目录相对路径
     */
    public static void writeTextFile(
            Context context, final String dirPath, final String fileName,
            final String obj) {
        // The target is the files dir plus dirPath plus "/" plus fileName plus ".txt" with no
        // separator added after the files dir, so dirPath must start with a slash.
        String s = context.getFilesDir() + dirPath;
        File file = new File(s);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = s + "/" + fileName + ".txt";
        file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileWriter fileWriter = null;
        try {
            // append is false, so each call replaces any earlier content of the file.
            fileWriter = new FileWriter(filePath, false);
            fileWriter.write(obj);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 上传打点结果.
     *
     * @param context the context
     */
    public static void uploadCheckResults(Context context) {
        // Reads at most five files from the wificheck directory, sends each file's first line as
        // its own request, and deletes a file only when its request reports success, so unsent
        // results stay for a later call.
        final int resultCount = 5;
        String resultDir = context.getFilesDir() + "/wifimohoo/txt/wificheck/";
        new Thread(new Runnable() {
            @Override
            public void run() {
                int fileCount = 0;
                File file = new File(resultDir);
                File[] files;
                if (file.exists()) {
                    // File.listFiles gives no guaranteed order, so which five files go first is
                    // not fixed.
                    files = file.listFiles();
                    fileCount = files.length;
                } else {
                    return;
                }

                int readCount = Math.min(fileCount, resultCount);
                BufferedReader bufferedReader = null;
                for(int i = 0; i < readCount; i++) {
                    final File item = files[i];
                    // An empty file posts an empty string.
                    String line = "";
                    try {
                        bufferedReader = new BufferedReader(new FileReader(item));
                        // 只读取第一行
                        String tline = bufferedReader.readLine();
                        if (tline != null) {
                            line = "" + tline;
                        } else {
                            line = "";
                        }
                        bufferedReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A file that cannot be read is skipped and kept on disk.
                        continue;
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bufferedReader = null;
                        }
                    }
                    // Only onResponseOk is overridden, and it is the only place that deletes the
                    // file.
                    DialogRequestTask task = new DialogRequestTask("wmg/cubetest/postSdkTestResult2", context, false) {
                        @Override
                        protected void onResponseOk(String result) {
                            item.delete();
                        }
                    };
                    task.execute(line);
                }
            }
        }).start();
    }
}
