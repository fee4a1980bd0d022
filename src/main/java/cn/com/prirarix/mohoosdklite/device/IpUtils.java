package cn.com.prirarix.mohoosdklite.device;

import java.security.MessageDigest;

/**
 * MAC address forms for the report and the device upload.
 */
public class IpUtils {

    /**
     * Display form of a MAC or BSSID: "a4-50-46-12-34-56" gives "A4:50:46:12:34:56".
     */
    public static String formatMac(String mac) {
        return mac == null ? null : mac.replace('-', ':').toUpperCase();
    }

    /**
     * The phone's MAC as sent with the device info: the MD5 of its display form, in lower-case
     * hex, so the address itself does not leave the phone.
     */
    public static String encodeMac(String mac) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(formatMac(mac)).getBytes("UTF-8"));
            return ResultEncryptor.toHex(digest).toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
