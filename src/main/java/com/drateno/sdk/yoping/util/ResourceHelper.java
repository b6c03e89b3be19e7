package com.drateno.sdk.yoping.util;

import android.content.Context;

public class ResourceHelper{
	/**
	 * Returns 0 when no layout of that name exists in the app's own package; callers must check
	 * for 0 before inflating.
	 */
	public static final int getLayoutId(final Context context,final String name) {
		int i = context.getResources().getIdentifier(
				context.getPackageName() + ":layout/" + name, null, null);
		return i;
	}
}
