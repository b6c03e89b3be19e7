/*
 * Renders one promoted game as a list row with a title, a description, an icon, a download button
 * and up to five screenshot thumbnails. bindView reuses or inflates the row view and keeps its
 * child views in a ViewHolder stored as the view's tag. It then calls bindData to fill the text
 * and start image loads, and bindListeners to attach clicks. The icon and the download button both
 * go through openInBrowser, which logs an analytics event with the row index and opens the model's
 * download URL. A screenshot click logs a preview event and opens ImagePreviewPage for that image.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.PageLauncher;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.TouchFeedbackListener;
import com.share.android.res.ResourceIds;

import java.util.HashMap;

public class GamePromotionAdapter extends ListItem {

    /**
     * Cached per screenshot index by getImageClickListener, so rebinding a recycled row attaches
     * the same listener object rather than a new one each time.
     */
    private OnClickListener[] imageClickListeners;
    private TopicModel model;
    /**
     * One loader per image URL, built in the constructor; indexes match model.getImageUrls(), and
     * only the first five are ever used by bindData.
     */
    private ImageViewLoadItem[] imageLoaders;
    /**
     * Loads the game icon; its toUrl120x120 also builds every screenshot URL.
     */
    private ImageViewLoadItem imageLoader;
    /**
     * Reported in analytics as the "row" tag for downloads and the "preview" tag for screenshot
     * clicks.
     */
    private int index;

    public GamePromotionAdapter(CommunityPage previousPage, TopicModel model, int index) {
        this.model = model;
        this.index = index;
        IconsLoader iconsLoader = BitmapCacheManager.getInstance().getSmallCache();
        imageLoader = new ImageViewLoadItem(this, iconsLoader);
        // A null image list counts as zero and gives empty arrays, so bindData hides the
        // screenshot strip and bindListeners attaches no image clicks.
        int len = (model.getImageUrls() == null) ? 0 : model.getImageUrls().size();
        imageClickListeners = new OnClickListener[len];
        imageLoaders = new ImageViewLoadItem[len];
        for (int i = 0; i < len; i++) {
            iconsLoader = BitmapCacheManager.getInstance().getSmallCache();
            imageLoaders[i] = new ImageViewLoadItem(this, iconsLoader);
        }
    }

    @Override
    public View bindView(View mView, boolean isScrolling) {
        // The exact-class test means a view tagged with another adapter's ViewHolder, such as
        // TopicListAdapter's, which is a different class, is inflated afresh instead of being
        // cast.
        ViewHolder holder;
        // Inflate a new view unless the given one can be reused
        if (mView == null || (mView.getTag() != null && false == ViewHolder.class.equals(mView.getTag().getClass()))) {
            Context mContext = YoSDKManage.getInstance().getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // The layout and every view id are looked up by resource name at run time rather than
            // through generated constants.
            int layoutId = ResourceLookup.getLayoutId(mContext, "drateno_yoping_adapter_item_game_promotion_layout");
            mView = inflater.inflate(layoutId, null);

            // The holder is built once per inflated view and travels with it as the tag, so a
            // recycled view skips all findViewById lookups.
            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder) mView.getTag();
        }
        // Listeners are bound on every call, not only at inflation, because a reused view may
        // still hold click handlers that refer to another item's model.
        bindData(holder, isScrolling);
        bindListeners(holder);
        return mView;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.itemView = view;
        Context mContext = YoSDKManage.getInstance().getContext();
        holder.title = (TextView) view.findViewById(UIUtils.getViewId(mContext, "game_title"));
        holder.description = (TextView) view.findViewById(UIUtils.getViewId(mContext, "game_description"));
        holder.downloadButton = (TextView) view.findViewById(UIUtils.getViewId(mContext, "game_donwload_bt"));
        holder.icon = (ImageView) view.findViewById(UIUtils.getViewId(mContext, "game_iocn"));
        holder.screenshots = (LinearLayout) view.findViewById(UIUtils.getViewId(mContext, "game_screenshots"));

        // Side length in pixels of each square thumbnail.
        int wh = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_thumbnailimage_wh"));
        // There are always five screenshot slots; bindData and bindListeners show at most five.
        holder.images = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
            ImageView imageview = new ImageView(mContext);
            imageview.setBackgroundResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_image_small"));
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int padding = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_gallery_default_spacing"));
            // Every thumbnail gets the same margin on all four sides, and children are added in
            // order, so images[i] is the i-th child of the strip.
            lp.setMargins(padding, padding, padding, padding);
            imageview.setLayoutParams(lp);
            holder.screenshots.addView(imageview);

            holder.images[i] = imageview;
        }
        return holder;
    }

    /**
     * Returns without touching the view if model or holder is null.
     */
    private void bindData(final ViewHolder holder, boolean isScrolling) {
        if (model == null || holder == null)
            return;
        holder.title.setText(model.getTitle());
        holder.description.setText(model.getDescription());

        // With no icon URL the icon is cleared, so a recycled row does not keep the previous icon.
        if(model.getIconUrl() != null && !"".equals(model.getIconUrl())) {
            // The third argument is true only while the list is not scrolling, and the same flag
            // goes to the screenshot loads.
            imageLoader.load(imageLoader.toUrl60x60(model.getIconUrl()), holder.icon, !isScrolling);
        } else {
            holder.icon.setImageDrawable(null);
        }


        // Shown slots are the smaller of the loader count and the five holder slots. With seven
        // URLs, slots 0 to 4 are shown. With two, slots 0 and 1 are shown and slots 2 to 4 are set
        // GONE below, which matters for a recycled row that showed more.
        int len = (imageLoaders == null) ? 0 : Math.min(imageLoaders.length, holder.images.length);
        if (len > 0) {
            holder.screenshots.setVisibility(View.VISIBLE);
        } else {
            holder.screenshots.setVisibility(View.GONE);
        }
        for (int i = 0; i < len; i++) {
            holder.images[i].setVisibility(View.VISIBLE);
            if (model.getImageUrls().get(i) != null && !"".equals(model.getImageUrls().get(i))) {
                // The 120x120 URL is built by the icon loader, but the load runs on this slot's
                // own loader.
                imageLoaders[i].load(imageLoader.toUrl120x120(model.getImageUrls().get(i)), holder.images[i], !isScrolling);
            }
        }
        for (int i = len; i < 5; i++) {
            holder.images[i].setVisibility(View.GONE);
        }

    }

    /**
     * The icon and download button both open the download URL, and each shown screenshot gets its
     * cached preview listener. Slots at len and beyond are GONE, so they take no clicks.
     */
    private void bindListeners(ViewHolder holder) {
        if (holder != null) {
            holder.downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInBrowser();
                }
            });
            holder.icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInBrowser();
                }
            });
            holder.downloadButton.setOnTouchListener(new TouchFeedbackListener());

            int len = (imageLoaders == null) ? 0 : Math.min(imageLoaders.length, holder.images.length);
            for (int i = 0; i < len; i++) {
                holder.images[i].setOnClickListener(getImageClickListener(holder, i));
            }

        }
    }

    /**
     * Creates a slot's listener on first request and returns the cached one after that. The index
     * must be below the number of image URLs, which bindListeners keeps by looping only up to len.
     */
    private OnClickListener getImageClickListener(final ViewHolder holder, final int index) {
        if (imageClickListeners[index] == null) {
            imageClickListeners[index] = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics "preview" tag is the row index, as "row" is for downloads.
                    ImagePreviewPage page = new ImagePreviewPage(false, null, model.getImageUrls().get(index));
                    // -----------------------------------------------------------------------------
                    // 分析点击
                    HashMap<String, String> mapAt = new HashMap<String, String>();
                    mapAt.put("preview", "" + GamePromotionAdapter.this.index);
                    Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_promotion_topic", mapAt);

                    PageLauncher.show(page);
                }
            };
        }
        return imageClickListeners[index];

    }

    /**
     * Child views of one inflated row, found once in createHolder and kept as the row view's tag.
     */
    class ViewHolder {
        View itemView;
        TextView title;
        TextView description;
        ImageView icon;
        TextView downloadButton;
        LinearLayout screenshots;
        ImageView[] images;
    }

    /**
     * Logs the download click before launching. A plain ACTION_VIEW intent lets the system choose
     * the app. A null download URL makes Uri.parse throw.
     */
    public void openInBrowser() {
        // With a null model, nothing is logged or opened.
        if (model != null) {
            HashMap<String, String> mapAt = new HashMap<String, String>();
            mapAt.put("download", "browser");
            mapAt.put("row", "" + index);
            Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_promotion_topic", mapAt);

            String url = model.getDownloadUrl();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            YoSDKManage.getInstance().getContext().startActivity(intent);
        }
    }

    /**
     * The model itself serves as this item's key in the list.
     */
    @Override
    public ItemKey getItemKey() {
        return model;
    }
}
