/*
 * Draws a binder's states on a plain ImageView: every View argument is cast to ImageView, a cached
 * bitmap is set directly, and otherwise the drawable from getPlaceholderResId is shown.
 */
package com.drateno.image.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.drateno.sdk.YoSDKManage;
import com.drateno.util.list.ListItem;

public class PlaceholderImageBinder extends ImageBinder {
	public PlaceholderImageBinder(ListItem adapterItem, BitmapLoader loader) {
		super(adapterItem, loader);
	}

	public PlaceholderImageBinder(ImageView imageView, BitmapLoader loader) {
		super(imageView, loader);
	}

	@Override
	protected void showLoadState(View imageSwitch, boolean bitmapIsLoaded) {
		// Only the no-cache case draws here; ImageBinder.load then chooses between the bitmap and
		// the placeholder.
		if (!bitmapIsLoaded)
			showPlaceholder(imageSwitch);
	}

	@Override
	protected void showBitmap(View imageSwitcher, Bitmap bitmap) {
		ImageView zoomImage = (ImageView) imageSwitcher;
		zoomImage.setImageBitmap(bitmap);
	}

	@Override
	protected void showPlaceholder(View imageSwitcher) {
		ImageView imageView = (ImageView) imageSwitcher;

		Drawable defaultdrawable = YoSDKManage.getInstance().getContext().getResources().getDrawable(getPlaceholderResId());
		imageView.setImageDrawable(defaultdrawable);
	}

	@Override
	protected ImageView getImageView(View v) {
		return (ImageView) v;
	}
}
