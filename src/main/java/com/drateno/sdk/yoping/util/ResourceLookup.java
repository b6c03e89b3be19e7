/*
 * Maps resource names of the running app to ids: layout ids come from Resources.getIdentifier, id,
 * drawable and string ids are delegated to ResourceIds, and getText resolves a string name before
 * loading its text.
 */
package com.drateno.sdk.yoping.util;

import android.content.Context;

import com.share.android.res.ResourceIds;

public class ResourceLookup{
	public static final int getLayoutId(final Context context,final String name) {
		// The fully qualified name already carries package and type, so the other two arguments
		// stay null.
		return context.getResources().getIdentifier(
				context.getPackageName() + ":layout/" + name, null, null);
	}

	public static final int getId(final Context context,final String name) {
		return ResourceIds.getIdId(context, name);
	}

	public static final int getDrawableId(final Context context,final String name) {
		return ResourceIds.getDrawableId(context, name);
	}

	public static final int getStringId(final Context context,final String name) {
		return ResourceIds.getStringId(context, name);
	}

	public static final CharSequence getText(final Context context,final String name) {
		return context.getText(getStringId(context, name));
	}
}
