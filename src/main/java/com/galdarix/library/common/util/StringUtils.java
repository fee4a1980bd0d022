/*
 * Independent static string helpers for logging, version checks, regex extraction, hex conversion
 * and list parsing. They keep no state apart from the hexDigits lookup table that hexToBytes
 * reads.
 */
package com.galdarix.library.common.util;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
   
	/**
	 * Holds uppercase digits only, so a character's index in this string is its nibble value.
	 */
	private static String hexDigits = "0123456789ABCDEF";
	
    public static String stackTraceToString(Exception e) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(os);
        e.printStackTrace(writer);
        // Closing the writer flushes the buffered trace into os before it is read. os.toString
        // decodes with the platform default charset.
        writer.close();
        try {
            os.close();
        } catch (IOException e1) {
        }
        return os.toString();
    }


    public static boolean isVersionNewer(String serverVersion, String currVersion) {
        boolean isVersionNewer = false;
        if (!TextUtils.isEmpty(serverVersion) && !TextUtils.isEmpty(currVersion)) {
            // Accepts exactly one digit, dot, one digit, dot, two digits, such as 1.2.01. Every
            // accepted string has the same width and layout, so plain lexicographic compareTo
            // orders them numerically: 1.3.00 against 1.2.10 differs first at '3' > '2', so it is
            // newer despite the smaller suffix.
            final String PATTERN_SERVER_VERSION = "^(\\d\\.){2}\\d{2}$";
            if (serverVersion.matches(PATTERN_SERVER_VERSION) && currVersion.matches(PATTERN_SERVER_VERSION)) {
                try {
                	// 服务器1.2.01 > 本地1.2.00
                	isVersionNewer = serverVersion.compareTo(currVersion) > 0;
                } catch (Exception e) {
                    Logger.error(stackTraceToString(e));
                }
            } else {
                Logger.warning("invalid version first=%s ,second=%s", serverVersion, currVersion);
            }
        } else {
            Logger.warning("invalid version first=%s ,second=%s", serverVersion, currVersion);
        }
        // False for null, empty or non-matching input, and for equal versions.
        return isVersionNewer;
    }

    public static String findMatch(String src, Pattern pattern) {
        String matchedContent = null;
        if (!TextUtils.isEmpty(src) && pattern != null) {
            Matcher matcher = pattern.matcher(src);
            // find looks for the first match anywhere in src, not a whole-string match. The result
            // is null for empty src, a null pattern or no match.
            if (matcher.find()) {
                matchedContent = matcher.group();
            }
        }
        return matchedContent;
    }
    
    public static byte[] hexToBytes(String content) {
		// Takes two characters per byte, and an odd trailing character is ignored. For example,
		// "1FA0" gives 0x1F (1<<4 | 15) and 0xA0 (10<<4 | 0, which is -96 as a signed byte).
		int len = content.length() / 2;
		byte[] bts = new byte[len];

		for(int i = 0; i < len; i++) {
			byte b1 = (byte)(hexDigits.indexOf(content.charAt(2 * i)) << 4);
			byte b2 = (byte)hexDigits.indexOf(content.charAt(2 * i + 1));
			bts[i] = (byte)(b1 | b2);
		}

		return bts;
	}
    
    public static String bytesToHex(byte[] bts) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bts) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 becomes ff rather than
			// ffffffff.
			int ib = b & 0xFF;
			String s = Integer.toHexString(ib);
			// Pads single-digit values, so 5 becomes 05. Output is lowercase, which hexToBytes'
			// uppercase table does not match without conversion.
			if(s.length() < 2)
				sb.append(0);
			sb.append(s);
		}
		return sb.toString();
	}
    
    public static ArrayList<Integer> parseIntList(String subdeviceListStr) {
		ArrayList<Integer> subDeviceArray = null;
		if(subdeviceListStr != null && subdeviceListStr.length() >= 2) {
			subDeviceArray = new ArrayList<Integer>();
			try {
				// Drops the first and last characters without checking what they are, so "[1,
				// 2,3]" gives "1, 2,3" and then [1, 2, 3]. "[]" leaves an empty string whose
				// single empty element fails to parse, so the result is null.
				String[] subDevices = subdeviceListStr.substring(1, subdeviceListStr.length() - 1).split(",");
				for(String subDevice : subDevices) {
					int id = Integer.valueOf(subDevice.trim());
					subDeviceArray.add(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// One element that does not parse discards the whole list rather than returning a
				// partial one. Null is also returned for null input or input shorter than two
				// characters.
				subDeviceArray = null;
			}
		}
		return subDeviceArray;
    }
    
    /**
     * 判断字符串是否为空
     * @param content
     * @return true：为空 false：不为空
     */
    public static boolean isBlank(String content) {
    	// Whitespace-only strings count as blank.
    	return content == null || TextUtils.isEmpty(content.trim());
    }
}
