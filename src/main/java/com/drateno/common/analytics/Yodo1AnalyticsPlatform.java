/*
 * Provides static helpers that report device and app details (time zone, locale country, network
 * type, OS, model, MAC address, device ids, package name and version) and keep small text files in
 * an app-private folder. Most of them read the context from YoSDKManage and return null when there
 * is none. The three file helpers share getDataDirectory and use the key as the file name, so
 * saving, loading and removing with the same key all touch the same file.
 */
package com.drateno.common.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.drateno.sdk.YoSDKManage;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.TimeZone;

public class Yodo1AnalyticsPlatform {

	/**
	 * Writes only while Yodo1Analytics debug mode is on.
	 */
	public static void log(String msg) {
		if (Yodo1Analytics.isDebugOn()) {
			Logger.debug("Yodo1AnalyticsPlatform", msg);
		}
	}

	public static String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getAccess() {
		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return null;
		}

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns null without an active or available network; otherwise it returns the type name
		// reported by NetworkInfo, such as WIFI or MOBILE.
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		if (info == null || !info.isAvailable()) {
			return null;
		}

		return info.getTypeName();
	}

	public static String getChannel() {
		return null;
	}

	public static String getOS() {
		return "android";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getMac() {
		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return null;
		}
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}

		/* 获取设备的MAC */
		return wifiInfo.getMacAddress();
	}

	public static String getDeviceId() {
		return SysUtils.getDeviceSignature();
	}

	public static String getMobileDeviceId() {
		String deviceId = null;

		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return null;
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// On Android, TelephonyManager.getDeviceId needs the phone-state permission and throws
		// SecurityException without it.
		deviceId = tm.getDeviceId();

		return deviceId;
	}

	public static String getPackageName() {
		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return null;
		}
		return context.getPackageName();
	}

	/**
	 * Returns the versionName of this package; if the lookup fails, the error is logged and null
	 * is returned.
	 */
	public static String getAppVersion() {
		String info = null;
		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return null;
		}

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			info = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Yodo1AnalyticsPlatform", "getAppVersion failed", e);
		}
		return info;
	}

	public static String getSDKType() {
		return "android";
	}

	public static void yodo1AnalyticsDidInitilize() {
	}

	/**
	 * 应用在退出
	 */
	public static void yodo1AnalyticsWillEnd() {
	}

	/**
	 * The folder drateno/analytics inside filesDir, e.g. "/data/x/files/drateno/analytics".
	 * Returns null if mkdirs fails.
	 */
	private static String getDataDirectory(Context context) {
		String f = "" + context.getFilesDir();

		f = f + "/drateno/analytics";

		File fileFile = new File(f);

		boolean result = true;
		// An existing folder counts as success; only a failed mkdirs turns the result into null.
		if (!fileFile.exists()) {
			result = fileFile.mkdirs();
		}

		if (!result) {
			f = null;
		}

		return f;
	}

	/**
	 * Overwrites the file named by key with the UTF-8 bytes of text. Returns false for a null
	 * argument, a missing context, no data folder or any write error.
	 */
	public static boolean saveAnalyticsData(String key, String text) {
		if (key == null || text == null) {
			return false;
		}

		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return false;
		}

		String filePath = getDataDirectory(context);

		boolean r = true;
		if (filePath == null) {
			r = false;
		}
		if (r) {
			try {
				File file = new File(filePath + "/" + key);
				OutputStream output = new FileOutputStream(file);

				byte[] bytes = text.getBytes("utf-8");
				output.write(bytes);

				output.flush();
				output.close();
			} catch (Exception e) {
				Logger.error("Yodo1AnalyticsPlatform", "saveAnalyticsData failed", e);
				r = false;
			}
		}

		return r;
	}

	/**
	 * Reads the whole file as UTF-8 text. Returns null for a null key, a missing context or
	 * folder, an absent file or a read error.
	 */
	public static String loadAnalyticsData(String key) {
		if (key == null) {
			return null;
		}

		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return null;
		}

		String filePath = getDataDirectory(context);

		String text = null;
		if (filePath != null) {
			try {
				File file = new File(filePath + "/" + key);
				if (!file.exists()) {
					return null;
				}

				InputStream inputStream = new FileInputStream(file);

				if (inputStream != null) {
					int length = inputStream.available();
					byte[] bytes = new byte[length];

					inputStream.read(bytes);

					text = new String(bytes, "utf-8");

					inputStream.close();
				}

			} catch (Exception e) {
				Logger.error("Yodo1AnalyticsPlatform", "loadAnalyticsData failed", e);
			}
		}

		return text;
	}

	/**
	 * Returns true whenever there is nothing to delete: a null key, a missing context or folder,
	 * or an absent file. It returns false only when delete fails. For example, after
	 * saveAnalyticsData("k", "x") this returns true, and loadAnalyticsData("k") then gives null.
	 */
	public static boolean removeAnalyticsData(String key) {
		if (key == null) {
			return true;
		}

		Context context = YoSDKManage.getInstance().getContext();
		if (context == null) {
			return true;
		}

		String filePath = getDataDirectory(context);

		boolean r = true;
		if (filePath != null) {
			String file = filePath + "/" + key;

			File filef = new File(file);

			if (filef.exists()) {
				r = filef.delete();
			}
		}

		return r;
	}
}
