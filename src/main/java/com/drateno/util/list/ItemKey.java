/*
 * Supplies the string key ListItemAdapter compares to find items.
 */
package com.drateno.util.list;

/**
 * 物品唯一性接口
 * **/
public interface ItemKey {
	public String getKey();
}
