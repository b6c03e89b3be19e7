/*
 * Renders one row in a list of users who liked something. bindView inflates a new row or reuses a
 * recycled one and keeps the row's child views in a LikerViewHolder stored as the view tag.
 * bindData then copies this item's user into those views, and setAdapter attaches a click listener
 * that opens that user's profile on the owning page. The user and page are fixed at construction.
 * The head-image loader and the click listener are created once per item, so every rebind of the
 * same item reuses them.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

/**
 * 点赞用户列表项.
 */
public class LikerAdapterItem extends ListItem
{
    private UserModel2 user;
    private CommunityPage page;
    /**
     * Loader tied to this item and the small icon cache. Its placeholder is set once in the
     * constructor, so loads started in bindData show the default head until the image arrives.
     */
    private ImageViewLoadItem headLoader;
    private OnClickListener clickListener;

    public LikerAdapterItem(CommunityPage page ,UserModel2 user)
    {
        this.user = user;
        this.page = page;
        IconsLoader smallIconsLoader = BitmapCacheManager.getInstance().getSmallCache();
        headLoader = new ImageViewLoadItem(this, smallIconsLoader);
        headLoader.setPlaceholderResId(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_head"));
    }

    @Override
    public ItemKey getItemKey()
    {
        // The user model itself serves as the item key, so the list tells rows apart by their user
        // object.
        return this.user;
    }

    @Override
    public View bindView(View view, boolean fingerFlyingOverSpeedLimit)
    {
        LikerViewHolder holder = null;
        Context mContext = YoSDKManage.getInstance().getContext();
        // A null view means there is no row to recycle. A new one is inflated, and its holder is
        // stored as the tag so later recycled views skip the lookups in createViewHolder.
        if (view == null)
        {
            int layoutId = UIUtils.getLayoutId(mContext, "drateno_community_adapter_item_liker");
            view = LayoutInflater.from(mContext).inflate(layoutId, null);

            holder = createViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            // A recycled view must carry the LikerViewHolder tag set above, or this cast fails.
            holder = (LikerViewHolder) view.getTag();
        }

        // Data and the listener are applied on every bind, because a recycled row may still show
        // another user's content.
        bindData(holder, fingerFlyingOverSpeedLimit);
        setAdapter(holder);

        return view;
    }

    private LikerViewHolder createViewHolder(View view)
    {
        LikerViewHolder viewHolder = new LikerViewHolder();
        viewHolder.root = view;
        Context context = YoSDKManage.getInstance().getContext();
        viewHolder.newMsgBadge = (ImageView) view.findViewById(UIUtils.getId(context, "drateno_community_topic_new_msg"));
        viewHolder.headImage = (ImageView) view.findViewById(UIUtils.getId(context, "drateno_community_profile_head_image"));
        viewHolder.nickname = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_profile_nickname"));
        viewHolder.city = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_profile_city"));
        viewHolder.createTime = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_topic_item_create_time"));
        viewHolder.sex = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_profile_sex"));
        viewHolder.locationText = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_profile_city"));
        return viewHolder;
    }

    private void bindData(LikerViewHolder holder, boolean fingerFlyingOverSpeedLimit)
    {
        // With a null user nothing is rebound, so a recycled row keeps the previous user's text
        // and images.
        if (user !=null)
        {
            Context context = YoSDKManage.getInstance().getContext();
            String city = user.getCity();

            holder.city.setText(city);
            final String nickname = user.getNickName();
            holder.nickname.setText(nickname);

            String sex = user.getGenderLabel(context);

            // The label is compared with the localized unknown-sex string; a match shows an empty
            // sex field instead of that word.
            if(sex.equals(context.getString(ResourceIds.getStringId(context,"drateno_community_sex_unknown")))){
                holder.sex.setText("");
            }else{
                holder.sex.setText(user.getGenderLabel(context));
            }
            
            // A missing city, or the literal text "null", shows as empty location text.
            if(user.getCity() == null || "null".equals(user.getCity()))
            {
                holder.locationText.setText("");
            }
            else
            {
                holder.locationText.setText(user.getCity());
            }
            // The stored cutoff time is read as a string and defaults to "0". With that default,
            // any positive last-like date passes the comparison below.
            String likeCacheTime = SharedPrefsHelper.getStringWithDefault(context,
                    "rms_community_datacache_type",
                    "rms_community_datacache_name_change_time_like", "0");
            
            // 点赞时间晚于上次记录的时间时显示新消息标记
            if(CommunityManager2.getInstance().getStatus().isNewLike() && (user.getLastLikeDate() - Long.parseLong(likeCacheTime) > 0)){
                // The badge needs both the global new-like flag and a like after the stored
                // cutoff. For example, a like at 1500 against a stored 1000 gives 500 > 0 and
                // shows the badge. INVISIBLE keeps the badge's layout space.
                holder.newMsgBadge.setVisibility(View.VISIBLE);
            }else{
                holder.newMsgBadge.setVisibility(View.INVISIBLE);
            }
            holder.createTime.setText(""+ Tools.formatTimeAgo(context, user.getLastLikeDate()));
            // A null or empty head URL shows the default drawable at once. Otherwise the 60x60
            // variant is loaded, with the last argument false while the list is flung past the
            // speed limit.
            if (user.getHeadUrl() == null || "".equals(user.getHeadUrl()))
            {
                holder.headImage.setImageResource(ResourceIds.getDrawableId(context,"drateno_community_default_icon_head"));
            }
            else
            {
                headLoader.load(ImageViewLoadItem.toUrl60x60(user.getHeadUrl()), holder.headImage, !fingerFlyingOverSpeedLimit);
            }

        }
    }

    private void setAdapter(LikerViewHolder viewHolder)
    {
        viewHolder.root.setOnClickListener(getClickListener());
    }

    private OnClickListener getClickListener()
    {
        // Built on first use and reused on every later bind of this item.
        if(clickListener == null)
        {
            clickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    UserProfilePage userPage = new UserProfilePage(true, user, false);
                    page.goToPage(userPage);
                }
            };
        }
        return clickListener;
    }

    /**
     * Child views of one row, looked up once so later binds skip findViewById.
     */
    class LikerViewHolder
    {
        View root;
        ImageView newMsgBadge;
        ImageView headImage;
        TextView nickname;
        TextView city;
        TextView createTime;
        TextView sex;
        TextView locationText;
    }
}
