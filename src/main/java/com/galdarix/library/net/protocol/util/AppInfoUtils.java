/*
 * Static helpers that read this app's package data and manifest meta-data from PackageManager, and
 * format the current local time. None of them hold state.
 */
package com.galdarix.library.net.protocol.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppInfoUtils {
	public static boolean hasPermission(Context context, String permission) {
		PackageManager packageManager = context.getPackageManager();
		int res = packageManager.checkPermission(permission, context.getPackageName());
		return res == PackageManager.PERMISSION_GRANTED;
	}

	public static String formatDateTime() {
		Date dateTime = new Date();

		// A new formatter is created on each call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		return format.format(dateTime);
	}

	public static String compactTimestamp() {
		Date dateTime = new Date();

		// Produces 17 digits in order: year, month, day, hour, minute, second, then milliseconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		return format.format(dateTime);
	}

	/**
	 * 获取VersionCode
	 */
	public static int versionCode(Context context, String packageName) {
		// A null context and an unknown package both give 0. An empty packageName falls back to
		// the caller's own package.
		if (context == null) {
			return 0;
		}

		PackageManager manager = context.getPackageManager();
		int code = 0;
		try {
			PackageInfo info = manager.getPackageInfo(TextUtils.isEmpty(packageName) ? context.getPackageName()
					: packageName, 0);
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			code = 0;
		}

		return code;
	}

	/**
	 * 获取VersionName
	 */
	public static String versionName(Context context, String packageName) {
		// "0.0.0" is returned only when the package is not found. Unlike versionCode, there is no
		// null-context guard and no fallback for an empty name.
		String versionName = "0.0.0";

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

	public static Bundle getMetaData(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// Returns null when the application has no meta-data block or its own package is not
			// found.
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * A missing bundle or key gives "". Non-string values go through String.valueOf; for example,
	 * integer meta-data 123 becomes "123".
	 */
	public static String getMetaDataString(Context context, String key) {
		Bundle bundle = getMetaData(context);
		String value = "";
		if (bundle != null) {

			Object end = bundle.get(key);
			if (null == end) {
				end = "";
			}
			value = String.valueOf(end);
		}
		return value;
	}
}
