/*
 * Formats dates with patterns read from string resources on every call, so the format follows the
 * app's current resource configuration. The Context comes from the YoSDKManage singleton. Each
 * method builds its own SimpleDateFormat, so no formatter instance is shared between calls or
 * threads.
 */
package com.share.date;

import android.content.Context;

import com.drateno.sdk.YoSDKManage;

import com.share.android.res.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 * 
 */
public class DateFormatter {

	public static String formatDate(Date date) {
		Context context = YoSDKManage.getInstance().getContext();
		String dateFormat = context.getString(ResourceIds.getStringId(
				context, "drateno_commons_date"));
		// A pattern in the resource that SimpleDateFormat cannot parse makes this constructor
		// throw IllegalArgumentException.
		SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
		return sf.format(date);
	}

	public static String formatDateYear(Date date) {
		Context context = YoSDKManage.getInstance().getContext();
		String dateFormat = context.getString(ResourceIds.getStringId(
				context, "drateno_commons_date_year"));
		SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
		return sf.format(date);
	}

	public static String formatDateTime(Date date) {
		Context context = YoSDKManage.getInstance().getContext();
		String dateFormat = context.getString(ResourceIds.getStringId(
				context, "drateno_commons_datetime_detail"));
		SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
		return sf.format(date);
	}
}
