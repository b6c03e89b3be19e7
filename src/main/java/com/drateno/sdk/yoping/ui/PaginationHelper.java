/*
 * Drives load-more paging for a Gallery or AbsListView. It hooks the view's selection or scroll
 * callbacks and calls onLoadMore when the user nears the end. The caller must first report success
 * with setLoadSuccess(true), then call onPageLoaded after each request so that loading is cleared.
 * Paging state lives in a swappable PageInfo, so several data sets can share one view. For list
 * views it also passes scroll and idle state to the ListItemAdapter.
 */
package com.drateno.sdk.yoping.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.util.list.ListItemAdapter;

public class PaginationHelper {
	
	/**
	 * The active state. defaultPageInfo is created in init and restored by resetPageInfo.
	 */
	private PageInfo pageInfo;
	private PageInfo defaultPageInfo;
	/**
	 * loaded starts false, so no page is requested automatically until setLoadSuccess(true) is
	 * called.
	 */
	public class PageInfo {
		
		private int pageCount = 0;
		private long lastRequestTime;
		private boolean loaded;
		private boolean endReached;
		private boolean failed;
		
		private void nextPage() {
			pageCount++;
		}
		
		private void setLastRequestTime(long lastRequestTime) {
			this.lastRequestTime = lastRequestTime;
		}
		
		public int getPageCount() {
			return pageCount;
		}
		
		public long getLastRequestTime() {
			return lastRequestTime;
		}
		
		/**
		 * This does not clear loaded or failed, so a reset PageInfo keeps its earlier success or
		 * failure flags.
		 */
		public void reset() {
			pageCount = 0;
			lastRequestTime = 0;
			endReached = false;
		}
		
		private void markEndReached() {
			this.endReached = true;
		}
		
		private void markFailed() {
			this.failed = true;
		}
	}
	
	private PaginationListener listener;
	private AdapterView adapterView;
	/**
	 * Blocks duplicate onLoadMore calls while a request is pending. Only onPageLoaded clears it.
	 */
	private boolean loading;
	
	public PaginationHelper(AdapterView adapterView, PaginationListener listener) {
		this.adapterView = adapterView;
		this.listener = listener;
		
		init();
	}
	
	/**
	 * Drops the view, listener and page state. The scroll callbacks stay attached to the view.
	 */
	public void release() {
		this.adapterView = null;
		this.defaultPageInfo = null;
		this.listener = null;
		this.pageInfo = null;
	}
	
	private void init() {
		defaultPageInfo = new PageInfo();
		pageInfo = defaultPageInfo;
		
		attachScrollListener();
	}
	
	private boolean scrolling;
	
	@SuppressWarnings("deprecation")
	private void attachScrollListener() {
		// Without a listener no callback is attached at all, so paging never triggers.
		if (listener != null) {
			
			if (this.adapterView instanceof Gallery) {
				final Gallery gallery = (Gallery) this.adapterView;
				// The existing listener is wrapped and still called first, so the gallery's own
				// selection handling is kept.
				final AdapterView.OnItemSelectedListener oldListener = 
						gallery.getOnItemSelectedListener();
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@SuppressWarnings("rawtypes")
					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view, int position,
							long id) {
						if (oldListener != null) {
							oldListener.onItemSelected(parent, view, position, id);
						}
						
						int count = gallery.getCount();
						// Example: with count 20, selecting position 17 leaves 3, so the next page
						// is requested.
						if (count - position <= 3) {
							loadNextPageIfNeeded();
						}
					}

					@SuppressWarnings("rawtypes")
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if (oldListener != null) {
							oldListener.onNothingSelected(parent);
						}
					}
					
				});
			} else if (this.adapterView instanceof AbsListView) {
				AbsListView absListView = (AbsListView) this.adapterView;
				absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						switch (scrollState) {
							case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
								updateScrolling(view, true);
								break;
							case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
								updateScrolling(view, false);
								
								// Once scrolling stops, the adapter redraws its visible rows,
								// which it may have skipped during the fling.
								ListItemAdapter adapter = ListItemAdapter.fromAdapterView(view);
								if(adapter != null)
									adapter.refreshVisibleViews();
								break;
						}
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Example: total 20, first visible 15 and 4 visible leaves 1 unseen item,
						// so loading starts. Lists of 2 or fewer items never page.
						if (totalItemCount > 2) {
							int left = totalItemCount - (firstVisibleItem + visibleItemCount);
							if (left < 2) {
								loadNextPageIfNeeded();
							}
						}
					}
					
				});
			}
		}
	}
	
	
	private void updateScrolling(AbsListView view, boolean scrolling) {
		// The adapter is told only when the state actually flips, not on every scroll event.
		if (this.scrolling != scrolling) {
			this.scrolling = scrolling;

			ListItemAdapter adapter = ListItemAdapter.fromAdapterView(view);
			if (adapter != null) {
				adapter.setScrolling(this.scrolling);
			}
		}
	}
	
	public boolean canLoadMore() {
		// Loading needs all four conditions: no request pending, end not reached, no failure, and
		// an initial success reported.
		return !loading && !pageInfo.endReached && !pageInfo.failed && pageInfo.loaded;
	}
	
	private void loadNextPageIfNeeded() {
		if (canLoadMore()) {
			setLoading(true);
			
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}
	
	public void onPageLoaded(Pagination pagination, int pageSize) {
		// A null pagination counts as a failure. It sets failed, which blocks further loads until
		// refresh or setLoadSuccess(true).
		if(pagination != null) {
			pageInfo.nextPage();
			pageInfo.setLastRequestTime(pagination.getLastRequestTime());
			pageInfo.failed = false;
			int returnListSize = pagination.getListSize();
			int totalListSize = pagination.getListCount();
			// Example with pageSize 10: 7 returned means end. 10 returned with a total of 10 also
			// means end. 10 returned with a total of 35 means more pages.
			if (returnListSize == 0 || returnListSize < pageSize
					|| totalListSize == 0 || totalListSize <= pageSize) {
				pageInfo.markEndReached();
			}
			if (listener != null) {
				// The same end condition is recomputed for the listener, so onLoadFinished matches
				// pageInfo.endReached after this call.
				boolean endReached = returnListSize==0 || 
						(returnListSize<pageSize) || totalListSize == 0 || totalListSize <= pageSize;
				listener.onLoadFinished( endReached );
			}
		}else {
			pageInfo.markFailed();
		}
		// Loading is cleared on both success and failure, so the next scroll can try again.
		setLoading(false);
	}
	
	public void setLoadSuccess(boolean issuccess){
		if(issuccess){
			pageInfo.loaded = true;
			pageInfo.failed = false;
		}
	}
	
	public void refresh() {
		// Clears only the failure. A load still needs loaded to be true and the end not yet
		// reached.
		pageInfo.failed = false;
		loadNextPageIfNeeded();
	}
	
	/**
	 * The new PageInfo keeps its own counters. Switching back later resumes from where that one
	 * stopped.
	 */
	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}
	
	public void resetPageInfo(){
		pageInfo = defaultPageInfo;
	}
	
	public PageInfo getPageInfo() {
		return pageInfo;
	}
	
	private synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	public static interface PaginationListener {
		void onLoadMore();
		void onLoadFinished(boolean endReached);
	}
	
	/**
	 * Creates a fresh PageInfo for setPageInfo. Its loaded flag is false, so it needs
	 * setLoadSuccess(true) before it can page.
	 */
	public PageInfo newPageInfo(){
		return new PageInfo();
	}
	
}
