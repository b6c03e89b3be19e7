/*
 * Shows one of a user's topics as a list row. The row holds the topic text, the latest reply's
 * text under a title shown only when replies exist, a new-content marker, and up to five
 * thumbnails. The constructor makes one image loader and one listener slot per image URL, while
 * createHolder builds five thumbnail views in code. bindData and setAdapter both use the smaller
 * of those two counts, so a topic with seven images shows five and one with two hides the other
 * three. Tapping a thumbnail previews that image. Tapping the row copies the model into a
 * TopicModel and opens the topic's details page from the page passed to the constructor.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.listener.UpdateListener;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserTopicModel;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.PageLauncher;
import com.drateno.sdk.yoping.page.TopicDetailsPage;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.NoClickStateImageView;

/**
 * 用户话题条目
 * 
 */
public class UserTopicItem extends ListItem {
    /**
     * Loader for the creator's head image, with the default head drawable as its placeholder.
     */
    private ImageViewLoadItem headLoader;
    /**
     * Holds one loader per image URL, in the same order as the model's URL list.
     * imageClickListeners has the same length and is filled lazily, slot by slot.
     */
    private ImageViewLoadItem[] imageLoaders;

    private UserTopicModel model;
    private View.OnClickListener[] imageClickListeners;
    private View.OnClickListener clickListener;
    private CommunityPage previousPage;
    /**
     * Passed unchanged to the details page opened when the row is tapped.
     */
    UpdateListener callback;

    public UserTopicItem(CommunityPage previousPage,
                         UserTopicModel model, UpdateListener callback) {
        this.previousPage = previousPage;
        this.model = model;
        this.callback = callback;

        // 用户头像
        IconsLoader iconsLoader = BitmapCacheManager.getInstance()
                .getSmallCache();
        headLoader = new ImageViewLoadItem(this, iconsLoader);
        headLoader.setPlaceholderResId(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(),
                "drateno_community_default_icon_head"));

        // 图片
        int len = model.getImageUrls() == null ? 0 : model.getImageUrls().size();
        imageLoaders = new ImageViewLoadItem[len];
        imageClickListeners = new View.OnClickListener[len];
        for (int i = 0; i < len; i++) {
            iconsLoader = BitmapCacheManager.getInstance().getSmallCache();
            imageLoaders[i] = new ImageViewLoadItem(this, iconsLoader);
        }
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        TopicViewHolder holder;
        // A recycled view is reused only when its tag is exactly a TopicViewHolder. A view tagged
        // with some other holder class is replaced by a freshly inflated layout rather than cast.
        if (mView == null || (mView.getTag() != null && !(TopicViewHolder.class.equals(mView.getTag().getClass())))) {
            Context mContext = YoSDKManage.getInstance().getContext();
            mView = LayoutInflater.from(mContext).inflate(ResourceLookup.getLayoutId(mContext,
                    "drateno_community_adapter_item_user_topic"), null);
            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (TopicViewHolder) mView.getTag();
        }

