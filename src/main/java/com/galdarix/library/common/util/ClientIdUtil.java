/*
 * Produces a per-device identifier and keeps it so later calls return the same value. getClientId
 * picks a lookup chain by API level. Below 23 it reads the system settings entry, then the file on
 * external storage; failing both, it builds a new id and writes it to both. From 23 it reads the
 * app's internal file, then the settings entry, then the external file, else generates one, and
 * copies the result into the internal file only. The result is upper-cased, and getShortClientId
 * and getNewClientId derive a shorter or per-app value from it.
 */
package com.galdarix.library.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galdarix.library.common.io.StreamUtil;
import com.galdarix.library.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

/**
 * cache a unique id tag for the specified device
 * 
 * using UUID(), IMEI and other infos generating a unique ID, and store it to /.dciduPlus/.dcidConfig
 * 
 */
public class ClientIdUtil {

    /**
     * Key under which the id is read from and written to Settings.System; both API-level chains
     * read it, so an id stored by the older chain is picked up by the newer one.
     */
    private static final String SETTINGS_KEY = "dcid.uplus.com";
    /**
     * Relative path reused under two roots, the app files directory and the external storage root;
     * the leading separator still joins as a child of the given parent.
     */
    private static final String CONFIG_PATH = "/.dciduPlus/.dcidConfig";

    /**
     * get a short clientId
     */
    public static String getShortClientId(Context context) {
        String clientId = getClientId(context);
        // A 16-character slice: ids longer than 24 characters yield indexes 8 to 23, so a
        // 32-character id drops its first 8 and last 8 characters; shorter ids yield their first
        // 16.
        if (clientId.length() > 24) {
            return clientId.substring(8, 24);
        } else {
            return clientId.substring(0, 16);
        }
    }

    /**
     * get clientId if use this method,clientId is different from app to app
     */
    public static String getNewClientId(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        String clientId = getClientId(context);
        String packageName = context.getPackageName();
        // Appending the package name before digesting makes the result differ between apps on one
        // device while staying stable for each app: one device id with two package names gives two
        // unrelated digests.
        StringBuilder sb = new StringBuilder(clientId);
        sb.append("_").append(packageName);
        String newClientId = StringDigest.digest(sb.toString());
        Logger.debug("getNewClientId dcid:<%s> & newClientId:<%s>", clientId, newClientId);
        return newClientId;
    }

    /**
     * get clientId
     * 
     * @param context Warning: context can't be null
     */
    public static String getClientId(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        String clientId = "";
        // checkSelfPermission and the internal-cache chain are reached only from API 23 on; older
        // devices go through the settings-first chain.
        if (Build.VERSION.SDK_INT < 23) {
            clientId = resolveLegacyClientId(context);
        } else {
            clientId = resolveClientId(context);
        }

        // A null or empty result becomes "", otherwise the id is upper-cased so values stored in
        // either case compare and slice alike.
        return TextUtils.isEmpty(clientId) ? "" : clientId.toUpperCase();
    }

    /**
     * 6.0及以上版本: 依次读取内部存储、Settings、sd卡；找到或新生成的clientId存一份到内部存储
     */
    private static String resolveClientId(Context context) {
        // Each branch below assigns clientId inside its condition, so the first non-empty source
        // wins and later sources are not read.
        String clientId = null;
        /** read from internal first **/
        if (!TextUtils.isEmpty(clientId = readCachedClientId(context))) {
            Logger.debug("found cached clientId；%s", clientId);
            /** read from settings */
        } else if (!TextUtils.isEmpty(clientId = readSettingsClientId(context))) {
            Logger.debug("found old clientId in settings；%s", clientId);
            // Copying a found id into the internal file makes the next call return from the first
            // branch without touching settings or external storage.
            saveToInternal(context, clientId);
        } else if (!TextUtils.isEmpty(clientId = readSdcardClientId(context))) {
            Logger.debug("found old clientId in sdcard；%s", clientId);
            saveToInternal(context, clientId);
        } else {
            /** dcid does not exist, generating a new one from the build info and a random UUID **/
            clientId = generateClientId();
            Logger.debug("generate new clientId；%s", clientId);
            // Saving the generated id is what keeps it stable: generateClientId mixes in a random
            // UUID, so if this write fails a later call finds no cache and produces a different
            // id.
            saveToInternal(context, clientId);
        }
        return clientId;
    }

