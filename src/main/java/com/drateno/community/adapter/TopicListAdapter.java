/*
 * Renders one community topic as a list row with the creator's avatar and name, the relative
 * creation time, the reply count, the text content and up to five image thumbnails. bindView
 * inflates or reuses the row view with a ViewHolder tag. bindData then fills the views and starts
 * image loads, and bindListeners attaches clicks. Clicking the avatar opens the creator's profile,
 * a thumbnail opens ImagePreviewPage for that image, and clicking the row itself opens
 * TopicDetailsPage. Profile and details navigation both go through the CommunityPage given to the
 * constructor.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.PageLauncher;
import com.drateno.sdk.yoping.page.TopicDetailsPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.NoClickStateImageView;

public class TopicListAdapter extends ListItem {

    /**
     * Page through whose goToPage the profile and details pages are opened.
     */
    private CommunityPage previousPage;
    /**
     * Created on first use and reused for every later bind of this item.
     */
    private OnClickListener itemClickListener;
    private TopicModel model;

    private OnClickListener[] imageClickListeners;
    /**
     * Loads the creator's avatar; its toUrl60x60 also builds every thumbnail URL.
     */
    private ImageViewLoadItem avatarLoader;
    /**
     * One loader per image URL, indexed like model.getImageUrls(); bindData uses at most the first
     * five.
     */
    private ImageViewLoadItem[] imageLoaders;

    /**
     * Shared by all instances and reassigned by each constructor from the same string resource;
     * bindData formats the reply count into it.
     */
    private static String replyNumFormat;

    /**
     * A null model, or an image list of null or empty, gives zero loaders, and the image row is
     * then hidden.
     */
    public TopicListAdapter(CommunityPage previousPage, TopicModel model) {
        this.previousPage = previousPage;
        this.model = model;
        Context mContext = YoSDKManage.getInstance().getContext();

        IconsLoader iconsLoader = BitmapCacheManager.getInstance().getSmallCache();
        avatarLoader = new ImageViewLoadItem(this, iconsLoader);
        // The default head is set as the loader's placeholder, and bindData also sets it directly
        // when there is no avatar URL.
        avatarLoader.setPlaceholderResId(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));

        int len = (model == null || model.getImageUrls() == null) ? 0 : model.getImageUrls().size();
        imageLoaders = new ImageViewLoadItem[len];
        imageClickListeners = new OnClickListener[len];
        for (int i = 0; i < len; i++) {
            iconsLoader = BitmapCacheManager.getInstance().getSmallCache();
            imageLoaders[i] = new ImageViewLoadItem(this, iconsLoader);
        }

        replyNumFormat = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_topicreply_num_show"));
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        // Only a view whose tag is exactly this class's ViewHolder is reused. A view tagged by
        // GamePromotionAdapter's ViewHolder is a different class and gets a fresh inflation.
        ViewHolder holder;
        // Inflate a new view unless the given one can be reused
        if (mView == null || (mView.getTag() != null && false == ViewHolder.class.equals(mView.getTag().getClass()))) {
            Context mContext = YoSDKManage.getInstance().getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mView = inflater.inflate(ResourceLookup.getLayoutId(mContext, "drateno_community_adapter_item_topic"), null);

            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder) mView.getTag();
        }
        // Listeners are rebound on each call because a recycled view may still carry handlers that
        // point at another topic.
        bindData(holder, isScrolling);
        bindListeners(holder);
        return mView;
    }

    /**
     * Builds exactly five thumbnail views per row. bindData and bindListeners show at most five of
     * the topic's images.
     */
    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.itemView = view;
        Context mContext = YoSDKManage.getInstance().getContext();
        holder.avatar = (ImageView) view.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_item_creator_head"));
        holder.creatorName = (TextView) view.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_item_creator_name"));
        holder.createTime = (TextView) view.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_item_create_time"));
        holder.replyNum = (TextView) view.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_item_reply_num"));
        holder.content = (TextView) view.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_item_content"));
        holder.imageGroup = (ViewGroup) view.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_item_image_group"));

        // Side length in pixels of each square thumbnail.
        int wh = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_thumbnailimage_wh"));
        holder.images = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
            // Thumbnails here are NoClickStateImageView, while the promotion row uses plain
            // ImageView.
            NoClickStateImageView imageview = new NoClickStateImageView(mContext);
            imageview.setBackgroundResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_image_small"));
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int padding = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_gallery_default_spacing"));
            lp.setMargins(padding, padding, padding, padding);
            imageview.setLayoutParams(lp);
            holder.imageGroup.addView(imageview);
            holder.images[i] = imageview;
        }
        return holder;
    }

    /**
     * A topic without a creator shows no name and the default head, so a recycled row does not
     * keep the previous topic's creator.
     */
    private void bindData(ViewHolder holder, boolean isScrolling) {
        // Returns without touching the view if model or holder is null.
        if (model == null || holder == null)
            return;
        Context mContext = YoSDKManage.getInstance().getContext();
        holder.createTime.setText("" + Tools.formatTimeAgo(mContext, model.getCreateTime()));
        // The text is shaped by the shared replyNumFormat resource, with the reply count as its
        // argument.
        holder.replyNum.setText(String.format(replyNumFormat, model.getReplyCount()));
        holder.content.setText(model.getContent());

        if (model.getCreator() != null) {
            holder.creatorName.setText(model.getCreator().getNickName());
            // Avatars load the 60x60 URL form. The third argument is true only while the list is
            // not scrolling.
            if (model.getCreator().getAvatarUrl() != null && !"".equals(model.getCreator().getAvatarUrl())) {
                avatarLoader.load(avatarLoader.toUrl60x60(model.getCreator().getAvatarUrl()),holder.avatar, !isScrolling);
            } else {
                holder.avatar.setImageResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
            }

        } else {
            holder.creatorName.setText("");
            holder.avatar.setImageResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
        }

        // Shown slots are the smaller of the URL count and the five holder slots. With seven URLs,
        // slots 0 to 4 show and images 5 and 6 are never displayed.
        int len = (imageLoaders == null) ? 0 : Math.min(imageLoaders.length, holder.images.length);
        if (len > 0) {
            holder.imageGroup.setVisibility(View.VISIBLE);
        } else {
            holder.imageGroup.setVisibility(View.GONE);
        }
        for (int i = 0; i < len; i++) {
            holder.images[i].setVisibility(View.VISIBLE);
            // A null or empty URL leaves that slot visible but skips the load and clears its
            // image, so it shows its background.
            if (model.getImageUrls().get(i) != null && !"".equals(model.getImageUrls().get(i))) {
                // Thumbnails use the 60x60 URL built by avatarLoader, unlike the promotion row's
                // 120x120, but each load runs on that slot's own loader.
                imageLoaders[i].load(avatarLoader.toUrl60x60(model.getImageUrls().get(i)),holder.images[i], !isScrolling);
            } else {
                holder.images[i].setImageDrawable(null);
            }
        }
        // With three images, slots 3 and 4 become GONE even if an earlier binding of this recycled
        // row showed them.
        for (int i = len; i < 5; i++) {
            holder.images[i].setVisibility(View.GONE);
        }

    }

    private void bindListeners(ViewHolder holder) {
        if (holder != null) {
            holder.avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The creator is read when the click happens, not when the row is bound.
                    UserModel2 userModel = model.getCreator();
                    CommunityPage nextPage = new UserProfilePage(true, userModel);
                    previousPage.goToPage(nextPage);
                }
            });
            // Image clicks are attached only to shown slots, so the index passed to
            // getImageClickListener is always below the listener array length.
            int len = (imageLoaders == null) ? 0 : Math.min(imageLoaders.length, holder.images.length);
            for (int i = 0; i < len; i++) {
                holder.images[i].setOnClickListener(getImageClickListener(holder, i));
            }
            holder.itemView.setOnClickListener(getItemClickListener());
        }
    }

    /**
     * Builds a slot's preview listener on first request and returns the cached one on later binds.
     */
    private OnClickListener getImageClickListener(final ViewHolder holder, final int index) {
        if (imageClickListeners[index] == null) {
            imageClickListeners[index] = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePreviewPage page = new ImagePreviewPage(false, null, model.getImageUrls().get(index));
                    PageLauncher.show(page);
                }
            };
        }
        return imageClickListeners[index];

    }

    /**
     * The topic model itself serves as this item's key in the list.
     */
    @Override
    public ItemKey getItemKey() {
        return model;
    }

    /**
     * The listener reads model at click time and navigates through previousPage, so it stays valid
     * across rebinds.
     */
    private OnClickListener getItemClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicDetailsPage page = new TopicDetailsPage(true, model);
                    previousPage.goToPage(page);
                }
            };
        }
        return itemClickListener;

    }

    /**
     * Child views of one inflated row, found once in createHolder and kept as the row view's tag.
     */
    class ViewHolder {
        View itemView;
        ImageView avatar;
        TextView creatorName;
        TextView createTime;
        TextView replyNum;
        TextView content;
        ViewGroup imageGroup;
        ImageView[] images;
    }

}
