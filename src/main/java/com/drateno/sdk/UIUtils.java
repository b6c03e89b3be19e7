/*
 * Resolves the SDK's resources by name through ResourceIds and hides the soft keyboard. getId,
 * getViewId and getIdId do the same lookup, as do getStringId and c, and the two other keyboard
 * methods call hideSoftKeyboard.
 */
package com.drateno.sdk;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.share.android.res.ResourceIds;

/**
 * Resource lookups by name for the SDK's views, and hiding the soft keyboard.
 */
public class UIUtils {
	public static int getId(Context context, String name) {
		return ResourceIds.getIdId(context, name);
	}

	public static int getViewId(Context context, String name) {
		return ResourceIds.getIdId(context, name);
	}

	public static int getIdId(Context context, String name) {
		return ResourceIds.getIdId(context, name);
	}

	public static int getDrawableId(Context context, String name) {
		return ResourceIds.getDrawableId(context, name);
	}

	public static int getLayoutId(Context context, String name) {
		return ResourceIds.getLayoutId(context, name);
	}

	public static int getStringId(Context context, String name) {
		return ResourceIds.getStringId(context, name);
	}

	public static int c(Context context, String name) {
		return ResourceIds.getStringId(context, name);
	}

	/**
	 * Unlike the others, raw ids come straight from getIdentifier, which returns 0 when no
	 * resource has that name.
	 */
	public static int getRawResId(Context context, String name) {
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}

	public static String getStringByName(Context context, String name) {
		return context.getString(getStringId(context, name));
	}

	public static void hideKeyboard(Context context, View view) {
		hideSoftKeyboard(context, view);
	}

	public static void hideSoftInput(Context context, View view) {
		hideSoftKeyboard(context, view);
	}

	/**
	 * A null view is ignored.
	 */
	public static void hideSoftKeyboard(Context context, View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 asks for the keyboard to be hidden unconditionally; the view's window token
			// identifies which window's input to close.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
