/*
 * Shows one cell of a user's image album. The cell holds how long ago the image was created, its
 * like and reply counts, a new-content marker, and a 240x240 thumbnail loaded through the shared
 * small-icon cache. bindView inflates or recycles the cell and keeps its views in a holder stored
 * as the view's tag. bindData rewrites every field on each bind, because a recycled cell may still
 * show another image's values.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

/**
 * 用户相册条目
 * 
 */
public class UserImageItem extends ListItem {

    private ImageModel model;
    /**
     * Uses the default image drawable as placeholder while the thumbnail downloads.
     */
    private ImageViewLoadItem imageLoader;

    public UserImageItem(CommunityPage previousPage, ImageModel model) {
        this.model = model;

        IconsLoader iconsLoader = BitmapCacheManager.getInstance()
                .getSmallCache();
        imageLoader = new ImageViewLoadItem(this, iconsLoader);
        imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(),
                "drateno_community_default_icon_image"));
    }

    @Override
    public ItemKey getItemKey() {
        return model;
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        ImageItemViewHolder holder;
        // A null view is inflated and tagged with a new holder. Otherwise the holder already in
        // the recycled view's tag is reused.
        if (mView == null) {
            Context mContext = YoSDKManage.getInstance().getContext();
            mView = LayoutInflater.from(mContext).inflate(
                    UIUtils.getLayoutId(mContext, "drateno_community_adapter_item_user_image"),
                    null);
            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ImageItemViewHolder) mView.getTag();
        }

        bindData(holder, isScrolling);
        return mView;
    }

    private ImageItemViewHolder createHolder(View view) {
        ImageItemViewHolder viewHolder = new ImageItemViewHolder();

        viewHolder.root = view;
        Context mContext = YoSDKManage.getInstance().getContext();

        viewHolder.image = (ImageView) view.findViewById(UIUtils.getId(
                mContext, "drateno_yoping_hot_item_image"));
        viewHolder.newMsg = (ImageView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_topic_new_msg"));
        viewHolder.time = (TextView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_topic_item_create_time"));
        viewHolder.likeCount = (TextView) view
                .findViewById(UIUtils.getId(mContext, "drateno_community_image_likeview_count"));
        viewHolder.topicCount = (TextView) view
                .findViewById(UIUtils.getId(mContext, "drateno_community_image_topic_count"));

        return viewHolder;
    }

    private void bindData(ImageItemViewHolder viewHolder, boolean isScrolling) {

        if (model == null)
            return;

        Context mContext = YoSDKManage.getInstance().getContext();

        TextView name = viewHolder.time;
        String timeStr = Tools.formatTimeAgo(mContext, model.getCreateTime());
        name.setText(timeStr + "");

        TextView likeCount = viewHolder.likeCount;
        // Counts above 99 collapse to "99+", so 99 shows "99" while 100 shows "99+". The reply
        // count below follows the same rule.
        String likeCountStr = model.getLikeCount() > 99 ? "99+" : (model.getLikeCount() + "");
        likeCount.setText(likeCountStr);

        TextView topicCount = viewHolder.topicCount;
        String topicCountStr = model.getReplyCount() > 99 ? "99+" : (model.getReplyCount() + "");
        topicCount.setText(topicCountStr);

        // Reads the image modify-time checkpoint stored in shared preferences, defaulting to "0".
        // With nothing stored, any positive modify time counts as newer.
        String cacheTime = SharedPrefsHelper.getStringWithDefault(mContext, "rms_community_datacache_type", "rms_community_datacache_name_change_time_image", "0");

        // The marker shows only when the manager's status flags new images and this image was
        // modified after the checkpoint. For example, checkpoint 1000 and modify time 1500 give
        // 500 > 0, so it shows. Otherwise it is set GONE, so a recycled cell drops a stale marker.
        if (CommunityManager2.getInstance().getStatus().isNewImage() && (model.getModifyTime() - Long.parseLong(cacheTime)) > 0) {
            viewHolder.newMsg.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newMsg.setVisibility(View.GONE);
        }

        // The thumbnail is requested in its 240x240 form. The last argument is true only while the
        // list is not scrolling.
        imageLoader.load(ImageViewLoadItem.toUrl240x240(model.getUrl()),
                viewHolder.image, !isScrolling);
    }

    /**
     * Holds the cell's views so a recycled cell is refilled without repeated findViewById calls.
     */
    class ImageItemViewHolder {
        View root;
        ImageView image;
        TextView time;
        TextView likeCount;
        TextView topicCount;
        ImageView newMsg;
    }

}
