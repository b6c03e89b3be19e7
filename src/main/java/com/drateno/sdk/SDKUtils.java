package com.drateno.sdk;

import android.content.Context;

import com.drateno.sns.Yodo1SnsHelper;

public class SDKUtils {
	/**
	 * Clears the network database cache, the sns token store.
	 */
	public static void clearDatabaseCache(Context context) {
		Yodo1SnsHelper.getInstance().clearDataBaseCache(context);
	}
}
