/*
 * Shows one game's icon in a list row. The constructor builds a loader backed by the shared
 * small-icon cache, and that loader draws each fetched bitmap with rounded corners. bindView
 * inflates a row or reuses a recycled one, keeping the row's ImageView in a holder stored as the
 * view's tag. bindData then either shows the default app icon or asks the loader for the 60x60
 * form of the icon URL.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.SDKUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;

public class HotGameItem extends ListItem {
    /**
     * The model doubles as the item's key, so getItemKey hands it back unchanged.
     */
    protected GameModel model;
    private ImageViewLoadItem imageLoader;

    public HotGameItem(GameModel model) {
        this.model = model;

        final Context mContext = YoSDKManage.getInstance().getContext();
        IconsLoader iconsLoader = BitmapCacheManager.getInstance()
                .getSmallCache();
        // Overriding showBitmap means every bitmap the loader delivers is rounded with a corner
        // radius of 7.0 before it reaches the ImageView. The placeholder set below is what shows
        // until then.
        imageLoader = new ImageViewLoadItem(this, iconsLoader) {
            @Override
            protected void showBitmap(View view, Bitmap bitmap) {
                ImageView iv = (ImageView) view;
                iv.setImageBitmap(SDKUtils.getRoundCornerBitmap(bitmap, 7.0F));
            }
        };
        // 设置默认图片
        imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(mContext,
                "drateno_community_default_icon_app"));
    }

    @Override
    public ItemKey getItemKey() {
        return model;
    }

    @Override
    public View bindView(View view, boolean isScrolling) {
        final GameViewHolder holder;
        // A null view means the list has nothing to recycle, so a row is inflated and its holder
        // attached as the tag. A recycled view already carries a holder, which the else branch
        // casts back.
        if (view == null) {
            Context mContext = YoSDKManage.getInstance().getContext();
            view = LayoutInflater.from(mContext).inflate(
                    ResourceIds.getLayoutId(mContext, "drateno_yoping_hot_item_game_layout"),
                    null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (GameViewHolder) view.getTag();
        }

        bindData(holder, isScrolling);
        setAdapter(holder);
        return view;
    }

    private GameViewHolder createHolder(View view) {
        GameViewHolder holder = new GameViewHolder();
        holder.imageView = (ImageView) view.findViewById(ResourceIds.getIdId(YoSDKManage.getInstance().getContext(),
                "drateno_yoping_hot_item_player_iv"));
        return holder;
    }

    private void bindData(GameViewHolder viewHolder, boolean isScrolling) {

        if (model == null || viewHolder == null)
            return;

        // With a null or empty icon URL nothing is loaded, and the ImageView shows the default app
        // icon rather than whatever image it last showed.
        if (model.getIconUrl() == null || "".equals(model.getIconUrl())) {
            viewHolder.imageView.setImageResource(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(),
                    "drateno_community_default_icon_app"));
            return; // 不需下载图片
        }

        // The third argument is true only while the list is not scrolling.
        imageLoader.load(ImageViewLoadItem.toUrl60x60(model.getIconUrl()),
                viewHolder.imageView, !isScrolling);
    }

    private void setAdapter(GameViewHolder viewHolder) {
    }

    /**
     * Caching the ImageView here lets a recycled row skip findViewById on every bind.
     */
    protected class GameViewHolder {
        ImageView imageView;
    }
}
