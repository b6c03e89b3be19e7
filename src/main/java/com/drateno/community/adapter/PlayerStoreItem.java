/*
 * Shows one promoted game as a row with icon, name, description and a download control, built on
 * the model held by HotGameItem. Tapping the icon or the download control calls openStore, which
 * logs an analytics event carrying the row's position and then opens the model's download URL with
 * a view intent. The item keeps its own image loader on the small bitmap cache with the default
 * app icon as placeholder, and bindView reuses the holder stored in the row's tag.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.widget.TouchFeedbackListener;

import java.util.HashMap;

public class PlayerStoreItem extends HotGameItem {

    private ImageViewLoadItem imageLoader;

    /**
     * Given at construction and sent as the "at" tag of openStore's analytics event; position 3 is
     * sent as "3".
     */
    private int position;

    public PlayerStoreItem(GameModel model, int position) {
        // super(model) runs first, so the inherited model is set before the loader is built.
        super(model);
        this.position = position;
        BitmapCacheManager.getInstance();
        IconsLoader iconsLoader = BitmapCacheManager.getSmallCache();
        this.imageLoader = new ImageViewLoadItem(this, iconsLoader);
        this.imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_app"));
    }

    @Override
    public View bindView(View view, boolean isScrolling) {
        PlayerStoreHolder holder;

        // Inflates the store layout only when no recycled view is given; the holder is kept as the
        // view's tag.
        if (view == null) {
            Context mContext = YoSDKManage.getInstance().getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(ResourceIds.getLayoutId(mContext,
                    "drateno_yoping_hot_item_player_store_layout"), null);

            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (PlayerStoreHolder) view.getTag();
        }

        bindData(holder, isScrolling);
        bindListeners(holder);

        return view;
    }

    /**
     * Children are found by resource name; imageView is the field inherited from GameViewHolder.
     */
    private PlayerStoreHolder createHolder(View view) {
        Context mContext = YoSDKManage.getInstance().getContext();
        PlayerStoreHolder holder = new PlayerStoreHolder();
        holder.imageView = (ImageView) view.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_hot_game_portrait"));
        holder.nameView = (TextView) view.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_hot_game_name"));
        holder.descView = (TextView) view.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_hot_game_desc"));
        holder.downloadView = (TextView) view.findViewById(ResourceIds.getIdId(mContext, "drateno_yoping_hot_game_donwload"));
        return holder;
    }

    private void bindData(PlayerStoreHolder viewHolder, boolean isScrolling) {
        if (model == null || viewHolder == null) {
            return;
        }
        // An empty or null icon URL skips loading and shows the default app icon, so a recycled
        // row does not keep the previous item's icon.
        if (model.getIconUrl() != null && !"".equals(model.getIconUrl())) {
            imageLoader.load(ImageViewLoadItem.toUrl60x60(model.getIconUrl()), viewHolder.imageView, !isScrolling);
        } else {
            viewHolder.imageView.setImageResource(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_app"));
        }
        // Appending "" shows "null" for a missing name or description instead of passing null to
        // setText.
        viewHolder.nameView.setText(model.getName() + "");
        viewHolder.descView.setText(model.getDescription() + "");
    }

    /**
     * Listeners are attached at every bind so the recycled row calls openStore on this item, not
     * on the one that last used the view.
     */
    private void bindListeners(PlayerStoreHolder viewHolder) {
        if (viewHolder == null)
            return;

        viewHolder.downloadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openStore();
            }
        });

        // Only the download control gets touch feedback; the icon opens the store without it.
        viewHolder.downloadView.setOnTouchListener(new TouchFeedbackListener());

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openStore();
            }
        });
    }

    public void openStore() {
        // With a null model nothing is logged or opened.
        if (model != null) {
            // The event always carries download "browser" and the position, and it is logged
            // before startActivity is called.
            HashMap<String, String> mapAt = new HashMap<String, String>();
            mapAt.put("download", "browser");
            mapAt.put("at", position + "");
            Yodo1Analytics.logMultiTagsEvent(
                    YoSDKManage.getInstance().getContext(),
                    "sdk_community_promotion_store", mapAt);
            String url = model.getDownloadUrl();
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            YoSDKManage.getInstance().getContext().startActivity(it);
        }
    }

    /**
     * Adds the three text views to the inherited holder that supplies the image view.
     */
    class PlayerStoreHolder extends GameViewHolder {
        TextView nameView;
        TextView descView;
        TextView downloadView;
    }

}
