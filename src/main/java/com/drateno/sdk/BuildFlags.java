/*
 * Build flags: release is hard-coded true, so debug is always false.
 */
package com.drateno.sdk;

/**
 * 用于编译标识
 * 
 *
 */
public class BuildFlags {
	public static final boolean isRelease() { 
		return true;
	} 
	
	public static final boolean isDebug() {
		return !isRelease();
	}
}
