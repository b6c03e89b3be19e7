/*
 * Shows a list cell holding only a user's head image, and opens that user's profile page when the
 * image is tapped. bindView inflates or reuses the cell, storing a holder with the root and head
 * views as the view's tag. bindData shows either the default head drawable or the 60x60 form of
 * the head URL, fetched through the shared small-icon cache. setAdapter then attaches a click
 * listener that the item creates once and keeps for later binds.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.tab.BaseTab;
import com.drateno.sdk.yoping.tab.TabManager;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

import java.util.HashMap;

public class UserItem extends ListItem {
    /**
     * Loads head images from the small-icon cache, showing the default head drawable as
     * placeholder until the bitmap arrives.
     */
    private ImageViewLoadItem imageLoader;

    private UserModel2 model;
    private View.OnClickListener clickListener;

    public UserItem(UserModel2 model) {
        this.model = model;

        // 列表部分不加载原始图片
        IconsLoader iconsLoader = BitmapCacheManager.getInstance()
                .getSmallCache();
        imageLoader = new ImageViewLoadItem(this, iconsLoader);
        imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(),
                "drateno_community_default_icon_head"));
    }

    @Override
    public ItemKey getItemKey() {
        return model;
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        UserViewHolder holder;
        // A null view gets a freshly inflated layout and holder. A recycled view already carries
        // its holder in the tag.
        if (mView == null) {
            Context mContext = YoSDKManage.getInstance().getContext();
            mView = LayoutInflater.from(mContext).inflate(
                    UIUtils.getLayoutId(mContext, "drateno_community_users_item_layout"),
                    null);
            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (UserViewHolder) mView.getTag();
        }

        bindData(holder, isScrolling);
        setAdapter(holder);
        return mView;
    }

    private UserViewHolder createHolder(View view) {
        UserViewHolder viewHolder = new UserViewHolder();

        viewHolder.root = view;
        viewHolder.head = (ImageView) view.findViewById(UIUtils.getId(
                YoSDKManage.getInstance().getContext(), "drateno_community_users_head_id"));

        return viewHolder;
    }

    private void bindData(UserViewHolder viewHolder, boolean isScrolling) {

        if (model == null)
            return;

        model.getUserId();
        // A null or empty head URL shows the default head bitmap straight away, and nothing is
        // downloaded. Unlike the top-five row, this bitmap is not rounded.
        if (model.getHeadUrl() == null || "".equals(model.getHeadUrl())) { // 不需下载图片
        	 
            Context mContext = YoSDKManage.getInstance().getContext();
            Drawable defaultdrawable = mContext.getResources().getDrawable(ResourceIds
                    .getDrawableId(mContext, "drateno_community_default_icon_head"));
            // The cast requires the default head resource to resolve to a BitmapDrawable. Any
            // other drawable type would throw ClassCastException here.
            BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
            Bitmap bm = bd.getBitmap();
            
            viewHolder.head.setImageBitmap(bm);
        } else {
            // A non-empty URL is requested in its 60x60 form. The last argument is true only while
            // the list is not scrolling.
            imageLoader.load(ImageViewLoadItem.toUrl60x60(model.getHeadUrl()),
                    viewHolder.head, !isScrolling);
        }
    }

    private void setAdapter(UserViewHolder viewHolder) {
        // Only the head image receives the listener; the row's root view gets none.
        viewHolder.head.setOnClickListener(this.getItemClickListener());
    }

    private View.OnClickListener getItemClickListener() {

        // Created lazily on the first bind and then reused, so each item owns one listener
        // instance.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The source tag "list" separates these profile opens from the ones logged by
                    // the top-five row.
                    map.put("from", "list");
                    Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_userpage_userhead", map);
                    UserProfilePage nextPage = new UserProfilePage(true, model, false);
                    // The profile page is opened only when there is a current tab and it holds a
                    // page. Otherwise the tap only logs the event.
                    BaseTab tabPage = TabManager.getInstance().getCurrentPage();
                    if (tabPage != null) {
                        CommunityPage page = tabPage.getPage();
                        if (page != null) {
                            page.goToPage(nextPage); // 进入用户主页
                        }
                    }
                }
            };
        }

        return clickListener;
    }

    class UserViewHolder {
        View root;

        ImageView head;
    }
}
