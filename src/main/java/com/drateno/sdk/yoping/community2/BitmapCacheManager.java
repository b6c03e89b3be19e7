/*
 * Lazily builds three static icon loaders, each with its own BitmapCache and a square size limit
 * read from a dimension resource. The getters are static and do not depend on getInstance. destroy
 * shuts each built loader down and clears it, so the next getter call builds a fresh one.
 * YoSDKManage must already hold a context when a loader is first built.
 */
package com.drateno.sdk.yoping.community2;

import android.content.Context;

import com.share.android.res.ResourceIds;
import com.drateno.common.manage.DestroyableManage;
import com.drateno.image.cache.BitmapCache;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.tools.IconsLoader;

/**
 * Holds the shared small, normal and large icon loaders.
 */
public class BitmapCacheManager implements DestroyableManage {
	private static IconsLoader smallCache;
	private static IconsLoader normalCache;
	private static IconsLoader largeCache;
	
	private BitmapCacheManager() {
	}
	
	private static BitmapCacheManager instance;
	
	public static BitmapCacheManager getInstance() {
		if (instance == null) {
			instance = new BitmapCacheManager();
		}
		return instance;
	}
	
	/**
	 * Small bitmap caches.
	 */
	public static IconsLoader getSmallCache() {
		if (smallCache == null) {
            smallCache = new IconsLoader();
			// The three loaders get different BitmapCache arguments: (10,10), (3,6) and (1,2).
			smallCache.setCache(new BitmapCache(10, 10));
			Context context = YoSDKManage.getInstance().getContext();
			// The dimension resource is converted to whole pixels and used for both width and
			// height.
			int size = context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_bitmap_size_small"));
			smallCache.setMaxSize(size, size);
		}
		return smallCache;
	}
	
	/**
	 * Normal(medium) bitmap caches.
	 */
	public static IconsLoader getNormalCache() {
		if (normalCache == null) {
            normalCache = new IconsLoader();
			normalCache.setCache(new BitmapCache(3,6));
			Context context = YoSDKManage.getInstance().getContext();
			int size = context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_bitmap_size_normal"));
			normalCache.setMaxSize(size, size);
		}
		return normalCache;
	}
	
	/**
	 * Large bitmap caches.
	 */
	public static IconsLoader getLargeCache() {
		if (largeCache == null) {
            largeCache = new IconsLoader();
			largeCache.setCache(new BitmapCache(1, 2));
			Context context = YoSDKManage.getInstance().getContext();
			int size = context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_bitmap_size_large"));
			largeCache.setMaxSize(size, size);
		}
		return largeCache;
	}

	/**
	 * Each loader is shut down before its reference is dropped, and the singleton is cleared too,
	 * so getInstance creates a new one afterwards.
	 */
	@Override
	public void destroy() {
		if (smallCache != null) {
			smallCache.shutdown();
            smallCache = null;
		}
		if (normalCache != null) {
			normalCache.shutdown();
            normalCache = null;
		}
		if (largeCache != null) {
			largeCache.shutdown();
            largeCache = null;
		}
        instance = null;
	}
	
	/**
	 * Creates the instance if it is absent, then destroys it, so after this call all three loaders
	 * are always null.
	 */
	public static void releaseAll() {
		getInstance().destroy();
	}
}
