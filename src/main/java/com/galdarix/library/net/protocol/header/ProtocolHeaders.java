/*
 * Builds signed request headers from the manifest meta-data values APP_ID and APP_KEY, the app's
 * version name and the current time. The sign header is the lowercase hex MD5 of the normalised
 * body followed by appId, appKey and the timestamp, so the server can recompute it from the same
 * inputs.
 */
package com.galdarix.library.net.protocol.header;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdarix.library.net.protocol.util.AppInfoUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class ProtocolHeaders {
	public static final String DEFAULT_LANGUAGE = "zh-cn";
	public static final String DEFAULT_TIMEZONE = "+8";
	public static final String APP_KEY_KEY = "APP_KEY";
	public static final String APP_ID_KEY = "APP_ID";

	private Map<String, String> buildHeaders(Context context, String body) {
		// The same millisecond string goes into both the timestamp header and the signature, so
		// the two always match.
		String timestamp = System.currentTimeMillis() + "";
		String appId = AppInfoUtils.getMetaDataString(context, APP_ID_KEY);
		String appKey = AppInfoUtils.getMetaDataString(context, APP_KEY_KEY);
		String appVersion = AppInfoUtils.versionName(context, context.getPackageName());
		// A 17-digit compact timestamp followed by a fixed six-character suffix.
		String sequenceId = AppInfoUtils.compactTimestamp() + "000009";
		// Missing values only cause a warning. getMetaDataString returns "" rather than null, so
		// signing still proceeds with empty strings.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			Log.w("okhttp ProtocolBase", "appid or appkey is null, setup it!");
		}

		String sign = sign(appId, appKey, timestamp, body);

		Map<String, String> headers = new HashMap<>();
		headers.put("appId", appId);
		headers.put("appVersion", appVersion);
		headers.put("sequenceId", sequenceId);
		headers.put("sign", sign);
		headers.put("language", DEFAULT_LANGUAGE);
		headers.put("timestamp", timestamp);
		headers.put("timezone", DEFAULT_TIMEZONE);
		headers.put("Content-type", "application/json");
		return headers;
	}

	/**
	 * MD5 of the whitespace-stripped body followed by appId, appKey and timestamp.
	 */
	private String sign(String appId, String appKey, String timestamp, String body) {
		// Double quotes are removed from the key as well as outer whitespace.
		appKey = appKey.trim().replaceAll("\"", "");
		if (body != null) {
			body = body.trim();
		} else {
			body = "";
		}
		// Removes every space, tab, CR and LF, including those inside JSON string values; for
		// example, { "a": 1 } is signed as {"a":1}.
		if (!body.equals("")) {
			body = body.replaceAll(" ", "");
			body = body.replaceAll("	", "");
			body = body.replaceAll("\r", "");
			body = body.replaceAll("\n", "");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(body).append(appId).append(appKey).append(timestamp);
		Log.i("okhttp ProtocolBase", "sign the request");

		byte[] md5 = null;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			md5 = algorithm.digest(sb.toString().getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toHex(md5);
	}

	/**
	 * Emits two lowercase characters per byte, high nibble first. A 16-byte MD5 therefore gives 32
	 * characters; for example, byte 0x3A becomes "3a".
	 */
	private String toHex(byte[] bytes) {
		StringBuilder ret = new StringBuilder();
		String hexDigits = "0123456789abcdef";
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xf0 before shifting drops the sign extension; for example, byte -1
			// gives 0xF0 >> 4 = 15, which maps to 'f'.
			ret.append(hexDigits.charAt((bytes[i] & 0xf0) >> 4));
			ret.append(hexDigits.charAt((bytes[i] & 0x0f)));

		}
		return ret.toString();
	}
}