    private static String readCachedClientId(Context context) {
        try {
            // Null is returned both when the file is absent and when reading throws, which lets
            // resolveClientId fall through to the next source.
            File file = new File(context.getFilesDir(), CONFIG_PATH);
            if (file.exists()) {
                return StreamUtil.readString(file);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static void saveToFile(File file, String clientId) {
        try {
            File parentDir = file.getParentFile();
            // Directory and file creation failures are logged or printed, not thrown, so callers
            // keep using the in-memory id even when nothing was persisted.
            if (parentDir.exists() || parentDir.mkdirs()) {
                if (file.exists() || file.createNewFile()) {
                    StreamUtil.writeString(file, clientId);
                }
            } else {
                Logger.error("getDCID Error,saveDeviceId mkdir error");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void saveToInternal(Context context, String clientId) {
        saveToFile(new File(context.getFilesDir(), CONFIG_PATH), clientId);
    }

    private static void saveToExternal(String clientId) {
        saveToFile(new File(Environment.getExternalStorageDirectory(), CONFIG_PATH), clientId);
    }

    private static String generateClientId() {
        // Build fields alone match across identical models, so a random UUID is appended; the text
        // is upper-cased before digesting, and every call gives a new value.
        StringBuffer sb = new StringBuffer();
        sb.append(Build.SERIAL);
        sb.append(Build.BOARD);
        sb.append(Build.BRAND);
        sb.append(Build.DEVICE);
        sb.append(Build.HARDWARE);
        sb.append(Build.MANUFACTURER);
        sb.append(Build.PRODUCT);
        sb.append(Build.MODEL);
        sb.append(UUID.randomUUID().toString());
        return StringDigest.digest(sb.toString().toUpperCase());
    }

    private static String readSettingsClientId(Context context) {
        // Returns null when the key has never been written, which callers treat as empty through
        // TextUtils.isEmpty.
        return Settings.System.getString(context.getContentResolver(), SETTINGS_KEY);
    }

    /**
     * 只会读，不会存入SDK
     */
    public static String readSdcardClientId(Context context) {
        String dcid = null;
        // The SDK_INT test short-circuits, so checkSelfPermission runs only on API 23 and above;
        // there, without the read permission granted, null is returned without touching the file.
        if (Build.VERSION.SDK_INT < 23 || (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), CONFIG_PATH);
            if (file.exists()) {
                try {
                    dcid = StreamUtil.readString(file);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return dcid;
    }

    private static String resolveLegacyClientId(Context context) {
        // Settings are checked first, then the external file; an id found on external storage is
        // copied back into settings so later calls stop at the first check.
        String clientId = readSettingsClientId(context);
        if (!TextUtils.isEmpty(clientId)) {
            Logger.debug("setting file dcid is " + clientId);
        } else if (!TextUtils.isEmpty(clientId = readSdcardClientId(context))) {
            Logger.debug("local file dcid is " + clientId);
            saveToSettings(context, clientId);
        } else {
            clientId = buildClientId(context);
            // A newly built id goes to both external storage and settings, so either source can
            // restore it later.
            saveToExternal(clientId);
            saveToSettings(context, clientId);
        }
        return clientId;
    }

    private static void saveToSettings(Context context, String dcid) {
        Settings.System.putString(context.getContentResolver(), SETTINGS_KEY, dcid);
    }

    private static String buildClientId(Context context) {
        StringBuilder dcid = new StringBuilder();
        String imei = getImei(context);
        // When getImei gives null or an empty string, 15 digits derived from build-field lengths
        // stand in for it.
        if (TextUtils.isEmpty(imei)) {
            imei = buildHardwareDigits();
        }
        dcid.append(imei);
        String androidId = getAndroidId(context);
        // A null Android ID is appended as the text "null" by StringBuilder.
        dcid.append(androidId);
        String uuid = UUID.randomUUID().toString();
        dcid.append(uuid);
        long currentTimeMillis = System.currentTimeMillis();
        // randomDigits uses digits 1 to 9, so randInt lies between 1111 and 9999 and the modulo
        // never divides by zero; for example 1000000 % 1234 = 460.
        int randInt = Integer.parseInt(randomDigits(4));
        int remainder = (int) (currentTimeMillis % randInt);
        dcid.append(String.valueOf(remainder));
        return StringDigest.digest(dcid.toString());
    }

    private static String buildHardwareDigits() {
        // Twelve build fields each contribute the last digit of their length, then three random
        // digits follow, giving 15 digits; field lengths 13, 7 and 0 contribute 3, 7 and 0.
        return "" +
                toSingleDigit(Build.BOARD.length()) +
                toSingleDigit(Build.BOOTLOADER.length()) +
                toSingleDigit(Build.BRAND.length()) +
                toSingleDigit(Build.CPU_ABI.length()) +
                toSingleDigit(Build.DEVICE.length()) +
                toSingleDigit(Build.DISPLAY.length()) +
                toSingleDigit(Build.HARDWARE.length()) +
                toSingleDigit(Build.MANUFACTURER.length()) +
                toSingleDigit(Build.MODEL.length()) +
                toSingleDigit(Build.PRODUCT.length()) +
                toSingleDigit(Build.CPU_ABI2.length()) +
                toSingleDigit(Build.ID.length()) +
                randomDigits(3);
    }

    private static int toSingleDigit(int value) {
        // Lengths below 10 return unchanged and others reduce to their last decimal digit, so 13
        // becomes 3 and 20 becomes 0; for non-negative input the result is one digit.
        if (value < 10 || value == 0) {
            return value;
        }
        return value % 10;
    }

    private static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < count; i++) {
            // nextInt(9) yields 0 to 8, so each appended digit is 1 to 9 and no result contains 0.
            sb.append(r.nextInt(9) + 1);
        }
        return sb.toString();
    }

    public static String getImei(Context context) {
        String imei = null;
        try {
            // Any exception, such as a security exception when phone-state permission is missing,
            // is logged and leads to null, which buildClientId replaces with hardware digits.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Logger.error("Read IMEI failed: %s", e);
        }
        return imei;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
