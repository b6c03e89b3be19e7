/*
 * Declares one callback, onUpdate, with no arguments or return value.
 */
package com.drateno.sdk.yoping.listener;

public interface UpdateListener {
	void onUpdate();
}
