/*
 * Shows one image full size as an item of a Gallery, fetching a 1024x768 variant through a loader
 * over the large bitmap cache. The loader's listener shows a WaitDialog when a load starts, then
 * dismisses and drops it when the load completes. Every bound view is tagged with this adapter's
 * hash code plus a suffix. findItemView searches the activity window for that tag, so
 * findSelectImageView can return this item's image view after it has been bound.
 */
package com.drateno.community.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.image.cache.LoadListener;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

public class SelectImageAdapter extends ListItem {
    private ImageViewLoadItem loader;
    private ImageModel model;
    /**
     * Null whenever no load is in progress; it is created when a load starts.
     */
    WaitDialog imageTask;
    int touchState = 0;
    PointF downPoint = new PointF();
    PointF currentPoint = new PointF();
    float scale = 1.0f;

    public SelectImageAdapter(ImageModel imageModel) {
        this.model = imageModel;
        loader = new ImageViewLoadItem(this, BitmapCacheManager.getInstance().getLargeCache());
        loader.setListener(new LoadListener() {
            @Override
            public void onLoadStart() {
                // A second start before completion reuses the existing dialog, so each adapter
                // shows at most one.
                if (imageTask == null) {
                    imageTask = new WaitDialog();
                }
                imageTask.show();
            }

            @Override
            public void onLoadComplete(Bitmap bitmap) {
                if (imageTask != null) {
                    imageTask.dismiss();
                    // Cleared so the next load start creates a new dialog.
                    imageTask = null;
                }
            }
        });

    }

    /**
     * The SDK context must be an Activity, since it is cast to one. Example: hash code 12345 is
     * searched as the tag "12345_itemview", and null is returned when no attached view has it.
     */
    public synchronized View findItemView() {
        return ((Activity) YoSDKManage.getInstance().getContext()).getWindow().getDecorView().findViewWithTag(hashCode() + "_itemview");
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        if (mView == null) {
            Context context = YoSDKManage.getInstance().getContext();
            mView = LayoutInflater.from(context).inflate(ResourceLookup.getLayoutId(context, "drateno_community_adapter_item_selectimage"), null);
            // Both -1 values are MATCH_PARENT, so each item fills the gallery.
            mView.setLayoutParams(new Gallery.LayoutParams(-1, -1));
            mView.setTag(hashCode() + "_itemview");
        } else {
            // Retagging a recycled view makes it answer to this adapter instead of its previous
            // owner.
            mView.setTag(hashCode() + "_itemview");
        }
        loadImage(mView, isScrolling);
        return mView;
    }

    private void loadImage(View itemView, boolean isScrolling) {
        // The model must be non-null here, because its URL is read without a check.
        String toUrl1024x768 = ImageViewLoadItem.toUrl1024x768(this.model.getUrl());
        loader.load(toUrl1024x768, (ImageView) itemView.findViewById(ResourceIds.getIdId(YoSDKManage.getInstance().getContext(), "drateno_community_selectimage_view")));
    }

    /**
     * Returns null when no view bound by this adapter is attached to the window.
     */
    public ImageView findSelectImageView() {
        View itemView = findItemView();
        return itemView != null ? (ImageView) itemView.findViewById(ResourceIds.getIdId(YoSDKManage.getInstance().getContext(), "drateno_community_selectimage_view")) : null;
    }

    @Override
    public ItemKey getItemKey() {
        return this.model;
    }
}
