/*
 * Maps MAC address prefixes to vendor names using two in-memory tables, a wireless list and an
 * others list, held by one lazily created shared instance. loadOuiData() fills both tables,
 * preferring copies under the app's files directory and falling back to bundled assets, and
 * needsLoad() tells callers whether that still has to happen. getManufacturer() consults the
 * tables only after a successful load; otherwise it answers with the unknown-vendor string
 * resource. normalizeMac() produces the lowercase, colon-separated form that the lookup slices by
 * position.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.prirarix.mohoosdklite.R;
import cn.com.prirarix.mohoosdklite.storage.DefaultSaveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理MAC地址厂商查询
 * 单例模式,将厂商数据加载进内存查询
 */
public class OuiManager {

    /**
     * Volatile, so a thread in getInstance that sees a non-null reference also sees a fully
     * constructed object.
     */
    private static volatile OuiManager instance;
    private String TAG = "QQ";
    private Map<String, String> wirelessOui; // 品牌mac地址
    private Map<String, String> otherOui;
    /**
     * The greedy first group splits at the last '=': "aa:bb:cc=Foo" gives key "aa:bb:cc" and value
     * "Foo", and a line with two '=' keeps the first one in the key.
     */
    private Pattern ouiPattern = Pattern.compile("(.*)=(.*)");
    /**
     * initialized turns true only after both tables load; initializing is true while loadOuiData
     * runs, which makes needsLoad return false.
     */
    private boolean initialized = false;
    private boolean initializing = false;

    private OuiManager() {
        // 私有构造函数,防止外部实例化
    }

    /**
     * 获取单例实例的公共方法
     * @return OuiManager的单例实例
     */
    public static OuiManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (OuiManager.class) {
                if (instance == null) {
                    instance = new OuiManager();
                }
            }
        }
        return instance;
    }

    // 先按MAC地址前8个字符查询厂商,查不到时再按第3到8个字符查询
    public String getManufacturer(Context context, String mac, boolean prefixOnly) {
        String manufacturer = null;
        if (initialized && !TextUtils.isEmpty(mac)) {
            // The mac must have at least 8 characters or substring throws; "AA:BB:CC:DD:EE:FF"
            // gives the key "aa:bb:cc". Only lowercase table keys can match.
            String firstStringMac = mac.substring(0, 8);
            firstStringMac = firstStringMac.toLowerCase();
            manufacturer = wirelessOui.get(firstStringMac);
            // The wireless table wins when both tables hold the same key.
            if (TextUtils.isEmpty(manufacturer)) {
                manufacturer = otherOui.get(firstStringMac);
                if (TextUtils.isEmpty(manufacturer)) {
                    if (!prefixOnly) {
                        // The second lookup runs only when prefixOnly is false. For
                        // "aa:bb:cc:dd:ee:ff" the key is "bb:cc".
                        String secondStringMac = mac.substring(3, 8).toLowerCase();
                        manufacturer = wirelessOui.get(secondStringMac);
                        if (TextUtils.isEmpty(manufacturer)) {
                            manufacturer = otherOui.get(secondStringMac);
                        }
                    }
                }
            }
        }
        if (TextUtils.isEmpty(manufacturer)) {
            // Also reached before a successful load and for a null or empty mac, so callers always
            // get a displayable string.
            return context.getString(R.string.unknown_manu);
        }
        return manufacturer;
    }

    public String normalizeMac(String mac) {
        // Turns "AA-BB-CC-DD-EE-FF" into "aa:bb:cc:dd:ee:ff"; null becomes "", which
        // getManufacturer answers with the unknown string.
        return (mac != null) ? mac.replaceAll("-", ":").toLowerCase() : "";
    }
    public void loadOuiData(Context context) {
        try {
            initializing = true;
            InputStream is;
            DebugLog.info(TAG, "initOuiMap starts");
            {
                String ouiFilePath = context.getFilesDir() + "/wifimohoo/oui_data/oui_fix_wireless.txt";
                File wirelessDataLatest = new File(ouiFilePath);
                wirelessOui = new HashMap<String, String>();
                // The file copy is read only if it exists, holds more than 10 bytes and
                // DefaultSaveData's UPDATE_OUI_WIRELESS_ING flag is false; otherwise the bundled
                // asset is read.
                if (wirelessDataLatest.exists()
                        && wirelessDataLatest.length() > 10
                        && !DefaultSaveData.getFlag(context,
                        "UPDATE_OUI_WIRELESS_ING")) {
                    is = new FileInputStream(wirelessDataLatest);
                    DebugLog.error("QQ", "new wireless");
                } else {
                    is = context.getResources().getAssets()
                            .open("oui_fix_wireless.txt");
                    DebugLog.error("QQ", "old wireless");
                }
                Scanner s;
                s = new Scanner(is);
                // Splits on newline; trim then removes a trailing carriage return or spaces, and
                // empty or non-matching lines are skipped.
                s.useDelimiter("\n");
                while (s.hasNext()) {
                    String line = s.next().trim();
                    if (line.length() > 0) {
                        Matcher match = ouiPattern.matcher(line);
                        if (match.matches()) {
                            String key = match.group(1);
                            String value = match.group(2);
                            wirelessOui.put(key, value);
                        }
                    }
                }
                // If parsing throws, this close is skipped and control goes to the catch, which
                // leaves initialized false.
                is.close();
            }
            {
                String ouiFilePath = context.getFilesDir() + "/wifimohoo/oui_data/oui_fix_others.txt";
                File othersDataLatest = new File(ouiFilePath);
                otherOui = new HashMap<String, String>();
                // Same selection rule as the wireless table, checked against its own update flag.
                if (othersDataLatest.exists()
                        && othersDataLatest.length() > 10
                        && !DefaultSaveData.getFlag(context,
                        "UPDATE_OUI_OTHERS_ING")) {
                    is = new FileInputStream(othersDataLatest);
                    DebugLog.error("QQ", "new other");
                } else {
                    is = context.getResources().getAssets()
                            .open("oui_fix_others.txt");
                    DebugLog.error("QQ", "old other");
                }
                Scanner s;
                s = new Scanner(is);
                s.useDelimiter("\n");
                while (s.hasNext()) {
                    String line = s.next().trim();
                    if (line.length() > 0) {
                        Matcher match = ouiPattern.matcher(line);
                        if (match.matches()) {
                            String key = match.group(1);
                            String value = match.group(2);
                            otherOui.put(key, value);
                        }
                    }
                }
                is.close();
            }
            Log.i(TAG, "oui wireless size " + wirelessOui.size()
                    + " oui bk size " + otherOui.size());
            // Both flags change only after both tables parse. On an exception, initializing is
            // reset and initialized stays false, so needsLoad returns true and a later call can
            // retry.
            initializing = false;
            initialized = true;
        } catch (Exception e) {
            initializing = false;
            e.printStackTrace();
        }
    }

    public boolean needsLoad() {
        // True only when no load has succeeded and none is in progress.
        return !initialized && !initializing;
    }
}
