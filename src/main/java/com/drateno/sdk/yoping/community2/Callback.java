/*
 * Callback that reports whether an operation succeeded, with a numeric state.
 */
package com.drateno.sdk.yoping.community2;

public interface Callback {
	void onStateChanged(boolean success, int state);
}
