/*
 * Binds one image entry of a community feed to a cell view. The cell is inflated once, and its
 * three child views are kept in a holder stored as the view's tag. Each bind resizes the cell,
 * loads the background image and the creator's head or falls back to default drawables, sets the
 * caption, and attaches a head click listener. The constructors build two loaders, one over the
 * small bitmap cache for heads and one over the normal cache for images, each with its own
 * placeholder. Tapping the head calls HorizontalListView.setTouchEnabled(false) and opens the
 * creator's profile through the page given at construction.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.HorizontalListView;

public class HotImageAdapter extends ListItem {
    private ImageViewLoadItem headLoader;
    private ImageViewLoadItem imageLoader;
    private ImageModel model;
    private ViewGroup parentView;
    /**
     * Page that the head click navigates from; it is set by the four-argument constructor.
     */
    CommunityPage previousPage;
    /**
     * Both sizes are written straight into the cell's layout params on every bind, so they are in
     * pixels.
     */
    private int itemHeight;
    private int itemWidth;

    /**
     * The other constructors chain to this one; it sets nothing itself.
     */
    public HotImageAdapter() {
    }

    public HotImageAdapter(ImageModel model, CommunityPage ypHotPage, ViewGroup viewGroup, int itemW) {
        this();
        this.model = model;
        this.parentView = viewGroup;
        this.previousPage = ypHotPage;
        // The cell is itemW square; the five-argument constructor then sets its own width and
        // height.
        this.itemWidth = this.itemHeight = itemW;
        // The SDK's shared context is used only to resolve the placeholder drawable ids by name.
        Context context = YoSDKManage.getInstance().getContext();
        headLoader = new ImageViewLoadItem(this, BitmapCacheManager.getInstance().getSmallCache());
        headLoader.setPlaceholderResId(ResourceIds.getDrawableId(context, "drateno_community_default_icon_head"));
        imageLoader = new ImageViewLoadItem(this, BitmapCacheManager.getInstance().getNormalCache());
        imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(context, "drateno_community_default_icon_image"));
    }

    public HotImageAdapter(ImageModel imageModel, CommunityPage ypHotPage, HorizontalListView horizontalListView, int imageItemWidth, int imageItemHeight) {
        // Chains to the four-argument constructor, then sets the given width and height.
        this(imageModel, ypHotPage, horizontalListView, imageItemWidth);
        // Example: widths 200 and height 150 go first through the four-argument call, which sets
        // both sizes to 200, and then the height becomes 150.
        this.itemHeight = imageItemHeight;
        this.itemWidth = imageItemWidth;
    }

    /**
     * Returns the recycled view or a freshly inflated one, with this item's size, content and
     * listener applied in that order.
     */
    @Override
    public View bindView(View convertView, boolean isScrolling) {
        ImageViewHolder imageViewHolder;
        if (convertView == null) {
            Context context = YoSDKManage.getInstance().getContext();
            // Inflating against the parent with attachToRoot false supplies layout params, which
            // the size lines below rely on being non-null.
            convertView = LayoutInflater.from(context).inflate(UIUtils.getLayoutId(context, "drateno_yoping_hot_item_image_layout"), parentView, false);
            imageViewHolder = new ImageViewHolder();
            imageViewHolder.imageBg = (ImageView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_item_image_bg"));
            imageViewHolder.headImage = (ImageView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_item_image_head"));
            imageViewHolder.messageView = (TextView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_item_image_msg"));
            convertView.setTag(imageViewHolder);
        } else {
            // A recycled view must have been inflated by this method, because its tag is cast to
            // the holder type.
            imageViewHolder = (ImageViewHolder) convertView.getTag();
        }
        // Size is set on every bind, so a recycled view takes this item's width and height.
        convertView.getLayoutParams().width = this.itemWidth;
        convertView.getLayoutParams().height = this.itemHeight;
        bindViewHolder(imageViewHolder, isScrolling);
        bindListeners(imageViewHolder);
        return convertView;
    }

    /**
     * A null model leaves every child view as it was, so a recycled cell keeps the previous item's
     * content.
     */
    private void bindViewHolder(ImageViewHolder imageViewHolder, boolean isScrolling) {
        boolean z = true;
        if (this.model != null) {
            // Skips loading when the URL is null or empty and shows the default image instead, so a
            // recycled view does not keep the previous item's background image.
            if (!(this.model.getUrl() == null || "".equals(this.model.getUrl()))) {
                // The URL is turned into a 120x120 variant by toUrl120x120, and the scrolling flag
                // is passed inverted as the loader's last argument.
                this.imageLoader.load(ImageViewLoadItem.toUrl120x120(this.model.getUrl()), imageViewHolder.imageBg, !isScrolling);
            } else {
                imageViewHolder.imageBg.setImageResource(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_image"));
            }
            // A model without a creator, like one without a head URL, shows the default head.
            if (this.model.getCreator() == null || this.model.getCreator().getHeadUrl() == null || "".equals(this.model.getCreator().getHeadUrl())) {
                imageViewHolder.headImage.setImageResource(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_head"));
            } else {
                ImageViewLoadItem imageViewLoadItem = this.headLoader;
                String toUrl60x60 = ImageViewLoadItem.toUrl60x60(this.model.getCreator().getHeadUrl());
                ImageView imageView = imageViewHolder.headImage;
                // z starts true and becomes false while scrolling, so the head loader gets the
                // same !isScrolling value as the image loader.
                if (isScrolling) {
                    z = false;
                }
                imageViewLoadItem.load(toUrl60x60, imageView, z);
            }
            imageViewHolder.messageView.setText(this.model.getContent());
        }
    }

    /**
     * A new listener is created on each bind and replaces the one set on the recycled view.
     */
    private void bindListeners(ImageViewHolder imageViewHolder) {
        imageViewHolder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HorizontalListView.setTouchEnabled(false);
                // The model field is read when the click happens, so the profile shown is for the
                // item last bound to this adapter.
                UserProfilePage ypProfilePage = new UserProfilePage(true, model.getCreator());
                previousPage.goToPage(ypProfilePage);
            }
        });
    }

    @Override
    public ItemKey getItemKey() {
        // The model itself serves as the list key, so items are identified by their ImageModel.
        return this.model;
    }

    /**
     * Holds the looked-up child views so findViewById runs only when a cell is inflated.
     */
    class ImageViewHolder {
        public ImageView headImage;
        public ImageView imageBg;
        public TextView messageView;

        ImageViewHolder() {
        }
    }
}
