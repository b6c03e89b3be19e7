/*
 * Shows one row of the top-five user ranking. The row holds a user's nickname, the number of likes
 * the user has received (placed in the field laid out for the city), and a head image. Tapping the
 * row or the head opens that user's profile page. bindView inflates or recycles the row and keeps
 * its views in a holder stored as the tag. bindData fills those views, and setAdapter attaches a
 * single listener that is created once per item and reused on every rebind.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.drateno.sdk.yoping.tools.BitmapLoadItem;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

import java.util.HashMap;

/**
 * 用户前5排行
 * 
 */
public class Top5UserItem extends ListItem {
    /**
     * Fetches head images through the shared small-icon cache, with the default head drawable as
     * placeholder until a download finishes.
     */
    private BitmapLoadItem headLoader;

    private UserModel2 model;
    private View.OnClickListener clickListener;

    /**
     * Rank position supplied by the caller. Its only use is as the "top_users" value logged when
     * the row is tapped.
     */
    private int index;

    public Top5UserItem(UserModel2 model, int index) {
        this.model = model;
        this.index = index;

        // 用户头像
        IconsLoader iconsLoader = BitmapCacheManager.getInstance()
                .getSmallCache();
        headLoader = new BitmapLoadItem(this, iconsLoader);
        headLoader.setPlaceholderResId(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(),
                "drateno_community_default_icon_head"));

    }

    @Override
    public ItemKey getItemKey() {
        return model;
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        Top5ViewHolder holder;
        // A null view is inflated fresh and tagged with a new holder. A recycled view reuses the
        // holder already in its tag.
        if (mView == null) {
            Context mContext = YoSDKManage.getInstance().getContext();
            mView = LayoutInflater.from(mContext).inflate(
                    UIUtils.getLayoutId(mContext, "drateno_community_users_top5_item_layout"),
                    null);
            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (Top5ViewHolder) mView.getTag();
        }

        bindData(holder, isScrolling);
        setAdapter(holder);
        return mView;
    }

    private Top5ViewHolder createHolder(View view) {
        Top5ViewHolder viewHolder = new Top5ViewHolder();

        viewHolder.root = view;
        Context mContext = YoSDKManage.getInstance().getContext();

        viewHolder.head = (ImageView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_users_head_id"));
        viewHolder.nickname = (TextView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_users_nickname_id"));
        viewHolder.city = (TextView) view.findViewById(UIUtils.getId(
                mContext, "drateno_community_users_city_id"));
        return viewHolder;
    }

    private void bindData(Top5ViewHolder viewHolder, boolean isScrolling) {

        if (model == null)
            return;

        String cityName = model.getCity();
        if (cityName != null && "".equals(cityName)) {
        }
        // 城市一栏显示被赞数
        TextView city = viewHolder.city;
        String likeCountStr = "";
        // Appending the count to an empty string turns it into text, so 12 becomes "12". Passing
        // an int to TextView.setText would instead be read as a string resource id.
        likeCountStr += model.getBeLikedCount();
        city.setText(likeCountStr);

        TextView nickname = viewHolder.nickname;
        String nicknameStr = model.getNickName();
        nickname.setText(nicknameStr);

        // With no head URL, the default head drawable is rounded and shown directly. The cast is
        // there because its Bitmap is needed, so the resource must be a BitmapDrawable. With a
        // URL, the 120x120 form is fetched through headLoader instead.
        if (model.getHeadUrl() == null || "".equals(model.getHeadUrl())) { // 不需下载图片
            Context mContext = YoSDKManage.getInstance().getContext();
            Drawable defaultdrawable = mContext.getResources().getDrawable(ResourceIds
                    .getDrawableId(mContext, "drateno_community_default_icon_head"));
            BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
            Bitmap bm = bd.getBitmap();

            viewHolder.head.setImageBitmap(BitmapUtils.getRoundedBitmap(bm));
        } else {
            headLoader.load(ImageViewLoadItem.toUrl120x120(model.getHeadUrl()),
                    viewHolder.head, !isScrolling);
        }
    }

    private void setAdapter(Top5ViewHolder viewHolder) {
        // The head and the whole row share one listener, so tapping either opens the same profile.
        View.OnClickListener listener = this.getItemClickListener();
        viewHolder.head.setOnClickListener(listener);
        viewHolder.root.setOnClickListener(listener);
    }

    private View.OnClickListener getItemClickListener() {

        // The listener is created lazily on first bind and kept in the field, so every later
        // rebind attaches the same instance.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap logs two analytics events: one tagged with the source "top5", and
                    // one tagged with the rank as a string, so index 2 gives "2".
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("from", "top5");
                    HashMap<String, String> mapAt = new HashMap<String, String>();
                    mapAt.put("top_users", index + "");
                    Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_userpage_userhead", map);
                    Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_at", mapAt);
                    UserProfilePage nextPage = new UserProfilePage(true, model, false);
                    // Navigation needs both a current tab and a page on that tab. If either is
                    // missing, the tap only logs the events.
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

    class Top5ViewHolder {
        View root;
        ImageView head;
        TextView nickname;
        TextView city;
    }

}
