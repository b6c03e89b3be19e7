/*
 * Binds a remote image to either a list item or an ImageView, leaving the drawing to subclasses
 * through showLoadState, showBitmap, showPlaceholder and getImageView. Each binder owns one
 * ImageState whose listener is built in init and handed to BitmapLoader. load checks the cache,
 * draws, and queues a background load only when the state allows it. The loader delivers
 * completion on the UI thread, where the listener updates the state and either refreshes the
 * adapter row or sets the bitmap on the view.
 */
package com.drateno.image.cache;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.YoSDKManage;
import com.drateno.util.list.ListItem;

public abstract class ImageBinder {
	private boolean touchFeedbackEnabled;
	protected ImageView imageView;
	private ListItem adapterItem;
	private BitmapLoader loader;
	private LoadListener listener;
	private OnTouchListener touchListener;
	protected int placeholderResId;
	protected ImageState state;

	public ImageBinder(ListItem adapterItem, BitmapLoader loader) {
		this.adapterItem = adapterItem;
		this.loader = loader;
		init();
	}

	public ImageBinder(ImageView imageView, BitmapLoader loader) {
		this.imageView = imageView;
		this.loader = loader;
		init();
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	public void setPlaceholderResId(int replaceResId) {
		this.placeholderResId = replaceResId;
	}

	/**
	 * A non-positive id means none was set, so the drawable is looked up by name once and kept in
	 * the field.
	 */
	protected int getPlaceholderResId() {
		if (placeholderResId <= 0) {
			placeholderResId = ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_placeholder_icon");
		}
		return placeholderResId;
	}

	private void init() {
		state = new ImageState();
		// BitmapLoader.load calls onLoadStart before queuing, so loading is already true if load
		// runs again for this binder before completion, and canRetry then blocks a second request.
		state.setListener(new LoadListener() {

			public void onLoadStart() {
				if (listener != null) {
					listener.onLoadStart();
				}
				state.setLoading(true);
			}

			public void onLoadComplete(Bitmap bitmap) {
				if (listener != null) {
					listener.onLoadComplete(bitmap);
				}
				state.setLoading(false);
				if (bitmap != null) {
					state.setSuccess(true);
					// A list row is redrawn through its adapter rather than set directly; a null
					// bitmap leaves success false so a later load tries again.
					if (adapterItem != null) {
						if (adapterItem.getAdapter() != null) {
							adapterItem.getAdapter().refreshItemView(adapterItem.getOrderId());
							onImageLoaded();
						}
					} else if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						onImageLoaded();
					}
				}
			}
		});
	}

	protected void onImageLoaded() {
	}

	public boolean load(String url, View imageSwitch) {
		return load(url, imageSwitch, true);
	}

	/**
	 * Load view according to the image state
	 * 
	 * @param url
	 * @param imageSwitch
	 * @param isLoadFromNetOrSdCard
	 * @return whether the bitmap was already cached
	 */
	public boolean load(String url, View imageSwitch, boolean isLoadFromNetOrSdCard) {
		Bitmap bitmap = loader.getFromCache(url);
		boolean hasCache = bitmap != null;

		showLoadState(imageSwitch, hasCache);
		applyTouch(imageSwitch);
		// Until the first callback marks success, even a cached bitmap gets the placeholder and a
		// queued load; that load hits the cache and completes quickly, and later calls draw the
		// cached bitmap directly.
		if (!state.isSuccess() || bitmap == null) {
			showPlaceholder(imageSwitch);
			// load the bitmap.
			if (isLoadFromNetOrSdCard) {
				if (state.canRetry()) {
					loader.load(url, state.getListener());
				}
			}
		} else {
			showBitmap(imageSwitch, bitmap);
		}
		return hasCache;
	}

	protected abstract void showLoadState(View imageSwitcher, boolean hasCache);

	protected abstract void showBitmap(View imageSwitcher, Bitmap bitmap);

	protected abstract void showPlaceholder(View imageSwitcher);

	private void applyTouch(View imageSwitcher) {
		if (touchFeedbackEnabled) {
			imageSwitcher.setOnTouchListener(getTouchListener());
		}
	}

	private OnTouchListener getTouchListener() {
		if (touchListener == null) {
			touchListener = new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					ImageView image = getImageView(v);
					int action = event.getAction();
					// Halves the drawable's alpha while pressed and restores it on release or
					// cancel; returning false leaves the event to the view's other handlers.
					if (action == MotionEvent.ACTION_DOWN) {
						image.getDrawable().setAlpha(128);
						v.invalidate();
					} else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_OUTSIDE
							|| action == MotionEvent.ACTION_CANCEL) {
						image.getDrawable().setAlpha(255);
						v.invalidate();
					}
					return false;
				}
			};
		}
		return touchListener;
	}

	protected abstract ImageView getImageView(View v);
}
