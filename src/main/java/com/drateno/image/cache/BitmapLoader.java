package com.drateno.image.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.drateno.util.Logger;
import com.drateno.sdk.SDKUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bitmap Loader.
 * 
 */
public class BitmapLoader {

	private static final boolean DEBUG = Logger.isDebugEnabled();
	private static ExecutorService threadPool;

	/**
	 * Lazy creation is synchronized, so every caller gets the same pool. The pool runs two threads
	 * and queues every task it is given.
	 */
	private static synchronized ExecutorService getExecutor() {
		if (threadPool == null) {
			threadPool = new ThreadPoolExecutor(2, 2, 5, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
		}
		return threadPool;
	}
	private volatile BitmapCache cache;
	private boolean cancelled;
	private BitmapProcessor processor;
	private int maxWidth, maxHeight;
	private boolean loadFromNetwork = true;

	/**
	 * Construct a loader.
	 */
	public BitmapLoader() {
	}

	/**
	 * Sets max size.
	 * @param maxw
	 *            max width
	 * @param maxh
	 *            max height
	 */
	public void setMaxSize(int maxw, int maxh) {
		this.maxWidth = maxw;
		this.maxHeight = maxh;
	}

	/**
	 * Built without a Looper argument, so it binds to the constructing thread's Looper; the loader
	 * must be created on the UI thread for callbacks to run there.
	 */
	private final Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Fires even when the bitmap is null, so listeners learn of failures through a null
			// bitmap.
			if (msg.obj != null) {
				LoadResult msgObj = (LoadResult) msg.obj;

				if (msgObj.listener != null)
					msgObj.listener.onLoadComplete(msgObj.bitmap);
			}
		}
	};

	// load the image from local fileSystem or network.

	private Bitmap loadAndCache(String url, int width, int height) {
		// The cache key comes from BitmapUtils.getCacheKey(url), not the raw url, both here and on
		// every put below.
		Bitmap img = getFromCache(url);
		BitmapCache cache = this.cache;
		if (img == null) {

			String key = BitmapUtils.getCacheKey(url);
			// Urls under the downloader's base url are tried locally first; if that yields null,
			// the downloader and network paths below still run.
			if (url.startsWith(BitmapDownloader.getBaseUrl())) {
				// load from local
				img = BitmapUtils.loadLocal(url, width, height);

				if (img != null) {
					if (cache != null) {
						BitmapCache.BitmapInfo bitmapInfo = cache.createBitmapInfo(img,
								(byte) 4, (short) width,
								(short) height);
						cache.put(key, bitmapInfo);
					}

					// post processor.
					img = processor != null ? processor.process(url, img) : img;
					return img;
				}
			}

			// load from cache
			img = BitmapDownloader.download(url, width, height);
			if (img != null) {
				if (cache != null) {

					BitmapCache.BitmapInfo bitmapInfo = cache.createBitmapInfo(img,
							(byte) 2, (short) width,
							(short) height);
					cache.put(key, bitmapInfo);
				}

				// post processor.
				img = processor != null ? processor.process(url, img) : img;
				return img;
			} else {
				// load from network.
				if (loadFromNetwork == true) {
					Logger.debug("BitmapLoader", "[down load GMG icon]: " + url);

					// Only the raw network download is written back through BitmapDownloader.save,
					// so the next load can find it without the network.
					img = SDKUtils.downloadBitmap(url);

					if (img != null) {
						// put it to cache.
						if (cache != null) {
							BitmapCache.BitmapInfo bitmapInfo = cache
									.createBitmapInfo(img,
											(byte) 3,
											(short) width, (short) height);
							cache.put(key, bitmapInfo);
						}

						//save it!
						BitmapDownloader.save(url, img, true);
						// post processor.
						img = processor != null ? processor.process(url, img)
								: img;
						return img;
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		return img;
	}

	/**
	 * Get from cache
	 * @param url key
	 * @return null if not found
	 */
	public Bitmap getFromCache(String url) {
		String key = BitmapUtils.getCacheKey(url);
		BitmapCache cache = this.cache;
		if (cache != null) {
			BitmapCache.BitmapInfo bitmapInfo = cache.get(key);
			return bitmapInfo != null ? bitmapInfo.bitmap : null;
		}
		return null;
	}

	/**
	 * Shut down the loader;
	 */
	public synchronized void shutdown() {
		// Later enqueue calls become no-ops, but tasks already in the pool still run and deliver
		// results.
		cancelled = true;
		notifyAll();
		if (DEBUG) {
		}
		if (cache != null) {
			cache.clear();
			cache = null;
		}
	}

	/**
	 * Enqueue a task.
	 * @param url bitmap url.
	 * @param width width
	 * @param height height
	 * @param listener load listener
	 */
	private synchronized void enqueue(String url, int width, int height,
			LoadListener listener) {
		// Holds the loader lock while submitting, so it cannot race with shutdown setting
		// cancelled.
		if (cancelled)
			return;

		getExecutor().execute(new LoadTask(url, width, height, listener));
	}

	/**
	 * Set the bitmap cache intance.
	 * @param cache cache instance.
	 */
	public void setCache(BitmapCache cache) {
		this.cache = cache;
	}

	/**
	 * Load a bitmap in async way, call back will be performed on UI thread.
	 * @param url bitmap url
	 * @param width bitmap width
	 * @param height bitmap height
	 * @param listener call back item
	 */
	public void load(final String url, int width, int height, LoadListener listener) {

		if (listener != null) {
			// onLoadStart runs on the caller's thread before queuing, and still runs even if the
			// loader is cancelled and nothing is queued.
			listener.onLoadStart();
		}
		enqueue(url, width, height, listener);
	}

	/**
	 * Load the bitmap.
	 * @param url url to load.
	 * @param listener call backs.
	 */
	public void load(final String url, LoadListener listener) {
		load(url, this.maxWidth, this.maxHeight, listener);
	}

	/**
	 * Post processor applied to loaded bitmaps.
	 */
	public interface BitmapProcessor {
		Bitmap process(String key, Bitmap bitmap);
	}

	/**
	 * Loads one bitmap in the background and posts the result to the UI thread.
	 */
	class LoadTask implements Runnable {

		public LoadTask(String url, int width, int height, LoadListener listener) {
			this.url = url;
			this.listener = listener;
			this.width = width;
			this.height = height;
		}

		private String url;
		private LoadListener listener;
		private int width, height;

		@Override
		public void run() {
			Bitmap img = null;

			// Blank or null urls skip loading but still post a null result, so the listener always
			// gets onLoadComplete.
			if (url != null && url.trim().length() != 0) {
				img = loadAndCache(url, width, height);
			}

			LoadResult msgObj = new LoadResult();
			msgObj.bitmap = img;
			msgObj.listener = listener;
			Message msg = new Message();
			msg.obj = msgObj;
			resultHandler.sendMessage(msg);
		}
	}

	/**
	 * Set load from network
	 * @param isLoadFromNetWork bool
	 */
	public void setLoadFromNetwork(boolean isLoadFromNetWork) {
		loadFromNetwork = isLoadFromNetWork;
	}

	private class LoadResult {
		private Bitmap bitmap;
		private LoadListener listener;
	}
}
