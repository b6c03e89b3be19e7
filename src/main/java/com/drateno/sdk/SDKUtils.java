package com.drateno.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.drateno.sns.Yodo1SnsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SDKUtils {
	/**
	 * Clears the network database cache, the sns token store.
	 */
	public static void clearDatabaseCache(Context context) {
		Yodo1SnsHelper.getInstance().clearDataBaseCache(context);
	}

	/**
	 * Fetches and decodes an image; null when the request fails or the answer is no image.
	 */
	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200, including other 2xx codes, gives null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				// decodeStream returns null when the body is no image.
				return BitmapFactory.decodeStream(in);
			} finally {
				// Runs on every path, including the early return.
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A copy of the bitmap with corners rounded to the radius.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, float radius) {
		// ARGB_8888, so the cut-off corners can be transparent.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was painted, so the rectangle
		// has to be drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float radius) {
		return roundBitmap(bitmap, radius);
	}
}
