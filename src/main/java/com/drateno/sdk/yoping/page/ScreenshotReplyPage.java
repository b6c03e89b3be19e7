/*
 * Shows the reply panel for one full-size screenshot: a ListView whose header is the screenshot
 * details view, plus a reply count, an add-reply button and a toggle that slides the panel up and
 * down. Replies are first fetched when the panel is first expanded, then kept in replyAdapter and
 * reattached on later expansions. Each response sets the image model's reply count and redraws the
 * header and label before the rows are added. The panel registers with TopicNotifier in its
 * constructor and reloads on one change type. release unregisters it and drops every reference.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.community.adapter.ScreenshotReplyItem;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.beans.ImageReplyModel;
import com.drateno.sdk.yoping.listener.ReloadListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.responseparse.YpImageReplyPagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.ScreenshotDetailsHeader;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;

/**
 * getHeaderView returns the inflated layout for the caller to place. The CommunityPage and
 * ImagePage passed in are the pages this panel hides, closes or navigates from.
 */
public class ScreenshotReplyPage extends AbstractPaginatedPage implements TopicNotifier.TopicListener {

    /**
     * Cleared by release; the load callback checks it for null to skip a response that arrives
     * after release.
     */
    private Activity activity2;

    /**
     * Keeps the reply rows while the panel is collapsed, since collapsing detaches the adapter
     * from the list, so expanding again can reattach it without a new request.
     */
    private ListItemAdapter replyAdapter;
    private CommunityPage parentPage;

    /**
     * Static, so every new instance reloads it from resources and all instances share the last
     * value loaded.
     */
    private static String replyCountFormat;

    private ScreenshotDetailsHeader imageHeader;
    private ListView replyList; // 回复list即是listview的内容
    private RelativeLayout scrollView; // 上下滚动的的view
    private RelativeLayout replyContent; // 回复的view
    private View headerView;
    private TextView replyCountText; // 回复数目
    private View addButton; // 添加回复 按钮
    private ImagePage fullImagePage;
    /**
     * True until the first expansion starts a request.
     */
    private boolean firstLoad = true;
    /**
     * Whether the panel is open; toggleReplyPanel flips it right after starting each animation.
     */
    private boolean expanded = false;
    /**
     * Slide distance in pixels, measured on the first toggle in either direction and reused after
     * that.
     */
    private int collapsedHeight = 0; // 收缩后的高度
    private ImageModel imageModel;
    private ReloadListener callback;
    private LinearLayout showListView; // 查看回复
    private LinearLayout replyToggleLayout; // 回复小标签
    private ImageView toggleIcon; // 回复图标

    public ScreenshotReplyPage(Activity activity, ImageModel model,
                               CommunityPage topicPage, ImagePage fullImagePage,
                               ReloadListener callback) {
        super(activity);
        this.activity2 = activity;
        this.imageModel = model;
        this.parentPage = topicPage;
        this.fullImagePage = fullImagePage;
        this.callback = callback;
        replyCountFormat = activity2.getString(ResourceIds.getStringId(activity2, "drateno_community_topicreply_num_show"));
        TopicNotifier notifier = TopicNotifier.getInstance();
        notifier.registerObserver(this);

        // Runs last, because the header built in initLayout needs the model, both pages and the
        // callback already set.
        initLayout();
    }

    private void initLayout() {
        createHeaderView();
        bindListeners();
        initUserState();
    }

    private void createHeaderView() {
        LayoutInflater inflate = activity2.getLayoutInflater();
        View view = inflate.inflate(ResourceIds.getLayoutId(activity2, "drateno_community_full_image_reply"), null);

        scrollView = (RelativeLayout) view.findViewById(ResourceIds.getIdId(activity2, "drateno_community_scrollview"));
        replyContent = (RelativeLayout) view.findViewById(ResourceIds.getIdId(activity2, "drateno_community_topicrepley_content"));
        replyList = (ListView) view.findViewById(ResourceIds.getIdId(activity2, "drateno_community_topicrepley_listview"));
        addButton = view.findViewById(ResourceIds.getIdId(activity2, "drateno_community_topicrepley_addbutton"));
        replyToggleLayout = (LinearLayout) view.findViewById(ResourceIds.getIdId(activity2, "drateno_community_show_listview_tag_ll")); // 回复小标签
        toggleIcon = (ImageView) view.findViewById(ResourceIds.getIdId(activity2, "drateno_community_show_listview_tag")); // 回复图标

        // An existing header is removed before the new one is added, so building the header again
        // does not stack headers.
        if (imageHeader != null) {
            replyList.removeHeaderView(imageHeader.getView());
        }

        imageHeader = new ScreenshotDetailsHeader(
                parentPage, imageModel, fullImagePage, callback);
        showListView = (LinearLayout) imageHeader.getView().findViewById(ResourceIds.getIdId(activity2, "drateno_community_show_listview"));
        replyCountText = (TextView) imageHeader.getView().findViewById(ResourceIds.getIdId(activity2, "drateno_community_topic_detail_reply_num"));
        // The header is added as non-selectable and before any adapter is set, as ListView
        // requires on older platform versions; the null adapter keeps the list empty until replies
        // load.
        replyList.addHeaderView(imageHeader.getView(), null, false);
        replyList.setAdapter(null);
        bindAdapterView(replyList);
        headerView = view;
        headerView.setBackgroundDrawable(null);
    }

