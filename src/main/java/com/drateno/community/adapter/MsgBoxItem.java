/*
 * Renders one message-box entry (icon, title, content, relative time and an optional reward or
 * download button) and handles its actions. bindView reuses or inflates the row, fills it through
 * bindData, attaches fresh listeners through bindListeners, and wires click and long-click
 * handling that toggles a delete button using per-item "shown" flags kept on the owning
 * MessageBoxPage. getRewardType is recomputed from the model at every bind, button update and tap,
 * so the same model fields decide both which button is drawn and what a tap does. Claiming and
 * deleting send community API requests; their callbacks update the model or the page and show
 * toasts, and the adapter is notified so rows rebind.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.GameInform;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.MessageBoxPage;
import com.drateno.sdk.yoping.page.PageLauncher;
import com.drateno.sdk.yoping.responseparse.GameRewardsPagination;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.TouchFeedbackListener;

import java.util.Date;
import java.util.HashMap;

public class MsgBoxItem extends ListItem {
    /**
     * Read on every bind and every tap; markClaimed changes its status after a successful claim.
     */
    protected GameInform         gameInform; // model of this item
    /**
     * Holds the per-item shown flags that decide whether a long click shows or clears delete
     * buttons, and removes this item after a successful delete.
     */
    private MessageBoxPage listPage;  // list this item belongs to
    /**
     * Built once per item on the small bitmap cache, with the default app icon as placeholder;
     * bindData hands it the current row's icon view.
     */
    private ImageViewLoadItem    imageLoader;

    /**
     * Views looked up once by createHolder and stored as the row's tag, so a recycled row skips
     * the lookups.
     */
    protected class MsgBoxHolder {
        // viewholder of the item
        ImageView   icon;
        TextView    title;
        TextView    content;
        TextView    actionButton;
        TextView    deleteButton;
        TextView    timeView;
        RelativeLayout frame;
    }

    /**
     * The SDK context must already be available, because the placeholder drawable is resolved by
     * name here.
     */
    public MsgBoxItem(GameInform model, MessageBoxPage msgBoxListPage) {
        gameInform = model;
        listPage = msgBoxListPage;

        Context mContext = YoSDKManage.getInstance().getContext();

        BitmapCacheManager.getInstance();
        IconsLoader iconsLoader = BitmapCacheManager.getSmallCache();
        this.imageLoader = new ImageViewLoadItem(this, iconsLoader);
        this.imageLoader.setPlaceholderResId(ResourceIds.getDrawableId(mContext,
                "drateno_community_default_icon_app"));

    }

    /**
     * Called for every row shown, with a recycled view or null; listeners are attached again each
     * time because a recycled view still carries closures bound to whichever item used it before.
     */
    @Override
    public View bindView(View view, boolean isScrolling) {
        MsgBoxHolder holder;
        // reuse views
        if (view == null) {
            Context mContext = YoSDKManage.getInstance().getContext();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(ResourceIds.getLayoutId(mContext, "drateno_community_adapter_item_msgbox"), null);

            holder = createHolder(view);
            view.setTag(holder);

        } else {
            // get holder back...much faster than inflate
            holder = (MsgBoxHolder) view.getTag();
        }

        // The order id keys this item's shown flag on the page and is captured by the long-click
        // handler below.
        final int id = this.getOrderId(); // id of this item

        // Registers a false flag only when none exists, so an existing flag for this id is left as
        // it is.
        listPage.setShownIfAbsent(id, false); // make sure the item has an "shown" state in Page
        // bindData always hides the delete button, so any rebind returns the row to its normal
        // button state.
        bindData(holder, isScrolling);
        bindListeners(holder);

        // set long click listener
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // If the page reports a shown item, the long click only clears: refreshItem
                // rebinds every row, which hides their delete buttons, and the flags are reset.
                // Otherwise this row swaps to its delete button and its flag is set.
                if (listPage.hasShown()) {
                    refreshItem(); // refresh all items(remove delete buttons)
                    listPage.resetShown(); // reset shown flag
                } else {
                    updateButtons(v, true); // show delete button
                    listPage.setShown(id, true); // shown flag on
                }
                // Returning true consumes the long click, so the row's click listener is not also
                // fired for the same press.
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap on the row dismisses visible delete buttons the same way a second
                // long click does.
                listPage.resetShown(); // reset shown flag
                refreshItem(); // refresh all items(remove delete buttons)
            }
        });

        // Clears the page's flags after every bind, in step with bindData, which has just hidden
        // this row's delete button.
        listPage.resetShown(); // reset shown flag of the page
        return view;
    }

    /**
     * Each child id is resolved by resource name through ResourceIds, so the layout must contain
     * all seven names; findViewById returns null for any that is missing.
     */
    private MsgBoxHolder createHolder(View view) {
        MsgBoxHolder holder = new MsgBoxHolder();
        Context mContext = YoSDKManage.getInstance().getContext();

        holder.frame = (RelativeLayout) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_msgbox_frame"));
        holder.icon = (ImageView) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_msgbox_item_icon"));
        holder.title = (TextView) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_msgbox_item_title"));
        holder.content = (TextView) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_msgbox_item_content"));
        holder.timeView = (TextView) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_adapter_item_time"));
        holder.actionButton = (TextView) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_msgbox_item_buttom"));

        holder.deleteButton = (TextView) view.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_msgbox_item_delete"));

        return holder;
    }

    // get reward type(none/reward/download)
    private int getRewardType() {
        // Maps the model to 0 (no button), 1 (reward) or 2 (download). Example: type "reward"
        // gives 1 whatever the URL; type "notification" with download URL "x" gives 2;
        // "notification" with an empty URL, or any other type, gives 0.
        int type = 0;

        if (gameInform.getType().equals("reward")) {
            type = 1;
        } else if (gameInform.getType().equals("notification")
                && !gameInform.getDownload_url().equals("")) {
            type = 2;
        }

        return type;
    }

    /**
     * Set reward button to "claimed" state
     */

    private void markClaimed(MsgBoxHolder viewHolder) {
        // Writing status "2" and notifying the adapter lets the rebind draw the claimed state:
        // bindData disables the reward button for "2" and draws the text gray because the status
        // is not "0".
        gameInform.setStatus("2");
        this.getAdapter().notifyDataChanged();
    }

    private void bindData(MsgBoxHolder viewHolder, boolean isScrolling) {
        // Without a model or holder the row's views keep whatever they showed before.
        if (gameInform == null || viewHolder == null) {
            return;
        }
        Context mContext = YoSDKManage.getInstance().getContext();

        // load the icon of this item
        if (gameInform.getIcon_url().equals("")) {
            viewHolder.icon.setVisibility(View.GONE);
        } else {
            imageLoader.load(ImageViewLoadItem.toUrl120x120(this.gameInform.getIcon_url()), viewHolder.icon, !isScrolling);
            viewHolder.icon.setVisibility(View.VISIBLE);
        }

        // Appending "" turns a null title or content into the text "null" instead of passing null
        // to setText.
        viewHolder.title.setText(gameInform.getTitle() + "");
        viewHolder.content.setText(gameInform.getContent() + "");

        // Status "0" draws title and content black; every other status, including "2" after a
        // claim, draws them gray.
        int colorBlack = mContext.getResources().getColor(
                ResourceIds.getColorId(mContext, "drateno_community_text_dar_black"));// text color(black) of post item(unread)

        int colorGray = mContext.getResources().getColor(
                ResourceIds.getColorId(mContext, "drateno_community_text_dark_gray"));// text color(gray) of post item(read)

        // change text color according to the read status
        viewHolder.title.setTextColor((gameInform.getStatus().equals("0")) ? colorBlack
                : colorGray);
        // The time line after this treats create_time as whole seconds: "1500" is multiplied by
        // 1000 and passed to formatTimeAgo as 1500000 ms.
        viewHolder.content
                .setTextColor((gameInform.getStatus().equals("0")) ? colorBlack
                        : colorGray);
        // set message time
        viewHolder.timeView.setText(""
                + Tools.formatTimeAgo(mContext, Long.parseLong(gameInform.getCreate_time()) * 1000));

        // hide delete button
        viewHolder.deleteButton.setVisibility(View.GONE);

        //show different buttons according to the reward type
        switch (getRewardType()) {
            // Reward: the reward drawable and label are applied, and the button is disabled once
            // the status is "2", so a claimed reward no longer receives taps.
            case 1: //reward
                viewHolder.actionButton
                        .setBackgroundResource(ResourceIds.getDrawableId(mContext,
                                "drateno_yoping_reward_button")); // reward button
                viewHolder.actionButton.setEnabled(gameInform.getStatus().equals("2") ? false
                        : true);
                viewHolder.actionButton.setVisibility(View.VISIBLE); // show reward button
                viewHolder.actionButton
                        .setText(ResourceIds.getStringId(mContext, "drateno_community_msgbox_item_reward"));
                break;

            // Download: always enabled, and its text is cleared so a recycled row does not keep a
            // reward label.
            case 2: // download
                viewHolder.actionButton.setBackgroundResource(ResourceIds.getDrawableId(mContext,
                        "drateno_community_btn_download_bg")); // download button
                viewHolder.actionButton.setEnabled(true);
                viewHolder.actionButton.setVisibility(View.VISIBLE); // show download button
                viewHolder.actionButton.setText("");
                break;

            // Type 0 hides the button, so its click listener cannot be reached.
            default:
                viewHolder.actionButton.setVisibility(View.GONE); // no reward/download button
                break;
        }

    }

    /**
     * The listeners capture this item and this holder, which is why bindView reattaches them for
     * each bind of a recycled view.
     */
    private void bindListeners(final MsgBoxHolder viewHolder) {

        if (viewHolder == null) {
            return;
        }

        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is read at tap time, so the action follows the model as it stands when
                // tapped, not as it was at bind.
                switch (getRewardType()) {
                    case 1: // reward button clicked
                        claimReward(viewHolder);
                        break;

                    case 2: // download button clicked
                        openDownloadUrl();
                        break;

                    default: // unknown button
                        break;
                }
            }
        });

        // set touch feedback listener to reward/download button
        if ((getRewardType() == 1 && gameInform.getStatus().equals("0")) ||
                getRewardType() == 2) {
            // Touch feedback is added only to a reward whose status is still "0" or to a download
            // button; a reward in any other status gets none.
            viewHolder.actionButton.setOnTouchListener(new TouchFeedbackListener());
        }

        // icon clicked listener(preview icon)
        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previews the full icon URL, not the 120x120 form loaded into the row; an empty
                // URL does nothing, and bindData hides the icon in that case anyway.
                if (!gameInform.getIcon_url().equals("")) {
                    ImagePreviewPage imagePreviewPage = new ImagePreviewPage(false, null, gameInform.getIcon_url());
                    PageLauncher.show(imagePreviewPage);
                }
            }
        });

        // delete button listener
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reached only while the delete button is visible, which updateButtons arranges
                // after a long click.
                deleteItem();
            }
        });
    }

    /**
     * Requires a logged-in user; otherwise returns before any request. The device signature fills
     * both of the first two arguments, and loginId stays null when UserManager has no user.
     */
    private void claimReward(final MsgBoxHolder viewHolder) {
        if (!LoginFlow.checkLoggedIn(listPage)) {
            return;
        }

        String uuid    = SysUtils.getDeviceSignature();
        String appId   = AppInfo.getInstance().getAppId() + "";
        String msgId   = gameInform.getMsg_id(); // message id
        String loginId = null;

        UserModel2 userModel = UserManager.getInstance().getUser();

        if (userModel != null) {
            loginId = userModel.getToken();
        }


         /* send "claim reward" request */
        CommunityApi.getInstance().claimReward(uuid, uuid, appId, msgId,
                loginId, new Yodo1RequestListener() {
                    // Filled from the parsed response on success and kept on the listener.
                    GameRewardsPagination rewardsPagination = null;

                    @Override
                    public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                        Context mContext = YoSDKManage.getInstance().getContext();

                        // On success the item is marked claimed first, which rebinds the rows, and
                        // then the rewards from the parsed GameRewardsPagination are passed to the
                        // community's onReward.
                        if (responseObject.isSuccess()) {// request succ
                            rewardsPagination = (GameRewardsPagination) responseObject
                                    .getParseObj();
                            markClaimed(viewHolder);// mark
                            Yodo1Community.getInstance().onReward(
                                    rewardsPagination.getRewards());
                        } else {
                            Logger.error("YpMsgBoxListAdapterItem",
                                    "getRewards failed, errorCode = " + responseObject.getErrorCode());
                            // The message stays empty unless a branch fills it, and an empty
                            // message produces no toast.
                            String message = "";

                            int code = responseObject.getErrorCode();
                            switch (code) {
                                // For 150105 the server message is either "0", choosing the fixed
                                // string, or a time in seconds: "1500" becomes new Date(1500000)
                                // and is formatted into the timed string.
                                case 150105:
                                    if ("0".equals(responseObject.getMessage())) {// forever
                                        message = mContext
                                                .getString(ResourceIds
                                                        .getStringId(
                                                                mContext,
                                                                "drateno_community_failed_with_blacklist"));
                                    } else {
                                        String time = String
                                                .format(mContext
                                                                .getString(ResourceIds
                                                                        .getStringId(
                                                                                mContext,
                                                                                "drateno_community_failed_with_blacklist_with_time")),
                                                        DateFormatter
                                                                .formatDateTime(new Date(Long
                                                                        .parseLong(responseObject.getMessage()) * 1000)));
                                        message = time;
                                    }
                                    break;
                                // This code shows the server's own message text unchanged.
                                case 150803:
                                    message = responseObject.getMessage();
                                    break;
                                // Other codes are looked up in ErrorCodeMap by their decimal
                                // string; an unknown code leaves the message empty.
                                default:
                                    HashMap<String, String> errorMap = ErrorCodeMap.getErrorCodeMap();
                                    String errorCode = responseObject.getErrorCode() + "";
                                    if (errorMap.containsKey(errorCode)) {
                                        message = errorMap.get(errorCode);
                                    }
                            }

                            // clear the login user on these error codes
                            if (responseObject.getErrorCode() == 150104
                                    || responseObject.getErrorCode() == 150101) {
                                UserManager.getInstance().setLoginUser(null);
                            }

                            if (message != null && !message.equals("")) {
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    // call this method to refresh this item
    public void refreshItem() {
        // Notifies the whole adapter, so every row rebinds, not only this one, and bindData hides
        // all delete buttons.
        this.getAdapter().notifyDataChanged();
    }

    // delete item from the list (call this method to delete this item)
    private void deleteItem() {
        // Without a login nothing is sent, but the page's flags are still reset at the end.
        if (LoginFlow.checkLoggedIn(listPage)) {
            // The dialog is shown before the request and dismissed first in the callback, on
            // success and failure alike.
            final WaitDialog waitDialog = new WaitDialog();
            waitDialog.showInCommunity();// show waiting dialog

            String loginId = null;

            UserModel2 userModel = UserManager.getInstance().getUser();

            if (userModel != null) {
                loginId = userModel.getToken();
            }

            /* send "message delete" request*/
            CommunityApi.getInstance().deleteMessage(SysUtils.getDeviceSignature(),
                    SysUtils.getDeviceSignature(), gameInform.getMsg_id(),
                    AppInfo.getInstance().getAppId() + "", loginId, new Yodo1RequestListener() {

                        @Override
                        public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                            waitDialog.dismiss();// dismiss waiting dialog

                            Context mContext = YoSDKManage.getInstance().getContext();

                            if (responseObject.isSuccess()) {
                                // On success the page removes this item through removeItem, and a
                                // success toast is shown.
                                listPage.removeItem(MsgBoxItem.this);

                                String message = mContext.getString(ResourceIds.getStringId(mContext,
                                        "drateno_community_msgbox_item_deleted_successful"));
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                            } else {
                                // Error mapping follows claimReward, except that 150803 has no
                                // branch of its own here and goes through the ErrorCodeMap lookup.
                                String message = "";
                                Logger.error("YpMsgBoxListAdapterItem",
                                        "deleteItem failed, errorCode = " + responseObject.getErrorCode());

                                int code = responseObject.getErrorCode();
                                switch (code) {
                                    case 150105:
                                        if ("0".equals(responseObject.getMessage())) {// forever
                                            message = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                        } else {
                                            String time = String
                                                    .format(mContext
                                                                    .getString(ResourceIds
                                                                            .getStringId(
                                                                                    mContext,
                                                                                    "drateno_community_failed_with_blacklist_with_time")),
                                                            DateFormatter
                                                                    .formatDateTime(new Date(Long
                                                                            .parseLong(responseObject.getMessage()) * 1000)));
                                            message = time;
                                        }
                                        break;
                                    default:
                                        HashMap<String, String> errorMap = ErrorCodeMap.getErrorCodeMap();
                                        String errorCode = responseObject.getErrorCode() + "";
                                        if (errorMap.containsKey(errorCode)) {
                                            message = errorMap.get(errorCode);
                                        }
                                        break;
                                }

                                // clear the login user on these error codes
                                if (responseObject.getErrorCode() == 150104
                                        || responseObject.getErrorCode() == 150101) {
                                    UserManager.getInstance().setLoginUser(null);
                                }

                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

        // Runs right after the request is sent or skipped, before any response arrives.
        listPage.resetShown();// reset shown flag/long click event

    }

    // hide/show buttons of this item
    public void updateButtons(View v, boolean isShowDeleteButton) {
        // Works on the holder stored as the tag of v; when v is null a new row is inflated and its
        // buttons are set, and that view is not returned.
        MsgBoxHolder holder;

        if (v == null) {
            Context mContext = YoSDKManage.getInstance().getContext();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(ResourceIds.getLayoutId(mContext, "drateno_community_adapter_item_msgbox"), null);

            holder = createHolder(view);
            view.setTag(holder);

        } else {
            holder = (MsgBoxHolder) v.getTag();
        }

        // Example: a reward or download item with isShowDeleteButton true hides the action button
        // and shows delete; with false the action button comes back. Type 0 never shows an action
        // button.
        switch (getRewardType()) {
            case 1: // hide reward button and show delete button when "show delete button" is true
            case 2:
                holder.actionButton.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
                holder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
                break;
            default://show delete button when "show delete button" is true
                holder.actionButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
                break;
        }
    }

    // call this method to open url
    public void openDownloadUrl() {
        // A null model makes this do nothing; the URL is parsed as stored, without the empty check
        // that getRewardType applies.
        if (gameInform != null) {
            String url = gameInform.getDownload_url();
            // A plain ACTION_VIEW intent, so the system chooses the app that opens the url
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            YoSDKManage.getInstance().getContext().startActivity(it);
        }
    }

    /**
     * Message items supply no key to the list.
     */
    @Override
    public ItemKey getItemKey() {
        return null;
    }

}
