/*
 * Shows one game as a single rounded icon in a list row. The constructor builds an image loader on
 * the small bitmap cache and overrides its showBitmap so every loaded bitmap is rounded before
 * display. bindView reuses or inflates the row, keeps its ImageView in a PlayerHolder stored as
 * the tag, and bindData loads the icon at 60x60. The model itself is returned as the item's key.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.SDKUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

public class PlayerItem extends ListItem {
	/**
	 * Also returned by getItemKey, so it identifies this row to the list.
	 */
	protected GameModel model;
	private ImageViewLoadItem imageLoader;

	public PlayerItem(GameModel model) {
		this.model = model;
		BitmapCacheManager.getInstance();
		IconsLoader loader = BitmapCacheManager.getSmallCache();
		// Each bitmap the loader delivers is passed through SDKUtils.roundBitmap with radius 7.0f
		// before being set; the default icon set directly in bindData does not go through this
		// path.
		this.imageLoader = new ImageViewLoadItem(this, loader) {
			@Override
			protected void showBitmap(View imageView, Bitmap bitmap) {
				ImageView iv = (ImageView) imageView;
				iv.setImageBitmap(SDKUtils.roundBitmap(bitmap, 7.0f));
			}
		};

		this.imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(
				YoSDKManage.getInstance().getContext(),
				"drateno_community_default_icon_app"));
	}

	@Override
	public ItemKey getItemKey() {
		return model;
	}

	@Override
	public View bindView(View view, boolean isScrolling) {
		PlayerHolder holder;

		// A null view means no recycled row is available; the inflated row keeps its holder as its
		// tag for later reuse.
		if (view == null) {
			Context mContext = YoSDKManage.getInstance().getContext();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(ResourceIds.getLayoutId(mContext,
					"drateno_yoping_hot_item_player_layout"), null);

			holder = createHolder(view);
			view.setTag(holder);
		} else {
			holder = (PlayerHolder) view.getTag();
		}

		bindData(holder, isScrolling);
		bindListeners(holder);

		return view;
	}

	private PlayerHolder createHolder(View view) {
		PlayerHolder holder = new PlayerHolder();
		holder.icon = (ImageView) view.findViewById(ResourceIds.getIdId(
				YoSDKManage.getInstance().getContext(),
				"drateno_yoping_hot_item_player_iv"));
		return holder;
	}

	private void bindData(PlayerHolder viewHolder, boolean isScrolling) {
		if (model == null || viewHolder == null) {
			return;
		}

		// A null or empty icon URL skips loading and shows the default app icon, so a recycled row
		// does not keep the previous icon.
		if (model.getIconUrl() != null && !"".equals(model.getIconUrl())) {
			// toUrl60x60 rewrites the URL before loading.
			imageLoader.load(ImageViewLoadItem.toUrl60x60(model.getIconUrl()),
					viewHolder.icon, !isScrolling);
		} else {
			viewHolder.icon.setImageResource(ResourceIds.getDrawableId(
					YoSDKManage.getInstance().getContext(),
					"drateno_community_default_icon_app"));
		}
	}

	/**
	 * Intentionally empty: this row attaches no click handling.
	 */
	private void bindListeners(PlayerHolder viewHolder) {
	}

	protected class PlayerHolder {
		ImageView icon;
	}
}
