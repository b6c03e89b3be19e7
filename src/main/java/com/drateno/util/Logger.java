/*
 * Static wrappers send tagged messages to android.util.Log by level, and each level method hands
 * off to one of the two logAtLevel overloads that do the dispatch. Debug output passes only when
 * the static flag set through setDebugEnabled is true or BuildFlags.isDebug() is true.
 */
package com.drateno.util;

import android.util.Log;

import com.drateno.sdk.BuildFlags;

/**
 * Info lines, warnings and errors are always logged; debug lines only when enabled here or
 * BuildFlags.isDebug() is true.
 */
public class Logger {
	/**
	 * Shared by every caller in the process and OR-ed with BuildFlags.isDebug(), so setting it
	 * false cannot silence debug output while that flag is true.
	 */
	private static boolean debugEnabled = false;

	public final static void setDebugEnabled(boolean enable) {
		debugEnabled = enable;
	}

	public final static void debug(String tag, String content) {
		logAtLevel(tag, Log.DEBUG, content);
	}

	public final static void debug(String tag, String content, Exception e) {
		logAtLevel(tag, Log.DEBUG, content, e);
	}

	public final static void info(String tag, String content) {
		logAtLevel(tag, Log.INFO, content);
	}

	public final static void warn(String tag, String content) {
		logAtLevel(tag, Log.WARN, content);
	}

	public final static void error(String tag, String content) {
		logAtLevel(tag, Log.ERROR, content);
	}
	public final static void error(String tag, String content, Exception e) {
		logAtLevel(tag, Log.ERROR, content, e);
	}

	public final static boolean isDebugEnabled() {
		// Uses the same test as the DEBUG branches, so callers can skip building debug strings
		// when this returns false.
		return debugEnabled || BuildFlags.isDebug();
	}

	/**
	 * Any level other than DEBUG, INFO, WARN or ERROR is dropped without output.
	 */
	public final static void logAtLevel(String tag, int level, String content) {
		switch (level) {
		case Log.DEBUG:
			if (debugEnabled || BuildFlags.isDebug())
				Log.d(tag, content);
			break;
		case Log.INFO:
			Log.i(tag, content);
			break;
		case Log.WARN:
			Log.w(tag, content);
			break;
		case Log.ERROR:
			Log.e(tag, content);
			break;
		default:
			break;
		 }
	}
	public final static void logAtLevel(String tag, int level, String content, Exception e) {
		// Only DEBUG, WARN and ERROR produce output in this overload; INFO and any other level
		// fall to default and print nothing.
		switch (level) {
		case Log.DEBUG:
			if (debugEnabled || BuildFlags.isDebug())
				Log.d(tag, content,e);
			break;
		case Log.WARN:
			Log.w(tag, content,e);
			break;
		case Log.ERROR:
			Log.e(tag, content,e);
			break;
		default:
			break;
		}
	}
}