    private void initUserState() {
        checkCurrentUser();
    }

    // 重新加载回复列表
    private void reloadReplies() {
        // onLoadStart is a hook with an empty body here; loadData requests the current page.
        onLoadStart();
        loadData();
    }

    // 检测当前用户是否为宝贝发布者
    private void checkCurrentUser() {
        UserManager m = UserManager.getInstance();
        UserModel2 user = m.getUser();
        if (user != null) {
            if (user.getUserId().equals(imageModel.getCreator().getUserId())) {
            }
        }
    }

    /**
     * This must be the last call on the object: it unregisters from TopicNotifier and nulls every
     * reference the other methods use.
     */
    public void release() {
        TopicNotifier notifier = TopicNotifier.getInstance();
        notifier.unregisterObserver(this);
        activity2 = null;
        replyAdapter = null;
        addButton = null;
        callback = null;
        fullImagePage = null;
        showListView = null;
        imageHeader = null;
        replyList = null;
        imageModel = null;
        parentPage = null;
        headerView = null;
        replyCountText = null;
        replyContent = null;
        replyToggleLayout = null;
        scrollView = null;
        toggleIcon = null;
    }

    private void bindListeners() {
        // 点击查看回复
        if (showListView != null) {
            showListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleReplyPanel();
                }
            });
        }

        // 切换回复列表的visibility
        replyToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReplyPanel();
            }
        });

        // 添加回复
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user is logged in, the image page is hidden and the reply editor opens
                // through the parent page; otherwise the image page is closed.
                if (LoginFlow.checkLoggedIn(parentPage)) {
                    TopicReplyPage page = new TopicReplyPage(
                            true, imageModel, parentPage, fullImagePage);
                    fullImagePage.hide();
                    parentPage.goToPage(page);
                } else {
                    fullImagePage.close();
                }
            }
        });
        addButton.setOnTouchListener(new TouchFeedbackListener());

        replyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只响应点击事件，然后屏蔽点击事件，不能让继续向下响应
            }
        });
    }

    private void toggleReplyPanel() {
        if (expanded) {
            // Collapsing: the first time, the slide distance is the reply content's height, and
            // the panel slides down by that many pixels over 500 ms.
            if (collapsedHeight == 0) {
                collapsedHeight = replyContent.getHeight();
            }
            addButton.setVisibility(View.GONE);
            TranslateAnimation mShowAnimation = new TranslateAnimation(
                    0.0f, 0.0f, 0.0f, collapsedHeight);
            mShowAnimation.setDuration(500);
            mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A TranslateAnimation only moves the drawing, so the view is laid out at its
                    // shifted position once the animation ends; from top 0 with a distance of 600,
                    // it is laid out at top 600. Detaching the adapter leaves no rows in the list
                    // while collapsed.
                    int left = scrollView.getLeft();
                    int top = scrollView.getTop() + collapsedHeight;
                    int width = scrollView.getWidth();
                    int height = scrollView.getHeight();
                    replyList.setAdapter(null);
                    ViewGroup.LayoutParams params = replyList.getLayoutParams();
                    // Setting the same layout params again requests a new layout pass.
                    replyList.setLayoutParams(params);
                    scrollView.clearAnimation();
                    imageHeader.setContentSingleLine(true);
                    scrollView.layout(left, top, left + width, top + height);
                }
            });
            toggleIcon.setBackgroundResource(ResourceIds.getDrawableId(activity2, "drateno_open_reply"));
            scrollView.startAnimation(mShowAnimation);
            expanded = false;
        } else {
            ViewGroup.LayoutParams params = replyList.getLayoutParams();
            replyList.setLayoutParams(params);
            addButton.setVisibility(View.VISIBLE);
            // Expanding: if no distance was measured yet, the panel's current top is used, and the
            // panel slides from that offset back to 0.
            if (collapsedHeight == 0) {
                collapsedHeight = scrollView.getTop();
            }
            // Only the first expansion, or one with no saved adapter, starts a request; later ones
            // reattach the saved adapter.
            if (!firstLoad && replyAdapter != null) {
                replyList.setAdapter(replyAdapter);
            } else {
                reloadReplies();
                firstLoad = false;
            }
            TranslateAnimation mShowAnimation = new TranslateAnimation(
                    0.0f, 0.0f, collapsedHeight, 0.0f);
            mShowAnimation.setDuration(500);
            imageHeader.setContentSingleLine(false);
            mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int left = scrollView.getLeft();
                    // The panel is laid out back at top 0, the position it returns to after the
                    // slide.
                    int top = 0;
                    int width = scrollView.getWidth();
                    int height = scrollView.getHeight();
                    scrollView.clearAnimation();
                    scrollView.layout(left, top, left + width, top + height);
                }
            });
            toggleIcon.setBackgroundResource(ResourceIds.getDrawableId(activity2, "drateno_close_reply"));
            scrollView.startAnimation(mShowAnimation);
            expanded = true;
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public boolean onTopicChanged(int changeType, Object data) {
        // Change type 7 rewinds pagination and reloads the replies; other types are ignored, and
        // false is always returned.
        if (changeType == 7) {
            resetPagination();
            loadData();
        }
        return false;
    }

    public void onLoadStart() {

    }

    public void onLoadEnd() {

    }

    @Override
    protected boolean isDataExhausted() {
        return false;
    }

    @Override
    protected void loadData() {
        // The page index is captured before the request so showReplies gets the page that was
        // asked for. Ten replies are requested, and the same 10 is passed to onPageLoaded.
        final int curPage = getCurrentPage();
        CommunityApi api = CommunityApi.getInstance();
        api.getPictureReplies(
                AppInfo.getInstance().getGameId(),
                imageModel.getPicId(),
                "800,800",
                curPage,
                10,
                0, 0, getCacheTime(), new Yodo1RequestListener() {

                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        // If release has already cleared activity2, posting throws and the
                        // exception is logged here. If release happens after posting, the null
                        // check inside the runnable drops the response.
                        try {
                            activity2.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity2 == null) {
                                        return;
                                    }
                                    onLoadEnd();
                                    YpImageReplyPagination pagination = null;
                                    // On success the server total becomes the model's reply count,
                                    // and the header and label are redrawn from it before the rows
                                    // are added.
                                    if (responseObject.isSuccess()) {
                                        pagination = (YpImageReplyPagination) responseObject.getParseObj();
                                        // 更新回复数量
                                        imageModel.setReplyCount(pagination.getTotal());
                                        // 更新宝贝回复数显示
                                        imageHeader.updateHeader(imageModel);
                                        showReplyCount();
                                        ArrayList<ImageReplyModel> replyList = pagination.getPic_replies();
                                        showReplies(replyList, curPage);
                                    } else {
                                        Logger.error("YpScreenshotReplyListPage",
                                                "getListData failed, errorCode = " + responseObject.getErrorCode());
                                        ErrorPrompter.handleError(activity2, responseObject.getErrorCode());
                                    }
                                    // Called for both outcomes; on failure the pagination passed
                                    // in is null.
                                    onPageLoaded(pagination, !responseObject.isSuccess(), 10);
                                }
                            });
                        } catch (Exception e) {
                            Logger.error("YpScreenshotReplyListPage", "getListData error:" + e);
                        }
                    }
                });
    }

    private void showReplies(ArrayList<ImageReplyModel> replies, int page) {
        int size = replies == null ? 0 : replies.size();

        // Every row is given the size of this batch, not the total reply count.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < size; i++) {
            ScreenshotReplyItem item = new ScreenshotReplyItem(parentPage, fullImagePage, this, replies.get(i), size);
            items.add(item);
        }

        // isPageEmpty decides between appending this batch to the list's current adapter and
        // replacing it with a new one. Either way replyAdapter ends up pointing to the adapter in
        // use.
        if (!isPageEmpty(page)) {
            replyAdapter = ListItemAdapter.fromAdapterView(replyList);
            replyAdapter.addItems(items);
            replyAdapter.refresh();
        } else {
            replyAdapter = new ListItemAdapter(activity2, replyList, items);
            replyList.setAdapter(replyAdapter);
        }
    }

    @Override
    protected boolean canLoadMore() {
        return false;
    }

    public void removeReply(ScreenshotReplyItem item) {
        // Removes a reply and decrements the count, never below zero.
        if (imageModel.getReplyCount() - 1 >= 0) {
            imageModel.setReplyCount(imageModel.getReplyCount() - 1);
        }
        showReplyCount();
        // The row is removed from whichever adapter is attached to the list at the time, and the
        // list is then redrawn.
        ListItemAdapter adpter = ListItemAdapter.fromAdapterView(replyList);
        adpter.removeItem(item);
        adpter.refresh();
    }

    private void showReplyCount() {
        if (replyCountText != null) {
            // Counts above 99 are shown as the text 99+, so 150 appears as 99+ and 42 as 42. The
            // format's placeholder must therefore accept either a String or an Integer.
            replyCountText.setText(String.format(replyCountFormat,
                    imageModel.getReplyCount() > 99 ? "99+" : imageModel.getReplyCount()));
        }
    }
}
