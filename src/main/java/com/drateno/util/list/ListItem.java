/*
 * Base for one list row: subclasses build or reuse the row view and supply its key, while the
 * owning ListItemAdapter sets the adapter reference and rewrites the order id to the current
 * position on each lookup.
 */
package com.drateno.util.list;

import android.view.View;

public abstract class ListItem {
	public abstract View bindView(View convertView, boolean isScrolling);

	public abstract ItemKey getItemKey();

	/**
	 * 所属适配器
	 */
	private ListItemAdapter adapter;

	public ListItemAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListItemAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * 默认为0，如果有不同的显示类型，需要自己重写该方法使每类显示的ListItem有不同的类型值
	 * */
	public int getItemViewType() {
		return 0;
	}

	/**
	 * 页面上显示的排序ID，该数值在重用这个ListItem时会有不同的值
	 * 
	 */
	private int orderId;

	public int getOrderId() {
		return orderId;
	}

	public  void setOrderId(int mOrderId) {
		this.orderId = mOrderId;
	}

}
