/*
 * Static helpers read device, network and package facts from the Android framework: a digested
 * device signature, connectivity state and a coarse network type, the app's version code and name,
 * and values from the manifest's application meta-data, including the channel id. Package lookup
 * failures are logged through Logger and turned into fallback values (-1, "unknown" or null)
 * instead of being thrown.
 */
package com.drateno.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.share.date.DigestUtil;
import com.drateno.common.analytics.Yodo1AnalyticsPlatform;
import com.drateno.sdk.ChannelConstants;

public class SysUtils {

	
	
	public final static String getDeviceSignature(){
		String mac = Yodo1AnalyticsPlatform.getMobileDeviceId();
		// The MAC address is used only when no device id is available; if both are null, the
		// concatenation below appends the text "null".
		if(mac==null) mac = Yodo1AnalyticsPlatform.getMac();
		// Build fields are fixed for a device, so the same device gives the same input on each
		// call before it is passed to DigestUtil.digest.
		String sId = "" + Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY
				+ Build.HOST + Build.ID + Build.MANUFACTURER + Build.MODEL
				+ Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER + mac;
		return DigestUtil.digest(sId);
	}
	
	public final static boolean isNetworkAvailable(Context context) { // 是否有网
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that an active network exists; it does not test isConnected(), so an active
		// network that is still connecting counts as available.
		return cm.getActiveNetworkInfo() != null;
	}
	
	
	
	public final static String getNetworkType(Context context){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		  String type = "unknown";
		// No active network, or one reported unavailable, gives "not"; a type that is neither WIFI
		// nor MOBILE keeps "unknown".
		if (networkInfo == null||!networkInfo.isAvailable()) {
		    type = "not";
		} else {
		    String typeName = networkInfo.getTypeName().toUpperCase();
		    if (typeName.contains("WIFI")) {
		    	type = "wifi";
		    } else if (typeName.contains("MOBILE")) {
		    	// Mobile networks are split by their extra info text: containing 3G in any case
		    	// gives "3g", anything else, including null, gives "2g".
		    	String extraName = networkInfo.getExtraInfo();
		        if(extraName!=null&&extraName.toUpperCase().contains("3G")) {
		        	type = "3g";
		        }else {
		        	type = "2g";
		        }
		    }
		}
		return type;
	}

	/**
	 * Get version code
	 * 
	 * @param context
	 */
	public static int getVersionCode(Context context) {
		// -1 is returned when the package name cannot be resolved.
		int ret = -1;
		try {
			PackageInfo pinfo = context.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			ret = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.error("SysUtils", "getVersionCode failed", nnfe);
		}
		return ret;
	}

	public static String getVersionName(Context context) {
		String ret = "unknown";
		try {
			PackageInfo pinfo = context.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			ret = pinfo.versionName;

		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.error("SysUtils", "getVersionName failed", nnfe);
		}
		return ret;
	}

	/**
	 * Get channel id
	 */
	public static String getChannelId(Context context) {
		// A missing entry for channelKey yields null.
		return getMetaData(context, ChannelConstants.channelKey);

	}

	/**
	 * A key with no value yields null, and an application with no meta-data bundle yields null
	 * through the caught NullPointerException.
	 */
	public static String getMetaData(Context context, String key) {
		String channelId = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appi = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object channelIdObject = appi.metaData.get(key);
			// Non-string values are converted with String.valueOf, so an integer entry reads back
			// as its decimal text.
			channelId = channelIdObject == null ? null : String.valueOf(channelIdObject);
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.error("SysUtils", "getChannelID failed", nnfe);
		} catch (NullPointerException npe) {
			Logger.error("SysUtils", "getChannelID failed", npe);
		}
		return channelId;
	}

	/**
	 * Returns the value of the named metadata field as a String
	 */
	public static String getMetaDataString(Context context, String key) {
		String value = null;
		if (key != null) {
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appi = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// Unlike getMetaData, a missing bundle is tested directly instead of caught, and a
				// null key returns null without touching the package manager.
				Object obj = appi.metaData != null ? appi.metaData.get(key) : null;
				value = (obj != null ? obj.toString() : null);
			} catch (PackageManager.NameNotFoundException nnfe) {
				Logger.error("SysUtils", "getMetaData failed", nnfe);
			}
		}
		return value;
	}
}
