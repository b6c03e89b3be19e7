/*
 * Mutable carrier of a change type, payload and flag, with a lazily created shared instance.
 */
package com.drateno.sdk.yoping.community2;

public class ChangeEvent {
	public int changeType;
	public Object payload;
	public boolean flag;
    private static ChangeEvent instance;
    public static ChangeEvent getInstance() {
        if (instance == null) {
            instance = new ChangeEvent();
        }
        return instance;
    }
}
