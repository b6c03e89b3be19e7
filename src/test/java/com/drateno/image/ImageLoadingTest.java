/*
 * Tests BitmapLoader's network fetch, its disk cache under SdCardCacheUtils.CACHE_DIR, an optional
 * in-memory BitmapCache, and PlaceholderImageBinder. Native graphics mode lets PNGs really encode
 * and decode. setUp clears the disk cache, so file counts start at zero. Images are solid-colour
 * PNGs of known size. The returned bitmap's size and pixel, the server's request count and the
 * file count together show whether an image came from the network or a cache.
 */
package com.drateno.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.drateno.Await;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.image.cache.BitmapCache;
import com.drateno.image.cache.BitmapLoader;
import com.drateno.image.cache.LoadListener;
import com.drateno.image.cache.PlaceholderImageBinder;
import com.drateno.sdk.Yodo1SDK;
import com.drateno.util.cache.SdCardCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {
	private static final String URL = "http://game.example/img/hero.png";
	private StandInServer server;
	private Yodo1UnitySupportActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
		Yodo1SDK.init(activity, "game-key", "game-secret");
		SdCardCacheUtils.clearCache(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * For example, png(4, 3, Color.RED) gives a solid red 4x3 image. PNG is lossless, so the
	 * quality of 100 has no effect.
	 */
	private static byte[] png(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Loads and waits for onLoadComplete; [0] is its bitmap. */
	private static Bitmap[] load(BitmapLoader loader, String url) throws Exception {
		// Single-element arrays let the anonymous listener hand back a value, because captured
		// locals must be effectively final.
		final Bitmap[] result = new Bitmap[1];
		final boolean[] done = new boolean[1];
		loader.load(url, new LoadListener() {
			public void onLoadStart() {
			}

			public void onLoadComplete(Bitmap bitmap) {
				result[0] = bitmap;
				done[0] = true;
			}
		});
		// Blocks until onLoadComplete has run, including when the bitmap it delivers is null;
		// onLoadStart is ignored.
		Await.until(() -> done[0]);
		return result;
	}

	/**
	 * File.list returns null when the folder does not exist yet; that counts as zero files.
	 */
	private static int cachedFiles() {
		String[] names = new File(SdCardCacheUtils.CACHE_DIR).list();
		return names == null ? 0 : names.length;
	}

	@Test
	public void anImageIsFetchedOnceThenComesFromTheCacheUntilCleared() throws Exception {
		server.putImage("/img/hero.png", png(4, 3, Color.RED));

		Bitmap fetched = load(new BitmapLoader(), URL)[0];
		assertEquals(Color.RED, fetched.getPixel(0, 0));
		// One request and one file mean the first load went to the network and wrote one cache
		// entry.
		assertEquals(1, server.imageRequests("/img/hero.png"));
		assertEquals(1, cachedFiles());

		ImageView view = new ImageView(activity);
		new PlaceholderImageBinder(view, new BitmapLoader()).load(URL, view);
		// The binder shows a 16-pixel-wide placeholder at once, then swaps in the 4-wide image.
		// Pixel (3, 2) is the bottom-right corner of the 4x3 image.
		assertEquals(16, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		Await.until(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 4);
		assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(3, 2));
		// The request count is still 1, so the binder's load came from the disk cache, not the
		// network.
		assertEquals(1, server.imageRequests("/img/hero.png"));

		SdCardCacheUtils.clearCache(activity);
		assertEquals(0, cachedFiles());
		// The cache was emptied, so this load must fetch again, raising the count to 2.
		load(new BitmapLoader(), URL);
		assertEquals(2, server.imageRequests("/img/hero.png"));

		// a memory cache of two holds two, serves again after clear(), and a long list of loads all complete
		server.putImage("/img/foe.png", png(2, 2, Color.GREEN));
		// Per the comment above, this memory cache holds two bitmaps; the two loads below fill it
		// with both URLs.
		BitmapCache memory = new BitmapCache(2, 0);
		BitmapLoader cached = new BitmapLoader();
		cached.setCache(memory);
		load(cached, URL);
		load(cached, "http://game.example/img/foe.png");
		assertNotNull(cached.getFromCache(URL));
		memory.clear();
		// After clear(), the memory cache no longer returns the bitmap for URL.
		assertNull(cached.getFromCache(URL));
		final int[] loaded = new int[1];
		LoadListener count = new LoadListener() {
			public void onLoadStart() {
			}

			public void onLoadComplete(Bitmap bitmap) {
				loaded[0] += bitmap.getWidth();
			}
		};
		// Each completion adds the image width of 4, so the count reaches 300 * 4 = 1200 only if
		// every one of the 300 loads completes.
		for (int i = 0; i < 300; i++) {
			cached.load(URL, count);
		}
		Await.until(() -> loaded[0] == 300 * 4);
		assertNotNull(cached.getFromCache(URL));
	}

	@Test
	public void aMissingImageGivesNullKeepsThePlaceholderAndCachesNothing() throws Exception {
		// The host cannot be reached; the load must still complete, with a null bitmap, rather
		// than never reporting.
		assertNull(load(new BitmapLoader(), "http://unknown.invalid/img/none.png")[0]);

		ImageView view = new ImageView(activity);
		PlaceholderImageBinder binder = new PlaceholderImageBinder(view, new BitmapLoader());
		// result starts non-null, so the wait below ends only once the listener has written null.
		final Bitmap[] result = {Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
		binder.setListener(new LoadListener() {
			public void onLoadStart() {
			}

			public void onLoadComplete(Bitmap bitmap) {
				result[0] = bitmap;
			}
		});
		binder.load("http://game.example/img/none.png", view);
		Await.until(() -> result[0] == null);
		// On failure the 16-pixel placeholder stays, and no cache file is written.
		assertEquals(16, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(0, cachedFiles());
	}

	@Test
	public void aLocalFileIsReadInPlaceWithinTheMaxSize() throws Exception {
		File file = new File(activity.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(png(8, 8, Color.BLUE));
		out.close();
		BitmapLoader loader = new BitmapLoader();
		// The file holds an 8x8 image, so with a 4x4 limit it must come back 4 pixels wide.
		loader.setMaxSize(4, 4);

		Bitmap local = load(loader, "file://" + file.getPath())[0];
		assertEquals(4, local.getWidth());
		assertEquals(Color.BLUE, local.getPixel(0, 0));
		assertEquals(0, cachedFiles());
	}
}
