package com.drateno.image.cache;

import android.graphics.Bitmap;

import com.drateno.util.cache.SdCardCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The disk cache of downloaded bitmaps: one PNG file per url, named by its cache key, in
 * SdCardCacheUtils.CACHE_DIR (which SdCardCacheUtils.clearCache empties).
 */
public class BitmapDownloader {

	/** Urls with this prefix are local files, read in place. */
	public static String getBaseUrl() {
		return "file://";
	}

	/**
	 * The name is the url's cache key, so the same url always maps to the same file.
	 */
	private static File fileOf(String url) {
		return new File(SdCardCacheUtils.CACHE_DIR, BitmapUtils.getCacheKey(url));
	}

	/** The cached bitmap of a url, no larger than w x h, or null if it is not cached. */
	public static Bitmap download(String url, int w, int h) {
		File file = fileOf(url);
		return file.exists() ? BitmapUtils.decodeFile(file.getPath(), w, h) : null;
	}

	/** Stores a bitmap under its url; an existing file is kept unless overwrite is true. */
	public static void save(String url, Bitmap bitmap, boolean overwrite) {
		File file = fileOf(url);
		// An existing entry is kept unless the caller asks to replace it.
		if (file.exists() && !overwrite) {
			return;
		}
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Removes a partly written file so that download never decodes a truncated PNG.
			file.delete();
		}
	}
}
