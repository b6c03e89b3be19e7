/*
 * Shows placeholder drawables unchanged in an ImageView bound to a view or list item loaded
 * through IconsLoader. It also offers helpers that build sized image URLs by appending a suffix.
 */
package com.drateno.sdk.yoping.tools;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.drateno.image.cache.PlaceholderImageBinder;
import com.drateno.sdk.YoSDKManage;
import com.drateno.util.list.ListItem;

public class ImageViewLoadItem extends PlaceholderImageBinder {
    public ImageViewLoadItem(ImageView imageView, IconsLoader iconsLoader) {
        super(imageView, iconsLoader);
    }

    public ImageViewLoadItem(ListItem adapterItem, IconsLoader iconsLoader) {
        super(adapterItem, iconsLoader);
    }

    @Override
    protected void showPlaceholder(View view) {
        ImageView iv = (ImageView) view;

        // Ids of zero or less mean no placeholder. The view is then set to a null drawable instead
        // of keeping an earlier image.
        if (getPlaceholderResId() > 0) {
            Drawable defaultdrawable = YoSDKManage.getInstance().getContext().getResources().getDrawable(getPlaceholderResId());
            iv.setImageDrawable(defaultdrawable);
        } else {
            iv.setImageDrawable(null);
        }
    }

    @Override
    protected int getPlaceholderResId() {
        return placeholderResId;
    }

    /**
     * These helpers append the suffix to the raw string, so 'a.jpg' becomes 'a.jpg_120x120', and a
     * null input yields 'null_120x120' by Java string concatenation.
     */
    public static String toUrl120x120(String imageUrl) {
        return imageUrl + "_120x120";
    }

    public static String toUrl60x60(String imageUrl) {
        return imageUrl + "_60x60";
    }

    public static String toUrl240x240(String imageUrl) {
        return imageUrl + "_240x240";
    }

    public static String toUrl1024x768(String imageUrl) {
        return imageUrl + "_1024x768";
    }
}
