package com.drateno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Answers arrive on worker threads and are posted to the main looper. */
public class Await {
	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// This is checked only while the condition is false, so a late success still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// This runs the posted answers. Without idling, a condition that waits on them never
			// turns true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
