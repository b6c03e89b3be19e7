package com.drateno.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.drateno.sdk.SDKUtils;
import com.share.date.DigestUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Bitmap helpers: cache keys, bounded decoding, JPEG bytes, merging and rounding. A bound of 0 or
 * less means no bound.
 */
public class BitmapUtils {

	/** The key of a url in the memory and disk caches: the MD5 of the url. */
	public static String getCacheKey(String url) {
		return DigestUtil.digest(url);
	}

	/** Decodes the file behind a url that starts with BitmapDownloader.getBaseUrl(). */
	public static Bitmap loadLocal(String url, int w, int h) {
		return decodeFile(url.substring(BitmapDownloader.getBaseUrl().length()), w, h);
	}

	/** Decodes a file no larger than w x h (in steps of a power of two); null if it cannot be decoded. */
	public static Bitmap decodeFile(String path, int w, int h) {
		// Read whole and decoded from memory, the same way as bytes.
		try {
			// A missing or unreadable file gives null, the same as undecodable bytes.
			return decode(Files.readAllBytes(Paths.get(path)), w, h);
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap loadScaled(String path, int w, int h) {
		return decodeFile(path, w, h);
	}

	public static Bitmap loadScaledBitmap(String path, int w, int h) {
		return decodeFile(path, w, h);
	}

	public static Bitmap decodeScaledBitmap(String path, int w, int h) {
		return decodeFile(path, w, h);
	}

	/** Decodes image bytes no larger than w x h; null if they cannot be decoded. */
	public static Bitmap decode(byte[] data, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options, w, h);
		options.inJustDecodeBounds = false;
		// Null when the bytes are no image.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static Bitmap decodeScaledBytes(byte[] data, int w, int h) {
		return decode(data, w, h);
	}

	private static int sampleSize(BitmapFactory.Options bounds, int w, int h) {
		int sample = 1;
		// For example 1000x600 with a bound of 300x300: 1000 and 500 are too wide, and at 4 the
		// result is 250x150, so 4. A bound of 0 or less is skipped; with both skipped the result
		// is 1.
		while ((w > 0 && bounds.outWidth / sample > w) || (h > 0 && bounds.outHeight / sample > h)) {
			sample *= 2;
		}
		return sample;
	}

	/** The bitmap as JPEG bytes. */
	public static byte[] compress(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static byte[] compressBitmap(Bitmap bitmap, int quality) {
		return compress(bitmap, quality);
	}

	public static byte[] toBytes(Bitmap bitmap) {
		// Both of these fix the JPEG quality at 70.
		return compress(bitmap, 70);
	}

	public static byte[] encodeBitmap(Bitmap bitmap) {
		return compress(bitmap, 70);
	}

	/** The background at its own size with the bitmap drawn centred over it, shrunk to fit. */
	public static Bitmap mergeWithBackground(Bitmap bitmap, Drawable background) {
		// A background without an intrinsic size (-1) takes the bitmap's size instead.
		int w = background.getIntrinsicWidth() > 0 ? background.getIntrinsicWidth() : bitmap.getWidth();
		int h = background.getIntrinsicHeight() > 0 ? background.getIntrinsicHeight() : bitmap.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		background.setBounds(0, 0, w, h);
		background.draw(canvas);
		// The scale is capped at 1, so the bitmap only ever shrinks. Example: 200x100 on 100x100
		// gives 0.5, drawn as 100x50 at (0,25)-(100,75).
		float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
		int bw = (int) (bitmap.getWidth() * scale);
		int bh = (int) (bitmap.getHeight() * scale);
		canvas.drawBitmap(bitmap, null, new android.graphics.Rect((w - bw) / 2, (h - bh) / 2,
				(w + bw) / 2, (h + bh) / 2), null);
		return result;
	}

	public static Bitmap drawOnBackground(Bitmap bitmap, Drawable background) {
		return mergeWithBackground(bitmap, background);
	}

	/** A round copy of the bitmap (corners of half its shorter side). */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		// Half the shorter side turns a square into a circle; 80x60 gets radius 30.
		return SDKUtils.roundBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
	}
}
