package com.drateno.util.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The image cache on external storage.
 */
public class SdCardCacheUtils {
	public static final String CACHE_DIR = Environment.getExternalStorageDirectory() + "/drateno/cache";

	/**
	 * Deletes every cached file.
	 */
	public static void clearCache(Context context) {
		File[] files = new File(CACHE_DIR).listFiles();
		// listFiles gives null when the folder is missing.
		if (files != null) {
			for (File f : files) {
				// A subfolder that is not empty stays, because delete fails on it.
				f.delete();
			}
		}
	}
}
