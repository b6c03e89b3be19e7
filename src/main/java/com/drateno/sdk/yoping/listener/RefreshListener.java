/*
 * Declares one callback, onRefresh, with no arguments or return value.
 */
package com.drateno.sdk.yoping.listener;

public interface RefreshListener {
	void onRefresh();
}
