/*
 * Binds one image post's data into a recycled list row. The row shows the picture, author name,
 * description, relative publish time, like and reply counts, and the author's avatar, and a tap on
 * the avatar opens that author's profile page. bindView inflates a row or reuses one, keeping a
 * holder of looked-up views in the row's tag, then calls bindData to fill the views and setAdapter
 * to attach the avatar click. The picture loads through this item's loader over the normal cache,
 * and the avatar loads separately through the small cache.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.util.Logger;
import com.drateno.image.cache.LoadListener;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;

/**
 * A list item for one ImageModel, holding the model, the page used for navigation and the loader
 * for the main picture.
 */
public class ScreenshotImageItem extends ListItem {

    private static final String TAG = ScreenshotImageItem.class.getSimpleName();

    /**
     * view holder class for ListItem
     */
    class ImageViewHolder {
        ImageView image;
        TextView authorName;
        TextView description;
        TextView publishTime;
        TextView likeCount;
        TextView replyCount;
        ImageView authorAvatar;
    }

    /**
     * Page whose goToPage opens the author's profile when the avatar is clicked.
     */
    private CommunityPage pageBase;
    /**
     * Model shown by this row; when it is null, bindData writes nothing and the avatar click does
     * nothing.
     */
    private ImageModel item;

    /**
     * Loader built over the normal bitmap cache and tied to this item; it fills the main picture
     * in bindData.
     */
    private ImageViewLoadItem imageLoader;

    public ScreenshotImageItem(CommunityPage ypPageBase, ImageModel item, int itemWidth) {
        this.item = item;
        pageBase = ypPageBase;

        IconsLoader normalCache = BitmapCacheManager.getInstance().getNormalCache();
        this.imageLoader = new ImageViewLoadItem(this, normalCache);
    }

    @Override
    public View bindView(View convertView, boolean isScrolling) {
        // getItemId dereferences item, so the key is only read when item is non-null; otherwise
        // null is logged.
        Logger.debug(TAG, "getView=" + (item != null ? getItemId() : null));

        ImageViewHolder viewHolder = null;
        // A null convertView means the list has no row to recycle, so a new one is inflated and
        // its holder is stored as the view's tag for later reuse.
        if (convertView == null) {
            Logger.debug(TAG, "convertView is  null");
            Context mContext = YoSDKManage.getInstance().getContext();
            convertView = LayoutInflater.from(mContext)
                    .inflate(ResourceLookup.getLayoutId(mContext, "drateno_community_adapter_item_image"), null);

            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            Logger.debug(TAG, "convertView is not null");
            // A recycled row already carries the holder that createViewHolder stored in its tag,
            // so the views are not looked up again.
            viewHolder = (ImageViewHolder) convertView.getTag();
        }

        // Data is bound before the click listener so both always refer to this item, even when the
        // row last showed another one.
        bindData(viewHolder, isScrolling);
        setAdapter(viewHolder);
        return convertView;
    }

    /**
     * Create view holder for this ListItem
     *
     * @param convertView layout of this ListItem
     * @return view holder
     */
    private ImageViewHolder createViewHolder(View convertView) {
        // Each child view is found by resource name resolved at runtime against the SDK context.
        ImageViewHolder viewHolder = new ImageViewHolder();
        Context mContext = YoSDKManage.getInstance().getContext();

        viewHolder.image = (ImageView) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_image_imageview"));
        viewHolder.authorName = (TextView) convertView.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_image_author_name"));
        viewHolder.description = (TextView) convertView.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_image_description"));
        viewHolder.publishTime = (TextView) convertView.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_image_publishtime"));
        viewHolder.authorAvatar = (ImageView) convertView.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_image_author_avatar"));
        viewHolder.likeCount = (TextView) convertView.findViewById(ResourceIds.getIdId(mContext, "drateno_kt_image_like"));
        viewHolder.replyCount = (TextView) convertView.findViewById(ResourceIds.getIdId(mContext, "drateno_kt_image_reply_count"));

        return viewHolder;
    }

    private void bindData(ImageViewHolder viewHolder, boolean isScrolling) {
        
        if (item !=  null) {
            // The main picture is requested at its 240x240 URL variant, with the loader told
            // whether the list is at rest (not scrolling).
            Context mContext = YoSDKManage.getInstance().getContext();

            // update image
            imageLoader.load(ImageViewLoadItem.toUrl240x240(item.getUrl()), viewHolder.image, !isScrolling);

            // update content
            viewHolder.authorName.setText(item.getCreator().getNickName());
            viewHolder.description.setText(item.getContent());
            viewHolder.publishTime.setText("" + Tools.formatTimeAgo(mContext, item.getCreateTime()));
            // Counts above 99 are capped for display: 150 shows "99+", and 42 shows "42". The
            // reply count below follows the same rule.
            viewHolder.likeCount.setText(item.getLikeCount()>99 ? "99+" : "" + item.getLikeCount());
            viewHolder.replyCount.setText(item.getReplyCount()>99 ? "99+" : "" + item.getReplyCount());

            // update the head
            if (item.getCreator().getHeadUrl() != null && !"".equals(item.getCreator().getHeadUrl())) {
                // Only a non-null, non-empty head URL reaches here; it is converted to its 60x60
                // variant before loading.
                final String headUrl = ImageViewLoadItem.toUrl60x60(item.getCreator().getHeadUrl());
                // The avatar view is tagged with the URL it waits for, and the callback writes only
                // while the tag still matches, so a view recycled for another row keeps that row's
                // avatar.
                viewHolder.authorAvatar.setTag(headUrl);
                BitmapCacheManager.getInstance().getSmallCache().load(headUrl, new LoadListener() {
                    @Override
                    public void onLoadStart() {
                        // no need to show anything
                    }

                    @Override
                    public void onLoadComplete(Bitmap bitmap) {
                        if (!headUrl.equals(viewHolder.authorAvatar.getTag())) {
                            return;
                        }
                        // A failed or empty load falls back to the default head drawable.
                        if (bitmap == null) {
                            viewHolder.authorAvatar.setImageResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
                        } else {
                            viewHolder.authorAvatar.setImageBitmap(bitmap);
                        }

                        // The rounded white background is applied whether the bitmap or the
                        // default was set.
                        viewHolder.authorAvatar.setBackgroundResource(ResourceIds.getDrawableId(mContext, "drateno_community_corner_bg_white"));
                    }
                });
            } else {
                // bind default head image
                viewHolder.authorAvatar.setTag(null);
                // The tag was cleared just above, so a callback still pending for this view's
                // earlier URL fails its tag check and cannot overwrite the default head.
                viewHolder.authorAvatar.setImageResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
            }
        }
    }

    /**
     * Set click listener
     *
     * @param viewHolder View holder
     */
    private void setAdapter(ImageViewHolder viewHolder) {
        // The picture's touch listener is cleared on every bind.
        viewHolder.image.setOnTouchListener(null);
        // A new listener is attached on each bind, so the recycled avatar view always opens the
        // creator of the item bound last.
        viewHolder.authorAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no model there is no creator to show, so the click is ignored.
                if (item != null) {
                    UserModel2 userModel = item.getCreator();
                    CommunityPage profilePage = new UserProfilePage(true, userModel);
                    pageBase.goToPage(profilePage);
                }
            }
        });
    }

    @Override
    public ItemKey getItemKey() {
        // The image model itself serves as this row's key.
        return item;
    }

    /**
     * Dereferences item without a check; bindView only calls this after confirming item is
     * non-null.
     */
    public String getItemId() {
        return item.getKey();
    }
}
