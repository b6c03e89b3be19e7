/*
 * Binds one topic entry to a list row. The row is inflated on first use, its five child views are
 * kept in a holder stored as the tag, and each bind fills head image, nickname, content, relative
 * time and reply count from the topic. The constructor creates a head loader over the small bitmap
 * cache and reads the reply count format string into a static field shared by every instance.
 * Tapping the head opens the creator's profile through the page passed in, using one listener that
 * each instance creates lazily and reuses.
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
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

public class HotTopicAdapter extends ListItem {
    /**
     * Static and rewritten by every construction, so bindView depends on at least one instance
     * having been built with a context.
     */
    private static String replyCountFormat;
    private View.OnClickListener clickListener;
    private CommunityPage ypHotPage;
    private TopicModel topic;
    /**
     * Loads creator heads through the small cache, with the default head as placeholder.
     */
    private ImageViewLoadItem imageViewLoadItem;

    public HotTopicAdapter() {
    }

    public HotTopicAdapter(CommunityPage ypHotPage, TopicModel topicModel) {
        this();
        this.ypHotPage = ypHotPage;
        this.topic = topicModel;
        Context context = YoSDKManage.getInstance().getContext();
        this.imageViewLoadItem = new ImageViewLoadItem(this, BitmapCacheManager.getInstance().getSmallCache());
        this.imageViewLoadItem.setPlaceholderResId(ResourceIds.getDrawableId(context, "drateno_community_default_icon_head"));
        // Read once per construction, and String.format fills it with the reply count on each
        // bind.
        replyCountFormat = context.getString(ResourceIds.getStringId(context, "drateno_community_topicreply_num_show"));

    }

    @Override
    public View bindView(View convertView, boolean isScrolling) {
        Context context = YoSDKManage.getInstance().getContext();
        TopicViewHolder topicViewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout attributes are not turned
            // into layout params here.
            convertView = LayoutInflater.from(context).inflate(UIUtils.getLayoutId(context, "drateno_yoping_hot_item_topic_layout"), null);
            topicViewHolder = new TopicViewHolder();
            topicViewHolder.avatarView = (ImageView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_topic_head_iv"));
            topicViewHolder.nameView = (TextView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_topic_head_tvname"));
            topicViewHolder.contentView = (TextView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_topic_tvcomment_content"));
            topicViewHolder.timeView = (TextView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_topic_tvcomment_time"));
            topicViewHolder.replyView = (TextView) convertView.findViewById(UIUtils.getId(context, "drateno_yoping_hot_topic_tvcomment_replay"));
            convertView.setTag(topicViewHolder);
        } else {
            // A recycled view must come from this layout, because its tag is cast to the topic
            // holder.
            topicViewHolder = (TopicViewHolder) convertView.getTag();
        }
        // A topic without a creator shows the default head, no name and no profile link, so a
        // recycled view does not keep the previous topic's creator.
        if (topic.getCreator() != null) {
            if (topic.getCreator().getHeadUrl() == null || "".equals(topic.getCreator().getHeadUrl())) {
                topicViewHolder.avatarView.setImageResource(ResourceIds.getDrawableId(context, "drateno_community_default_icon_head"));
            } else {
                imageViewLoadItem.load(ImageViewLoadItem.toUrl60x60(topic.getCreator().getHeadUrl()), topicViewHolder.avatarView, !isScrolling);
            }
            topicViewHolder.nameView.setText(topic.getCreator().getNickName());
            // The same cached listener is attached on every bind, and it reads the topic field
            // only when clicked.
            topicViewHolder.avatarView.setOnClickListener(getClickListener());
        } else {
            topicViewHolder.avatarView.setImageResource(ResourceIds.getDrawableId(context, "drateno_community_default_icon_head"));
            topicViewHolder.nameView.setText("");
            topicViewHolder.avatarView.setOnClickListener(null);
        }
        topicViewHolder.contentView.setText(topic.getContent());
        // The relative time is computed at bind, so the text changes only when the row is bound
        // again.
        topicViewHolder.timeView.setText(Tools.formatTimeAgo(context, topic.getCreateTime()));
        topicViewHolder.replyView.setText(String.format(replyCountFormat, topic.getReplyCount()));
        return convertView;
    }

    /**
     * Creates the listener on the first call and returns the same instance afterwards, so binds
     * add no new objects.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfilePage ypProfilePage = new UserProfilePage(true, topic.getCreator());
                    ypHotPage.goToPage(ypProfilePage);
                }
            };
        }
        return this.clickListener;
    }

    @Override
    public ItemKey getItemKey() {
        // The topic itself is the list key, so rows are identified by their TopicModel.
        return this.topic;
    }

    /**
     * Holds the five looked-up child views so findViewById runs only on inflation.
     */
    class TopicViewHolder {
        public ImageView avatarView;
        public TextView contentView;
        public TextView nameView;
        public TextView replyView;
        public TextView timeView;

        TopicViewHolder() {
        }
    }
}
