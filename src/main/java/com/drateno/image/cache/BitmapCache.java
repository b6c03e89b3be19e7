package com.drateno.image.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Two-level LRU cache: up to hardCapacity strongly held entries, with evicted ones kept as soft
 * references the collector may reclaim, up to softCapacity.
 */
public class BitmapCache {

	private int hardCapacity = 16;
	private int softCapacity = 16;
	private HashMap<String, BitmapInfo> hardCache;
	private LinkedHashMap<String, SoftReference<BitmapInfo>> softCache;

	public BitmapInfo createBitmapInfo(Bitmap bitmap, byte source, short width,
			short height) {
		return new BitmapInfo(bitmap, source, width, height);
	}

	public BitmapCache(int hardCacheCapacity, int softCacheCapacity) {
		this.hardCapacity = hardCacheCapacity;
		this.softCapacity = softCacheCapacity;

		// Access-ordered LinkedHashMap, so iteration starts at the least recently used key;
		// moveOldestToSoft relies on that first key being the oldest.
		hardCache = new LinkedHashMap<String, BitmapInfo>(hardCapacity / 2,
				0.75f, true);
		softCache = new LinkedHashMap<String, SoftReference<BitmapInfo>>(
				softCapacity / 2, 0.75f, true);
	}

	/**
	 * put the old img into soft cache.
	 */
	private void moveOldestToSoft() {
		// Runs after the insert, so only going past hardCapacity evicts one entry; with capacity
		// 16 the hard map holds 16 after each put.
		if (hardCache.size() <= hardCapacity)
			return;
		Iterator<String> keys = hardCache.keySet().iterator();
		// Takes the first key, which is the least recently accessed one in access order.
		String key = keys.next();
		BitmapInfo img = hardCache.get(key);
		hardCache.remove(key);
		if (img != null) {
			softCache.put(key, new SoftReference<BitmapInfo>(img));
			// The soft map is access-ordered too, so the first key dropped here is its least
			// recently used.
			if (softCache.size() > softCapacity) {
				keys = softCache.keySet().iterator();
				if (keys.hasNext()) {
					key = keys.next();
					softCache.remove(key);
				}
			}
		}
	}

	/**
	 * Get from cache, return null if not found.
	 * @param key id
	 * @return the bitmap info.
	 */
	public synchronized BitmapInfo get(String key) {
		synchronized (hardCache) {
			BitmapInfo info = hardCache.get(key);
			if (info != null) {
				// mark as most recently used
				hardCache.remove(key);
				hardCache.put(key, info);
				return info;
			}
		}
		// Access order means even get reorders the soft map, so it is read under the cache's lock.
		SoftReference<BitmapInfo> bitmapReference = softCache.get(key);
		if (bitmapReference != null) {
			BitmapInfo bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// The referent was reclaimed by the collector, so drop the dead entry.
				softCache.remove(key);
			}
		}

		return null;
	}

	/**
	 * Add one to the cache.
	 * @param key id
	 * @param bitmap bitmap info object.
	 */
	public synchronized void put(String key, BitmapInfo bitmap) {
		if (bitmap == null)
			return;

		synchronized (hardCache) {
			hardCache.put(key, bitmap);
			moveOldestToSoft();
		}
	}

	/**
	 * Clear the cache
	 */
	public synchronized void clear() {
		hardCache.clear();
		softCache.clear();
	}

	class BitmapInfo {

		/**
		 * Construct a BitmapInfo
		 * @param bitmap bitmap instance
		 * @param source the source
		 * @param width bmp width
		 * @param height bmp height
		 */
		BitmapInfo(Bitmap bitmap, byte source, short width, short height) {
			this.bitmap = bitmap;
			this.source = source;
			this.width = width;
			this.height = height;
		}

		Bitmap bitmap;
		byte source;
		short width;
		short height;
	}
}
