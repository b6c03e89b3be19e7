/*
 * Shows a community user's profile page, either the signed-in user's own profile or another
 * user's, depending on isMyProfile. createView inflates the layout. init either pushes a login
 * page when there is no user model, or finds the views and runs initCommonsView, which sets the
 * title bar and labels. It then calls requestUserData, whose successful reply is copied into the
 * held model, wires the buttons and fills the fields, and fillUserInfo then calls loadData to
 * fetch the user's games for a horizontal list. Own-profile pages listen to user, status, refresh,
 * config and session notifiers, and other-user pages listen to the topic notifier. onDisplayed
 * drains any events queued while the page was hidden, and every network reply is moved to the UI
 * thread and checked against isClosed.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.community.adapter.HotGameItem;
import com.drateno.image.cache.LoadListener;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.CommunityStatus;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.listener.UpdateListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.SessionNotifier;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.responseparse.GamePagination;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.HorizontalListView;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *用户信息页面
 */
public class UserProfilePage extends PaginatedListPage implements ConfigManager.ConfigListener, StatusNotifier.StatusListener,
        SessionNotifier.SessionListener, TopicNotifier.TopicListener,
        RefreshNotifier.RefreshListener, UserManager.UserListener{
    /**
     * The profile being shown. requestUserData overwrites its fields in place, own-profile mode
     * replaces it with UserManager's current user, and releaseViews clears it; init treats null as
     * "not logged in".
     */
    private UserModel2 userModel;
    /**
     * Chooses own-profile or other-user behaviour: which notifiers are joined and left, the title
     * bar, the label texts, the analytics "from" tag and whether the SNS selection is reconciled.
     */
    private boolean isMyProfile;
    private TextView gamesTitleView;
    private TextView nicknameView;
    private ImageView headImage;
    private TextView sexView;
    private TextView cityView;
    private TextView mapCountView;
    private TextView praiseCountView;
    private TextView hisPraiseCountView;
    private TextView topicCountView;
    private TextView hotGameButton;

    private View topicButton;
    private View praiseButton;
    private View mapButton;
    private View logoutButton;

    private TextView mapCountTitleView;
    private TextView topicCountTitleView;
    private TextView praiseCountTitleView;

    /**
     * Page handed in by the first constructor. When an other-user profile closes it is shown again
     * and the reference is dropped, so it is shown at most once.
     */
    private ImagePage fullImagePage;

    /**
     * Static, so every instance shares it. Own-profile code sets it true when built with a model
     * or on a login event, and clears it on logout and whenever the topic, image or liker sub-page
     * is opened.
     */
    public static boolean loggedIn;

    private HorizontalListView gameListView;
    /**
     * Created lazily the first time games are shown and attached once. releaseViews clears it so
     * that a rebuilt list view gets a fresh listener.
     */
    private AdapterView.OnItemClickListener gameItemClickListener;

    /**
     * Takes the image page to show again when this page closes. The notifier and analytics set-up
     * below is the same in all three constructors.
     */
    public UserProfilePage(boolean withBackButton, UserModel2 userModel, ImagePage fullImagePage) {
        super(withBackButton);
        this.userModel = userModel;
        this.fullImagePage = fullImagePage;

        // Own-profile pages reset the shared loggedIn flag and set it true again only if a model
        // was given, so it reflects this page's starting state.
        if (this.isMyProfile) {
            loggedIn = false;

            UserManager.getInstance().addListener(this);
            StatusNotifier.getInstance().addListener(this);
            RefreshNotifier.getInstance().addListener(this);
            ConfigManager.getInstance().addListener(this);
            SessionNotifier.getInstance().registerObserver(this);
            if (this.userModel != null) {
                loggedIn = true;
            }
        } else {
            // Other-user pages only care about topics and images posted by the shown user, see
            // onTopicChanged.
            TopicNotifier.getInstance().registerObserver(this);
            // The appearance event is logged only while the community UI is expanded and a user is
            // known, and it is always tagged "others" here.
            if (Yodo1Community.sExpanded && userModel != null) {
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("from","others");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_appear_profile",map);
            }
        }
    }

    /**
     * The only constructor that takes isMyProfile, so it is the one that can set up a page for the
     * signed-in user's own profile.
     */
    public UserProfilePage(boolean withBackButton, UserModel2 userModel , boolean isMyProfile) {
        super(withBackButton);
        this.userModel = userModel;
        this.isMyProfile = isMyProfile;

        if (this.isMyProfile) {
            loggedIn = false;

            UserManager.getInstance().addListener(this);
            StatusNotifier.getInstance().addListener(this);
            RefreshNotifier.getInstance().addListener(this);
            ConfigManager.getInstance().addListener(this);
            SessionNotifier.getInstance().registerObserver(this);
            if (this.userModel != null) {
                loggedIn = true;
            }
        } else {
            TopicNotifier.getInstance().registerObserver(this);
            if (Yodo1Community.sExpanded && userModel != null) {
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("from","others");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_appear_profile",map);
            }
        }
    }

    /**
     * Same set-up as above without an image page to show again, so onPageClosed has nothing to
     * show for pages built this way.
     */
    public UserProfilePage(boolean withBackButton, UserModel2 userModel) {
        super(withBackButton);
        this.userModel = userModel;

        if (this.isMyProfile) {
            loggedIn = false;

            UserManager.getInstance().addListener(this);
            StatusNotifier.getInstance().addListener(this);
            RefreshNotifier.getInstance().addListener(this);
            ConfigManager.getInstance().addListener(this);
            SessionNotifier.getInstance().registerObserver(this);
            if (this.userModel != null) {
                loggedIn = true;
            }
        } else {
            TopicNotifier.getInstance().registerObserver(this);
            if (Yodo1Community.sExpanded && userModel != null) {
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("from","others");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_appear_profile",map);
            }
        }

    }

    @Override
    protected View createView(ViewGroup parent) {
        // The layout is looked up by resource name at run time rather than through a generated R
        // id.
        return inflateLayoutByName("drateno_community_user_profile_layout", parent);
    }

    @Override
    protected void init() {
        // Runs on first set-up and again whenever the page must be rebuilt: after a login change,
        // a refresh, a topic change by this user, or an update from the topic list page.
        final Activity activity = CommunityPage.getActivity();
        final ViewGroup parent = getPageView();

        ViewGroup profileLoggedInPart = (ViewGroup) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_parentview_login"));
        ViewGroup profileLoggedOutPart = (ViewGroup) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_parentview_nologin"));

        // Without a user the page cannot be filled, so it sends the user to log in. The PageStack
        // check stops a second login page being stacked when init runs again while one is already
        // on top.
        if (userModel == null) {
            if (!PageStack.isTopPageOfType(UserLoginPage.class)) {
                UserLoginPage loginPage = new UserLoginPage();
                goToPage(loginPage, false);
            }
        } else {
            // The logged-out part is made INVISIBLE rather than GONE, so it keeps its layout space
            // behind the logged-in part.
            profileLoggedInPart.setVisibility(View.VISIBLE);
            profileLoggedOutPart.setVisibility(View.INVISIBLE);

            bindProfileView(profileLoggedInPart);
        }
    }

    private void initCommonsView() {
        final Activity activity = CommunityPage.getActivity();

        // Applies the cached store config first, so the hot-game button has the right visibility
        // before the banner request below answers.
        StoreConfigPagination mStoreConfig = CommunityManager2.getInstance().getStoreConfig();

        onConfigChanged(mStoreConfig);

        if (isMyProfile) {
            initMyTitleBar();

            // For the own profile the model is always taken from UserManager, so the profile
            // request below uses the current signed-in user's id.
            userModel = UserManager.getInstance().getUser();

            hisPraiseCountView.setVisibility(View.INVISIBLE);
            praiseButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            gamesTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_profile_my_playing_games")));
            mapCountTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_button_mymap")));
            topicCountTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_button_mytopic")));
            praiseCountTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_button_mypraise")));

            // false asks fillUserInfo to go on and load the game list once the profile arrives.
            requestUserData(false);

            // The banner reply decides again whether the hot-game button shows, and it overrides
            // the cached config applied above; failures are logged and passed to ErrorPrompter.
            CommunityApi.getInstance().getGameBanner(AppInfo.getInstance().getGameId(), new Yodo1RequestListener() {

                @Override
                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                    // The reply can arrive after the page has closed. It is checked again on the
                    // UI thread because the page can close between posting the Runnable and
                    // running it.
                    if (isClosed()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            if (responseObject.isSuccess()) {
                                StoreConfigPagination  storePagination = (StoreConfigPagination) responseObject.getParseObj();
                                if (storePagination != null) {
                                    if (storePagination.isProfile()) {
                                        hotGameButton.setVisibility(View.VISIBLE);
                                    }else {
                                        hotGameButton.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                String errFormat = "initCommonsView failed, errorCode = ";
                                Logger.error("YpUserProfilePage", errFormat + responseObject.getErrorCode());
                                ErrorPrompter.handleError(activity, responseObject.getErrorCode());
                            }
                        }
                    });
                }
            });
        } else {
            initOtherTitleBar();

            // The other user's like count is removed with GONE, while the own profile uses
            // INVISIBLE, which keeps its space.
            hisPraiseCountView.setVisibility(View.GONE);
            praiseButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            gamesTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_profile_playing_games")));
            mapCountTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_button_hismap")));
            topicCountTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_button_histopic")));
            praiseCountTitleView.setText(activity.getString(ResourceIds.getStringId(activity, "drateno_community_button_hispraise")));

            requestUserData(false);
        }
    }

    /**
     * findViews must run first, because initCommonsView and everything it triggers writes to the
     * view fields it fills.
     */
    private void bindProfileView(ViewGroup profileView) {
        findViews(profileView);
        initCommonsView();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();

        // consumeChanges returns the event queued for this listener while the page was hidden, or
        // null when there is none, so each pending change is replayed once here.
        ChangeEvent event = UserManager.getInstance().consumeChanges(this);
        if (event != null)
            onLoginChanged(event.flag);

        ChangeEvent refreshEvent = RefreshNotifier.getInstance().consumeChanges(this);
        if (refreshEvent != null) {
            onRefresh();
        }

        ChangeEvent topicEvent = TopicNotifier.getInstance().consumeChanges(this);
        if (topicEvent != null)
            onTopicChanged(topicEvent.changeType, topicEvent.payload);

        ChangeEvent sessionEvent = SessionNotifier.getInstance().consumeChanges(this);
        // A pending session event goes to onLogout, which only returns false in this class.
        if (sessionEvent != null)
            onLogout();
        // The current cached config is applied first, then any queued config payload is applied
        // over it, so the newer queued value wins.
        StoreConfigPagination mStoreConfigPagination = CommunityManager2.getInstance().getStoreConfig();
        onConfigChanged(mStoreConfigPagination);
        ChangeEvent configEvent = ConfigManager.getInstance().consumeChanges(this);
        if (configEvent != null) {
            onConfigChanged((StoreConfigPagination) configEvent.payload);
        }

    }

    @Override
    public void onDisplayChanged(boolean displayed) {
        if (displayed) {
            if (userModel == null && !PageStack.isTopPageOfType(UserLoginPage.class)) {
                UserLoginPage loginPage = new UserLoginPage();
                goToPage(loginPage, false);
            }
        }
    }

    /**
     * The own profile gets a settings button on the right. The left icon and text are cleared so
     * nothing stale from earlier title info stays.
     */
    private void initMyTitleBar() {
        final Activity activity = CommunityPage.getActivity();
        CommunityPage.TitleBarInfo info = getTitleBarInfo();
        info.titleText = activity.getString(ResourceIds.getStringId(activity, "drateno_community_profile_user_title"));
        info.leftIcon = 0;
        info.leftText = null;
        info.rightText = activity.getString(ResourceIds.getStringId(activity, "drateno_user_setting_title"));
        info.rightIcon = ResourceIds.getDrawableId(activity, "drateno_setting_btn");
        info.rightClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                SettingsPage settingsPage = new SettingsPage(true);
                goToPage(settingsPage);
            }
        };
        setTitleBarInfo(info);
    }

    /**
     * Only the title is changed. The other fields keep whatever getTitleBarInfo returns.
     */
    private void initOtherTitleBar() {
        final Activity activity = CommunityPage.getActivity();
        CommunityPage.TitleBarInfo info = getTitleBarInfo();
        info.titleText = activity.getString(ResourceIds.getStringId(activity, "drateno_community_profile_title"));
        setTitleBarInfo(info);
    }

    /**
     * All views are looked up inside the logged-in part, except the hot-game button, which is
     * searched for in the whole page view.
     */
    private void findViews(ViewGroup parent) {

        Activity activity = CommunityPage.getActivity();
        headImage = ((ImageView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_head_image")));

        nicknameView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_nickname")));

        sexView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_sex")));
        cityView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_city")));
        mapCountView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_map_count_textview")));
        topicCountView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_topic_count_textview")));
        praiseCountView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_praise_count_textview")));


        mapCountTitleView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_map_count_textview_title")));
        topicCountTitleView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_topic_count_textview_title")));
        praiseCountTitleView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_praise_count_textview_title")));
        hisPraiseCountView = ((TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_hispraise_count")));
        gameListView = (HorizontalListView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_games_list"));

        topicButton = parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_topic_follow_button"));
        praiseButton = parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_praise_follow_button"));
        mapButton = parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_map_follow_button"));
        hotGameButton = ((TextView) getPageView().findViewById(ResourceIds.getIdId(activity, "drateno_yoping_hot_gome_button")));

        logoutButton = parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_button_logout"));

        gamesTitleView = (TextView) parent.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_games_list_title"));
    }

    /**
     * Fills the header fields from userModel. isUpData true means the game list is left as it is
     * rather than reloaded.
     */
    private void fillUserInfo(boolean isUpData) {
        final Activity activity = CommunityPage.getActivity();
        // The default head icon is set first, so a missing avatar or one still loading never shows
        // an earlier image.
        headImage.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
        final String header = activity.getString(ResourceIds.getStringId(activity, "drateno_community_profile_got_likes"));
        if (userModel.getHeadUrl() != null && !"".equals(userModel.getHeadUrl())) {
            // The avatar is loaded at the 60x60 size from the small cache. A null bitmap leaves
            // the default icon, and a bitmap arriving after close is dropped.
            BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(userModel.getHeadUrl()), new LoadListener(){
                @Override
                public void onLoadStart() {

                }

                @Override
                public void onLoadComplete(Bitmap bm) {
                    if (bm != null) {
                        if (isClosed()) {
                            return;
                        }
                        headImage.setImageBitmap(bm);
                    }
                }
            });
        }

        nicknameView.setText(userModel.getNickName());

        // Unknown gender is found by comparing against the localized "unknown" label and is shown
        // as blank instead.
        if (userModel.getGenderLabel(activity).equals(activity.getString(ResourceIds.getStringId(activity, "drateno_community_sex_unknown")))) {
            sexView.setText("");
        } else {
            sexView.setText(userModel.getGenderLabel(activity));
        }

        // The city is blank both for null and for the literal text "null" coming from the server.
        if (userModel.getCity() == null || "null".equals(userModel.getCity())) {
            cityView.setText("");
        } else {
            cityView.setText(userModel.getCity());
        }
        // The topic counter shows the follow count, not the topic count that requestUserData also
        // copies.
        int topicCount = userModel.getTopicFollowCount();
        topicCountView.setText("" + topicCount);
        mapCountView.setText(""+userModel.getImageCount());
        praiseCountView.setText(""+userModel.getBeLikedCount());
        // The like line is the localized header, a space and the number, for example the header
        // text followed by " 12" for 12 likes.
        hisPraiseCountView.setText(header + " " + userModel.getBeLikedCount());

        if (!isUpData) {
            loadData();
        }
    }

    /**
     * The list view is looked up again from the page view on each call. A null games list gives an
     * empty page rather than an error.
     */
    private void showGames(ArrayList<GameModel> games, int pageNum) {
        Activity activity = CommunityPage.getActivity();
        ArrayList<ListItem> gameItemList = new ArrayList<ListItem>();
        gameListView = (HorizontalListView) getPageView().findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_games_list"));
        gameItemList.clear();
        int len = (games == null) ? 0 : games.size();
        for(int i=0; i<len; i++) {
            HotGameItem tempItem = new HotGameItem(games.get(i));
            gameItemList.add(tempItem);
        }

        // isFirstPage decides whether a new adapter is installed. For any other page the items are
        // appended to the existing adapter, so this path needs an adapter from an earlier
        // first-page call. Example: page 1 creates the adapter, and page 2 adds its items after
        // page 1's.
        if (!isFirstPage(pageNum)) {
            ListItemAdapter adapter = (ListItemAdapter) gameListView.getAdapter();
            adapter.addItems(gameItemList);
        } else {
            ListItemAdapter adapter = new ListItemAdapter(activity, gameListView, gameItemList);
            gameListView.setAdapter(adapter);
        }
        // Safe to call on every page load, because the listener is attached only the first time.
        bindGameItemClick();
    }

    /**
     * Item taps open the game's download URL with ACTION_VIEW after logging a cross-promotion
     * event tagged "self" or "others". Missing items, models or URLs do nothing.
     */
    private void bindGameItemClick() {
        if (gameItemClickListener == null) {
            gameItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read from the adapter at the tapped position, and its key is the
                    // GameModel that HotGameItem was built from.
                    HotGameItem adapterItem = ((HotGameItem) gameListView.getAdapter().getItem(position));
                    if (adapterItem == null) {
                        return ;
                    }
                    GameModel gameModel = (GameModel) adapterItem.getItemKey();
                    if (gameModel == null) {
                        return ;
                    }
                    String url = gameModel.getDownloadUrl();
                    if (url != null) {
                        HashMap<String,String> map = new HashMap<String, String>();
                        if (isMyProfile) {
                            map.put("from","self");
                        }else {
                            map.put("from","others");
                        }
                        Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_profilepage_cross_promotion",map);
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        CommunityPage.getActivity().startActivity(it);
                    }

                }
            };
            gameListView.setOnItemClickListener(gameItemClickListener);
        }

    }

    /**
     * Runs after every successful profile fetch. setOnClickListener replaces the previous
     * listener, so repeated calls do not stack handlers.
     */
    private void setClickListeners() {
        CommunityPage.getActivity();

        topicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The topic page gets an UpdateListener that re-runs init, so changes made there
                // rebuild this profile.
                UserTopicListPage topicPage = new UserTopicListPage(userModel, isMyProfile,new UpdateListener() {

                    @Override
                    public void onUpdate() {
                        init(); // init View
                    }
                });
                goToPage(topicPage);
                // Opening an own-profile sub-page clears the shared loggedIn flag; the map and
                // praise buttons below do the same.
                if (isMyProfile) {
                    loggedIn=false;
                }
            }
        });

        topicButton.setOnTouchListener(new TouchFeedbackListener());

        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserImageListPage mapPage = new UserImageListPage(userModel, isMyProfile);
                goToPage(mapPage);
                if (isMyProfile) {
                    loggedIn=false;
                }
            }
        });

        mapButton.setOnTouchListener(new TouchFeedbackListener());

        praiseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LikerListPage praisePage = new LikerListPage(userModel);
                goToPage(praisePage);
                if (isMyProfile) {
                    loggedIn=false;
                }
            }
        });

        praiseButton.setOnTouchListener(new TouchFeedbackListener());

        // Logs the store entry with trigger "profile" before opening the game store.
        hotGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String,String> mapAt = new HashMap<String, String>();
                mapAt.put("store_trigger","profile");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_click_at",mapAt);
                GameStorePage storePage = new GameStorePage();
                goToPage(storePage);
            }
        });
        hotGameButton.setOnTouchListener(new TouchFeedbackListener());

    }

    @Override
    protected void loadData() {
        // curPage is captured once, so the reply is shown as the page that was asked for even if
        // the current page moves on meanwhile.
        final int curPage = getCurrentPage();
        // The user id string is parsed with Integer.valueOf, which throws NumberFormatException
        // for a non-numeric id. Games are asked for 10 per page.
        CommunityApi.getInstance().getUserGames(Integer.valueOf(userModel.getUserId()), AppInfo.getInstance().getGameId() ,curPage, 10, 0, 0, 0L, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (isClosed()) {
                    return;
                }
                Activity activity = CommunityPage.getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isClosed()) {
                            return;
                        }
                        // Only a successful reply with no parsed object is logged. A failed reply
                        // is dropped without a message.
                        if (responseObject.isSuccess()) {
                            GamePagination gamepaginationInfo = (GamePagination) responseObject.getParseObj();
                            if (gamepaginationInfo != null) {
                                ArrayList<GameModel> gameList = gamepaginationInfo.getGames();
                                showGames(gameList, curPage);
                            } else {
                                String errFormat = "getListData failed, errorCode = ";
                                Logger.error("YpUserProfilePage", errFormat + responseObject.getErrorCode());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the profile for userModel's id and, on success, updates the model, wires the buttons
     * and fills the page. isUpData is passed through to fillUserInfo.
     */
    protected void requestUserData(final boolean isUpData) {
        final Activity activity = CommunityPage.getActivity();
        CommunityApi.getInstance().getUserProfile(AppInfo.getInstance().getGameId(), userModel.getUserId(), new Yodo1RequestListener() {

            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (isClosed()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isClosed()) {
                            return;
                        }

                        if (responseObject.isSuccess()) {
                            UserModel2 profile = (UserModel2) responseObject.getParseObj();
                            // Fields are copied into the existing model instead of replacing it,
                            // so other code holding the same object, such as sub-pages given
                            // userModel, sees the new values.
                            if ((profile != null) && (userModel != null)) {
                                userModel.setUserId(profile.getUserId());
                                userModel.setEmail(profile.getEmail());
                                userModel.setNickName(profile.getNickName());
                                userModel.setHeadUrl(profile.getHeadUrl());
                                userModel.setCity(profile.getCity());
                                userModel.setGender(profile.getGender());
                                userModel.setImageCount(profile.getImageCount());
                                userModel.setReplyCount(profile.getReplyCount());
                                userModel.setTopicCount(profile.getTopicCount());
                                userModel.setBeLikedCount(profile.getBeLikedCount());
                                userModel.setSnsCount(profile.getSnsCount());
                                userModel.setTopicFollowCount(profile.getTopicFollowCount());
                                // For the own profile the updated user is handed to UserManager,
                                // and the saved SNS share target is checked against the user's
                                // platforms.
                                if (isMyProfile) {
                                    UserManager.getInstance().updateUser(userModel);
                                    String selectedType = CommunitySettings.getInstance().getSendToSnsSelectedType();
                                    boolean isFromSNS = false;
                                    // With no saved target (null, empty or "null") the first
                                    // platform is saved. With a saved target not among the user's
                                    // platforms it is replaced by the first one. Example: saved
                                    // "x" and platforms [a, b] give "a"; with no platforms nothing
                                    // changes.
                                    if (selectedType == null || "".equals(selectedType) || "null".equals(selectedType)) {
                                        if (userModel.getSnsPlatforms().size() > 0 ) {
                                            selectedType = userModel.getSnsPlatforms().get(0);
                                            CommunitySettings.getInstance().setSendToSnsSelectedType(selectedType);
                                        }
                                    }else {
                                        for (String sns : userModel.getSnsPlatforms()) {
                                            if (sns.equals(selectedType)) {
                                                isFromSNS = true;
                                                break;
                                            }
                                        }
                                        if (!isFromSNS) {
                                            boolean useSNS = userModel.getSnsPlatforms().size() > 0;
                                            if (useSNS) {
                                                selectedType = userModel.getSnsPlatforms().get(0);
                                                CommunitySettings.getInstance().setSendToSnsSelectedType(selectedType);
                                            }
                                        }
                                    }
                                }

                                // Buttons and fields are set up only when both the reply and the
                                // model are present.
                                setClickListeners();
                                fillUserInfo(isUpData);
                            }

                        } else {
                            String errFormat = "getUserData failed, errorCode = ";
                            Logger.error("YpUserProfilePage", errFormat + responseObject.getErrorCode());

                            // Only error codes listed in ErrorCodeMap get a toast; the code is
                            // looked up as its decimal string, for example "1002".
                            HashMap<String, String> errorMap = ErrorCodeMap.getErrorCodes();
                            String curErrCode = "" + responseObject.getErrorCode();
                            if (errorMap.containsKey(curErrCode)) {
                                CharSequence errTips = errorMap.get(curErrCode);
                                Toast.makeText(activity, errTips, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public synchronized boolean onLoginChanged(boolean isLoggedIn) {
        if (isMyProfile) {
            userModel = UserManager.getInstance().getUser();
            if (isLoggedIn) {
                loggedIn = true;
            } else {
                Activity activity = CommunityPage.getActivity();
                loggedIn = false;
                // Each badge is hidden only if its button has been found and the badge view exists
                // inside it, since views may not be bound yet.
                if (topicButton != null && topicButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_topic_new_msg")) != null) {
                    topicButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_topic_new_msg")).setVisibility(View.GONE);
                }
                if (praiseButton != null && praiseButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_praise_new_msg")) != null) {
                    praiseButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_praise_new_msg")).setVisibility(View.GONE);
                }
                if (mapButton != null && mapButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_map_new_msg")) != null) {
                    mapButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_map_new_msg")).setVisibility(View.GONE);
                }
            }
            init();
        }
        return false;
    }

    @Override
    public boolean onStatusChanged(CommunityStatus status) {

        if (isMyProfile && topicButton != null && praiseButton != null && mapButton != null
                && UserManager.getInstance().getUser() != null) {   // 注意，一定要检查 user 非空！
            Activity activity = CommunityPage.getActivity();
            View topicImageview = topicButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_topic_new_msg"));
            View praiseImageview = praiseButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_praise_new_msg"));
            View mapimageview = mapButton.findViewById(ResourceIds.getIdId(activity, "drateno_community_profile_map_new_msg"));

            if (status.isNewTopic()) {
                topicImageview.setVisibility(View.VISIBLE);
            } else {
                topicImageview.setVisibility(View.GONE);
            }

            if (status.isNewImage()) {
                mapimageview.setVisibility(View.VISIBLE);
            } else {
                mapimageview.setVisibility(View.GONE);
            }

            if (status.isNewLike()) {
                praiseImageview.setVisibility(View.VISIBLE);
            } else {
                praiseImageview.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    public boolean onLogout() {
        return false;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    @Override
    public boolean onRefresh() {
        if (isMyProfile) {
            this.init();
        }

        return false;
    }


    @Override
    protected void onPageClosed() {
        // Own-profile pages remove themselves from the notifiers they joined in the constructor.
        // Other-user pages leave the topic notifier and show again the full image page they were given.
        if (isMyProfile) {
            UserManager.getInstance().removeListener(this);
            StatusNotifier.getInstance().removeListener(this);
            RefreshNotifier.getInstance().removeListener(this);
            ConfigManager.getInstance().unregisterObserver(this);
            SessionNotifier.getInstance().removeListener(this);
        } else {
            TopicNotifier.getInstance().unregisterObserver(this);
            if (fullImagePage != null) {
                fullImagePage.show();
                fullImagePage = null;
            }
        }
        super.onPageClosed();
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();
        gameListView = null;
        userModel = null;
        headImage = null;
        nicknameView = null;
        gamesTitleView =null;
        sexView = null;
        cityView = null;
        mapCountView = null;
        praiseCountView = null;
        hisPraiseCountView = null;
        topicCountView = null;
        hotGameButton = null;
        topicButton = null;
        praiseButton = null;
        mapButton = null;
        logoutButton = null;
        mapCountTitleView = null;
        topicCountTitleView = null;
        praiseCountTitleView = null;
        fullImagePage = null;
        gameItemClickListener = null;
    }

    @Override
    public boolean onTopicChanged(int action, Object object) {

        // Actions other than 4 and 5 leave senderId null, so the equals check below fails and
        // nothing is rebuilt.
        String senderId = null;
        // action 4 carries a TopicModel, action 5 an ImageModel
        if (action == 4) {
            TopicModel topicModel = (TopicModel) object;
            senderId = topicModel.getCreator().getUserId();
        } else if (action == 5) {
            ImageModel imageModel = (ImageModel) object;
            senderId =  imageModel.getCreator().getUserId();
        }

        // The page is rebuilt only when the topic or image was created by the shown user. Example:
        // action 4 with a topic whose creator id is "42" on the profile of user "42" calls init.
        if (userModel.getUserId().equals(senderId)) {
            init();
        }
        return false;
    }

    @Override
    public boolean onConfigChanged(StoreConfigPagination  storPagination) {
        final Activity activity = CommunityPage.getActivity();
        hotGameButton = ((TextView) getPageView().findViewById(ResourceIds.getIdId(activity, "drateno_yoping_hot_gome_button")));
        if (hotGameButton != null) {
            if (storPagination.isProfile()) {
                hotGameButton.setVisibility(View.VISIBLE);
            }else {
                hotGameButton.setVisibility(View.GONE);
            }
        }
        return false;
    }
}