        bindData(holder, isScrolling);
        setAdapter(holder);
        return mView;
    }

    private TopicViewHolder createHolder(View view) {
        TopicViewHolder holder = new TopicViewHolder();

        holder.root = view;
        Context mContext = YoSDKManage.getInstance().getContext();

        holder.replyTitle = (LinearLayout) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_new_replay_title"));
        holder.newMsg = (ImageView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_topic_new_msg"));

        holder.creatorHead = (ImageView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_topic_item_creator_head"));
        holder.content = (TextView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_topic_item_content"));
        holder.replyContent = (TextView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_reply_item_content"));

        holder.imageGroup = (ViewGroup) view.findViewById(UIUtils
                .getId(mContext, "drateno_community_topic_item_image_group"));
        // Reads the thumbnail side in pixels from a dimension resource. It is used as both width
        // and height of every thumbnail.
        int wh = mContext.getResources().getDimensionPixelSize(
                ResourceIds.getDimenId(mContext,
                        "drateno_community_thumbnailimage_wh"));
        // The holder always builds exactly 5 thumbnail views; bindData and setAdapter bind at most
        // 5 image URLs.
        holder.images = new ImageView[5]; // 图片数量
        for (int i = 0; i < holder.images.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh,
                    wh);

            // Each thumbnail gets the small default image as background, center-crop scaling, and
            // the gallery spacing as margin on all four sides. Because the views are added to the
            // group in loop order, images[i] is the i-th child added.
            NoClickStateImageView imageview = new NoClickStateImageView(
                    mContext);
            imageview.setBackgroundResource(ResourceIds
                    .getDrawableId(mContext,
                            "drateno_community_default_icon_image_small"));
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            int padding = mContext.getResources()
                    .getDimensionPixelSize(
                            ResourceIds.getDimenId(mContext,
                                    "drateno_community_gallery_default_spacing"));
            lp.setMargins(padding, padding, padding, padding);
            imageview.setLayoutParams(lp);

            holder.imageGroup.addView(imageview);
            holder.images[i] = imageview;
        }
        return holder;
    }

    private void bindData(TopicViewHolder holder, boolean isScrolling) {

        if (model == null)
            return;

        holder.content.setText(model.getContent());

        // The reply text is set on every bind. Only the title's visibility depends on the reply
        // count, which hides it at zero.
        holder.replyContent.setText(model.getLastReply().getContent());

        if (model.getReplyCount() > 0) {
            holder.replyTitle.setVisibility(View.VISIBLE);
        } else {
            holder.replyTitle.setVisibility(View.GONE);
        }

        // Reads the topic modify-time checkpoint from shared preferences, defaulting to "0".
        String s = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), "rms_community_datacache_type", "rms_community_datacache_name_change_time_topic", "0");


        // Uses the same newer-than-checkpoint test as the image cells. Here the marker is hidden
        // with INVISIBLE, so it keeps its space in the layout.
        if (CommunityManager2.getInstance().getStatus().isNewTopic() && (model.getModifyTime() - Long.parseLong(s)) > 0) {
            holder.newMsg.setVisibility(View.VISIBLE);
        } else {
            holder.newMsg.setVisibility(View.INVISIBLE);
        }

        // Caps the count at the five built thumbnail views. Three URLs load images 0 to 2 and hide
        // 3 and 4, while eight URLs still load only five. The group itself is hidden when there
        // are none.
        int len = imageLoaders == null ? 0 : Math.min(imageLoaders.length, holder.images.length);
        if (len > 0) {
            holder.imageGroup.setVisibility(View.VISIBLE);
        } else {
            holder.imageGroup.setVisibility(View.GONE);
        }

        for (int i = 0; i < len; i++) {
            holder.images[i].setVisibility(View.VISIBLE);
            imageLoaders[i].load(ImageViewLoadItem.toUrl60x60(model
                    .getImageUrls().get(i)), holder.images[i], !isScrolling);
        }

        for (int i = len; i < holder.images.length; i++) {
            holder.images[i].setVisibility(View.GONE);
        }
    }

    private void setAdapter(TopicViewHolder holder) {
        // Uses the same bound as bindData, so listeners go only on thumbnails that are showing an
        // image.
        int len = imageLoaders == null ? 0 : Math.min(imageLoaders.length, holder.images.length);

        for (int i = 0; i < len; i++) {
            final int index = i;
            holder.images[i]
                    .setOnClickListener(getImageClickListener(holder, index));
        }
        holder.root.setOnClickListener(this.getTopicClickListener());
    }

    private View.OnClickListener getImageClickListener(TopicViewHolder holder, final int index) {
        // Each index gets one listener, created on first use. The captured index picks the URL,
        // and the preview receives it as stored in the model, not the 60x60 form used for the
        // thumbnail.
        if (imageClickListeners[index] == null) {
            imageClickListeners[index] = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePreviewPage page = new ImagePreviewPage(false, null, model
                            .getImageUrls().get(index));

                    PageLauncher.show(page);
                }
            };
        }
        return imageClickListeners[index];
    }

    @Override
    public ItemKey getItemKey() {
        return model;
    }

    private View.OnClickListener getTopicClickListener() {

        if (clickListener == null) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                	// The details page takes a TopicModel, so the fields are copied across one by
                	// one. The topic id is parsed from the model's key, which throws
                	// NumberFormatException if the key is not numeric. updateTopicId from
                	// getTopicId is then applied after that.
                	TopicModel tModel = new TopicModel();
                	tModel.setContent(model.getContent());
                	tModel.setCreateTime(model.getCreateTime());
                	tModel.setCreator(model.getCreator());
                	tModel.setDescription(model.getDescription());
                	tModel.setImageUrls(model.getImageUrls());
                	tModel.setTopicId(Long.parseLong(model.getKey()));
                	tModel.setLikeCount(model.getLikeCount());
                	tModel.setModifyTime(model.getModifyTime());
                	tModel.setReplyCount(model.getReplyCount());
                	tModel.updateTopicId(model.getTopicId());
                	tModel.setType(model.getType());
                	
                	
                    TopicDetailsPage page = new TopicDetailsPage(true, tModel, callback);

                    // Navigation goes through the page given to the constructor rather than the
                    // current tab.
                    previousPage.goToPage(page); // 进入帖子详细页
                }
            };
        }

        return clickListener;
    }

    /**
     * Holds the row's views, including the five thumbnail views built in createHolder, so a
     * recycled row skips the lookups.
     */
    class TopicViewHolder {
        View root;
        LinearLayout replyTitle;
        ImageView newMsg;

        ImageView creatorHead;
        TextView content;
        TextView replyContent;

        ViewGroup imageGroup;
        ImageView[] images;
    }
}
