/*
 * Binds an image through the given IconsLoader, showing a placeholder resource or a loaded bitmap,
 * each passed through BitmapUtils.getRoundedBitmap before display. The base PlaceholderImageBinder
 * decides when each method runs.
 */
package com.drateno.sdk.yoping.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.drateno.image.cache.BitmapUtils;
import com.drateno.image.cache.PlaceholderImageBinder;
import com.drateno.sdk.YoSDKManage;
import com.drateno.util.list.ListItem;

public class BitmapLoadItem extends PlaceholderImageBinder {
	public BitmapLoadItem(ListItem adapterItem, IconsLoader iconsLoader) {
		super(adapterItem, iconsLoader);
	}

	@Override
	protected void showPlaceholder(View view) {
		ImageView iv = (ImageView) view;

		// An id of zero or less means no placeholder, so the view is cleared. Otherwise the cast
		// below needs the resource to be a BitmapDrawable.
		if (getPlaceholderResId() > 0) {
			Drawable defaultdrawable = YoSDKManage.getInstance().getContext().getResources().getDrawable(getPlaceholderResId());
			BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
			Bitmap bm = bd.getBitmap();
			iv.setImageBitmap(BitmapUtils.getRoundedBitmap(bm));
		} else {
			iv.setImageDrawable(null);
		}
	}

	@Override
	protected void showBitmap(View view, Bitmap bitmap) {
		ImageView iv = (ImageView) view;
		iv.setImageBitmap(BitmapUtils.getRoundedBitmap(bitmap));
	}

	@Override
	protected int getPlaceholderResId() {
		return placeholderResId;
	}

}
