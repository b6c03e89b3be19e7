/*
 * Backs an AdapterView with a list of ListItem objects, letting each item build its own row view.
 * Items get a reference to this adapter when taken in by the constructor or addItems, and getItem
 * stamps each with its current position as order id. The view-type count is recomputed after each
 * add, remove or clear, and refreshItemView and refreshVisibleViews rebind rows already on screen,
 * correcting for ListView header rows.
 */
package com.drateno.util.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.drateno.util.Logger;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {

	private Context context;
	private AdapterView<?> listView;
	private ArrayList<ListItem> items;
	private int viewTypeCount;
	/**
	 * Set through setScrolling and passed to bindView by getView; both refresh methods pass false
	 * instead.
	 */
	private boolean isScrolling; //是否处于滑动状态

	public ListItemAdapter(Context context, AdapterView<?> listView, ArrayList<ListItem> items) {
		super();
		this.context = context;
		this.listView = listView;
		// The caller's list is kept, not copied, so later changes to it show in the adapter.
		this.items = items;
		init();
	}



	private void init() {
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		viewTypeCount = computeViewTypeCount();

		bindItemsToAdapter();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		ListItem listItem = items.get(position);
		// Writing the position here keeps orderId in step with the row, since positions shift
		// after removals.
		listItem.setOrderId(position);
		return listItem;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return ((ListItem)getItem(position)).bindView(convertView, isScrolling);
	}

	public void refreshItemView(int index){
		int first = listView.getFirstVisiblePosition();
		int headerNum = 0;
		if(this.listView instanceof ListView){
			ListView listView = (ListView)this.listView;
			headerNum = listView.getHeaderViewsCount();
		}
		// Converts the data index to a child index: with first visible position 10 and one header,
		// data index 12 maps to child 12 - 10 + 1 = 3; rows off screen fail the range check and
		// are ignored.
		index = index - first + headerNum;
		if(index>=0&&index<listView.getChildCount()){
			View view = this.listView.getChildAt(index);
			// Maps the child index back to the data index and rebinds into the existing child
			// view; invalidate and requestLayout make it redraw and resize.
			View v = ((ListItem)getItem(index+first-headerNum)).bindView(view, false);
			v.invalidate();
			v.requestLayout();
		}
	}

	public void refreshVisibleViews(){
		int first = listView.getFirstVisiblePosition();
		int headerNum = 0;
		if(this.listView instanceof ListView){
			ListView listView = (ListView)this.listView;
			headerNum = listView.getHeaderViewsCount();
		}
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = listView.getChildAt(i);
			// Header children map to negative indexes and footer children to indexes past the end,
			// so the bounds check skips both.
			int idx = first + i - headerNum;
			if(idx>=0&&idx<this.getCount()){
				((ListItem) getItem(idx)).bindView(view, false);
			}
		}
	}
	
	public void clear(){
		items.clear();
		viewTypeCount = computeViewTypeCount();
	}
	
	/**
	 * Like removal, adding items recomputes viewTypeCount.
	 */
	public void addItems(ArrayList<ListItem> items) {
		if(this.items==null){
			this.items = new ArrayList<ListItem>();
		}
		
		if(items!=null){
			ListItem item;
			int len = items.size();
			for(int i=0;i<len;i++){
				item = items.get(i);
				item.setAdapter(this);
				this.items.add(item);
			}
		}
		
		viewTypeCount = computeViewTypeCount();
		Logger.debug("YoAdapter", "listitem Num="+this.items.size());
	}

	public void removeItem(ListItem item) {
		items.remove(item);
		viewTypeCount = computeViewTypeCount();
	}
	
	public void removeItemById(String id) {
		int index = indexOfItem(id);
		// An unknown id leaves the list unchanged.
		if(index>=0) items.remove(index);
		viewTypeCount = computeViewTypeCount();
	}
	
	
	public int indexOfItem(String id){
		ItemKey tempModel;
		int len = items.size();
		for(int i=0;i<len;i++){
			tempModel = items.get(i).getItemKey();
			// The first item whose key equals the id wins; an item returning a null key throws
			// NullPointerException here.
			if(tempModel.getKey().equals(id)) return i;
		}
		return -1;
	}
	
	public boolean isFirstItem(String id){
		boolean flag = false;
		ItemKey tempModel;
		int len = items.size();
		for(int i=0;i<len;i++){
			tempModel = items.get(i).getItemKey();
			if(tempModel.getKey().equals(id))
			{
				// The whole list is scanned and the flag is never reset, so true whenever any item
				// with this key sits at index 0.
				if(i==0) flag = true;
			}
		}
		return flag;
	}
	
	public boolean isLastItem(String id){
		boolean flag = false;
		ItemKey tempModel;
		int len = items.size();
		for(int i=0;i<len;i++){
			tempModel = items.get(i).getItemKey();
			if(tempModel.getKey().equals(id)){
				// Same scan as isFirstItem, but true whenever any item with this key sits at the
				// last index.
				if(i==len-1) flag = true;
			}
		}
		return flag;
	}
	
	private void bindItemsToAdapter(){
		int len = items.size();
		for(int i=0;i<len;i++){
			items.get(i).setAdapter(this);
		}
	}
	

	public void refresh() {
		this.notifyDataSetChanged();
	}

	public void notifyDataChanged() { refresh(); }

	@Override
	public int getItemViewType(int position) {
		ListItem listItem = (ListItem)getItem(position);
		return listItem.getItemViewType();
	}

	@Override
	public int getViewTypeCount() {
		// The list's view recycler is sized from this, so every getItemViewType result must stay
		// below it.
		return viewTypeCount;
	}

	/**
	 * Returns the largest view type plus one, so every reported type is in range; with types
	 * 0, 2, 0 the count is 3. An empty list counts as 1.
	 */
	private int computeViewTypeCount(){
		if(items==null||items.size()<1) return 1;
		int max = 0;
		int len = items.size();
		for(int i=0;i<len;i++){
			int type = items.get(i).getItemViewType();
			if(type>max){
				max = type;
			}
		}
		return max + 1;
	}
	
	public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

	
	public static ListItemAdapter fromAdapterView(AdapterView adapterView){
		Adapter adapter = adapterView.getAdapter();
		
		// ListView wraps the adapter in HeaderViewListAdapter when headers or footers are present,
		// so it is unwrapped first; any other adapter type makes the cast throw
		// ClassCastException.
		if (adapter instanceof HeaderViewListAdapter){
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return (ListItemAdapter) adapter;
	}
	
}
