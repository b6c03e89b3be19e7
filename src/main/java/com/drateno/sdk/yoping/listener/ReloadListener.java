/*
 * Declares one callback, onReload, with no arguments or return value.
 */
package com.drateno.sdk.yoping.listener;

public interface ReloadListener {
	void onReload();
}
