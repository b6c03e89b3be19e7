/*
 * Hosts a slide-out community panel as a singleton layered over the host activity's window.
 * start() waits for AppInfo to initialise through a Handler, then calculateLayout() sizes the
 * frame and attachToWindow() puts a freshly inflated frame into a full-screen overlay and
 * registers five tab pages with TabManager, which calls back buildContentForTab. Touches on the
 * open or close handle go through setExpanded, which flips the view switcher, and the switcher's
 * animation-end callback then runs onOpened or onClosed. Static fields such as orientation,
 * sExpanded, viewSwitcher and pendingRefresh are shared with the static onPause/onResume hooks.
 * destroy() removes the overlay, unregisters the notifiers and clears the instance, so the next
 * getInstance() builds a new one.
 */
package com.drateno.sdk.yoping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.common.manage.DestroyableManage;
import com.drateno.image.cache.LoadListener;
import com.drateno.kryptanium.KryptaniumRewardItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKBase;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.listener.RefreshListener;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.sdk.yoping.community2.MessageStateNotifier;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.SessionNotifier;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.GameInform;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.tab.BaseTab;
import com.drateno.sdk.yoping.tab.MessageTab;
import com.drateno.sdk.yoping.tab.ProfileTab;
import com.drateno.sdk.yoping.tab.TabManager;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.HotPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.ScreenshotPage;
import com.drateno.sdk.yoping.page.TopicListPage;
import com.drateno.sdk.yoping.page.UserListPage;
import com.drateno.sdk.yoping.page.UserPage;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.yoping.tools.DisplayHelper;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.tools.ViewSwitcherWithListener;
import com.drateno.sns.SnsManager;
import com.drateno.widget.TouchGestureDetector;

import java.util.ArrayList;

/**
 * The main start point.<br>
 * The {@link Yodo1Community} is a singleton, access it by using the method {@link #getInstance()}.
 * <p>
 * Typical usage:
 * <pre>
 * {@code
 * //forward the onResume call of your activity.
 * public void onResume() {
 *   super.onResume();
 *   Yodo1Community.onResume(this);
 * }
 *
 *
 * //start the community.
 * Yodo1Community.getInstance().start();
 *
 * ...
 *
 * //hide the view.
 * Yodo1Community.getInstance().hideView();
 * }
 * </pre>
 *
 */
public class Yodo1Community implements Animation.AnimationListener, DestroyableManage, YoSDKBase, MessageStateNotifier.MessagesStateListener, TabManager.PageBuilder {

    /**
     * Intro the hot tab page.
     */
    public static final int TAB_HOME = 0;

    /**
     * Intro the topic tab page.
     */
    public static final int TAB_TOPICS = 1;

    /**
     * Intro the image tab page.
     */
    public static final int TAB_SCREENSHOTS = 2;

    /**
     * Intro the players tab page.
     */
    public static final int TAB_USERS = 3;

    /**
     * Intro the profile tab page.
     */
    public static final int TAB_PROFILE = 4;

    /**
     * The side the community frame is attached to: 2 for left, 0 for right, any other value for bottom.
     * @see #setOrientation(int)
     */
    public static int orientation = 0;
    
    /**
     * The channel id, also passed to the analytics.
     */
    public static String channelId;

    /**
     * The tag offset in percentage.
     *
     */
    private static float tagOffsetInPercent = 0.5f;

    /**
     * Only the first toggle through setExpanded logs the home-tab analytics event; setExpanded
     * clears this flag and the constructor resets it.
     */
    private boolean firstOpen = true;

    /**
     * The instance.
     */
    private static Yodo1Community instance;

    /**
     * Replaced with a new inflation on every layoutFrame call and null until start's handler has
     * run; hideView and showView change its visibility.
     */
    private ViewGroup mainFrame;
    
    /**
     * Child of mainFrame that holds the tab indicator and page containers; getFrameView returns it
     * and it stays null before the first layout.
     */
    private ViewGroup contentFrame;
    
    /**
     * Static so that the static onResume can hide the notice frame; showNext in setExpanded swaps
     * its two children, and its in/out animations report to this class.
     */
    private static ViewSwitcherWithListener viewSwitcher;
    
    /**
     * Mirrors sExpanded after each toggle.
     */
    private boolean windowOpened;
    
    /**
     * Set at the end of start(), before the asynchronous layout has run; destroy clears it so its
     * teardown runs once per start.
     */
    private boolean started;
    
    /**
     * Whether or not the community is expanded.
     */
    public static boolean sExpanded = false;

    /**
     * Set when the community is opened from a game notice; the tabs are reloaded once the window has opened.
     */
    private static boolean pendingRefresh = false;

    private Yodo1CommunityListener communityListener;

    /**
     * Kept in the range [0, 360) by setScreenshotRotation.
     */
    private static float screenshotRotation = 0f;

    private boolean screenshotRequested;

	/**
	 * Added to the decor view once and then reused; it consumes touches only while the panel is
	 * expanded.
	 */
	private FrameLayout overlayLayout;

	/**
	 * Fraction of the free space along the attached edge; layoutFrame clamps it to [0, 1] and
	 * writes the clamped value back.
	 */
	private float viewOffset = 0.5f;

	private View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

    /**
     * Request the screenshot, will be captured in the next update call.
     * @see #update()
     */
    public void requestScreenshot() {
        // Only sets a flag; the capture itself waits for update() so that it runs from the
        // caller's loop.
        screenshotRequested = true;
    }

    /**
     * Called in the main loop.
     */
    public void update() {
        // Several requests made before one update() produce a single capture, because the flag is
        // cleared after saving.
        if (screenshotRequested) {
            Tools.saveScreenshot((Activity) YoSDKManage.getInstance().getContext());
            screenshotRequested = false;
        }
    }

    /**
     * Set the side the community frame is attached to.
     * @param orientation 2 for left, 0 for right, any other value for bottom.
     */
    public static void setOrientation(int orientation) {
    	// Read only while laying out, so a change applies to frames laid out after it.
    	Yodo1Community.orientation = orientation;
    }

    /**
     * Set the channel id, also passed to the analytics.
     * @param channelid the channel id.
     */
    public static void setChannelId(String channelid) {
        channelId = channelid;
        // The same value is stored here and forwarded to the analytics.
        Yodo1Analytics.setChannel(channelid);
    }

    /**
     * Set the position of the tag.
     * @param offsetInPercent the position of the tag along the edge of the frame, as a fraction of its length.
     */
    public static void setTagOffsetInPercent(float offsetInPercent) {
    	// Not clamped here; layoutFrame clamps the resulting margin instead.
    	tagOffsetInPercent = offsetInPercent;
    }

    /**
     * Get the offset of the tag in percent.
     * @return the tag offset in percent.
     */
    public static float getTagOffsetInPercent() {
        return tagOffsetInPercent;
    } 
    
    /**
     * Get the singleton instance, creating it on first use.
     * @return the singleton instance.
     */
    public static Yodo1Community getInstance() {
        // The first call creates the instance, enables SNS, and registers it with the SDK manager
        // under the class name. Because destroy() sets instance to null, a later call builds and
        // registers a fresh instance.
        if (instance == null) {
            instance = new Yodo1Community();
            SnsManager.enabled = true;
            YoSDKManage.getInstance().addManage(Yodo1Community.class.getName(), instance);
        }
        return instance;
    }
    
    /**
     * sExpanded is static, so it is reset here in case it still holds the state of a destroyed
     * instance; the registration routes notices to onMessagesStateChanged.
     */
    private Yodo1Community() {
        sExpanded = false;
        firstOpen = true;
        MessageStateNotifier.getInstance().registerObserver(this);
    }

    /**
     * Start to open the community.
     *
     */
    @SuppressLint("HandlerLeak")
	public void start()  {
    	((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Runnable() {
			// Runs on the UI thread because the layout builds views. The layout and the
			// onStart/onShow callbacks happen only when the handler fires and AppInfo reports
			// itself enabled.
			public void run() {
				AppInfo.getInstance().init(new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if(AppInfo.getInstance().isEnabled()) {
							calculateLayout();
							
	    			        if(communityListener != null) {
	    			        	communityListener.onStart();
	    			        	communityListener.onShow();
	    			        }
						}
					}
					
				});
			}
		});
    	// Set at once, while layout is still pending, so a showView on a fresh instance before
    	// layout finishes finds mainFrame null and does nothing.
    	started = true;
    }
    
	public void end() {
		// With no context nothing happens; otherwise destroy() is queued and onEnd follows it on
		// the UI thread.
		if((Activity) YoSDKManage.getInstance().getContext() != null) {
			((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Runnable() {
				public void run() {
					destroy();
					if(communityListener != null) {
						communityListener.onEnd();
					}
				}
			});
		}
	}
	
	/**
	 * Adding 0.5 before truncating rounds positive values to the nearest pixel: 3 dp at density
	 * 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }
	
	/**
	 * Same rounding in the other direction: 5 px at density 1.5 gives 3.33 + 0.5 = 3.83, so 3 dp.
	 */
	public static int px2dip(Context context, float pxValue) { 
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (pxValue / scale + 0.5f);  
    }  
    
	/**
	 * Chooses portrait or landscape dimension resources, widens the frame by the height of the tag
	 * bitmap, and derives the page size by subtracting the hot tab indicator width and 24 px. For
	 * example, a 600 px frame with a 40 px tag becomes 640, and an 80 px indicator leaves a page
	 * width of 640 − 80 − 24 = 536.
	 */
	private void calculateLayout() {
		((Activity) YoSDKManage.getInstance().getContext()).getResources().getDisplayMetrics();
    	
    	int tagOffsetHeight = BitmapFactory.decodeResource(((Activity) YoSDKManage.getInstance().getContext()).getResources(), UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_uptag_bg")).getHeight();

    	int  frameWidth, frameHeight;
    	if(((Activity) YoSDKManage.getInstance().getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		frameWidth = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDimensionPixelSize(ResourceIds.getDimenId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_wh_port"));
    		frameHeight = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDimensionPixelSize(ResourceIds.getDimenId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_th_port"));
    	} else {
	        frameWidth = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDimensionPixelSize(ResourceIds.getDimenId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_wh"));
	        frameHeight = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDimensionPixelSize(ResourceIds.getDimenId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_th"));
    	}
    	
        // orientation: 2 = left, 0 = right, otherwise bottom
        if(orientation == 2) {
        	// The tag sticks out sideways from a frame attached at the left or right, so it adds
        	// to the width; for the bottom it adds to the height. The two side branches do the
        	// same thing.
        	frameWidth = frameWidth+tagOffsetHeight;
        } else if(orientation == 0) {
        	frameWidth = frameWidth+tagOffsetHeight;
        } else {
        	frameHeight = frameHeight+tagOffsetHeight;
        }
        
        // The full frame size is passed to setLandscapeSize and the page size to setPortraitSize.
        AppInfo.getInstance().setLandscapeSize(frameWidth, frameHeight);
        
        int drawable_hot = ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_hot");
        
		Bitmap bitmap = BitmapFactory.decodeResource(((Activity) YoSDKManage.getInstance().getContext()).getResources(), drawable_hot);
		int pageWidth = frameWidth - bitmap.getWidth() - 24;
		int pageHeight = frameHeight;
		AppInfo.getInstance().setPortraitSize(pageWidth, pageHeight);
		
		// The same width and height go on to layoutFrame, where they set the frame's layout
		// params.
		attachToWindow((Activity) YoSDKManage.getInstance().getContext(), frameWidth, frameHeight);
    }
    
    /**
     * Null until the first layout has run.
     */
    public ViewGroup getFrameView() {
    	return contentFrame;
    }
    
	/**
	 * setExpanded passes the state being entered: the fixed color while expanded, 0 while
	 * collapsed.
	 */
	public void onToogle(boolean expand) {
		if (this.overlayLayout != null) {
			this.overlayLayout.setBackgroundColor(expand ? 2130706432 : 0);
		}
	}
	
	/**
	 * The overlay's onTouchEvent returns sExpanded, so touches on empty overlay space are
	 * swallowed while the panel is open and passed on to the game while it is closed.
	 */
	private void attachToWindow(Activity activity, int width, int height) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		if ((this.overlayLayout == null)) {
			this.overlayLayout = new FrameLayout(activity) {
				public boolean onTouchEvent(MotionEvent event) {
					super.onTouchEvent(event);
					return sExpanded;
				}

			};
			// -1 is MATCH_PARENT in both directions, so the overlay covers the whole decor view.
			this.overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(-1,
					-1));
			decorView.addView(this.overlayLayout);
		}
		
		// Must run before the lookups below, because it assigns mainFrame and viewSwitcher.
		layoutFrame(activity, width, height);
		
		// A new mainFrame is inflated on every layout; it replaces the one added before, so the
		// overlay holds only the current frame.
		this.overlayLayout.removeAllViews();
		this.overlayLayout.addView(mainFrame);
		
		contentFrame = (ViewGroup) mainFrame.findViewById(UIUtils.getId(activity, "drateno_yoping_frame_content"));
		final ViewGroup indicator = (ViewGroup) contentFrame.findViewById(UIUtils.getId(activity, "drateno_yoping_tabpage_indicator_parentview"));
		final ViewGroup content = (ViewGroup) contentFrame.findViewById(UIUtils.getId(activity, "drateno_yoping_tabpage_content_parentview"));
		 
		// Depends on viewSwitcher, which layoutFrame has just set.
		bindHandleTouch();
		
		// TabManager is initialised with the new containers before the builder and pages are set.
		// The pages are then added in the order home, topics, screenshots, users, profile, the
		// same order as the TAB_ constants 0 to 4.
		TabManager.getInstance().init((Activity) YoSDKManage.getInstance().getContext(), indicator, content);
		TabManager.getInstance().setPageBuilder(this);
		registerTabPages();
	}

    /**
     * Set up the community page.
     *
     * @param tabIndex the index of tab indicator.
     * @return the created page or null.
     */
    public CommunityPage buildContentForTab(int tabIndex) {
        // Returns null for an unknown index. The profile page receives the current user, which is
        // null when nobody is signed in.
        CommunityPage page = null;
        switch (tabIndex) {
            case TAB_HOME:
                page = new HotPage();
                break;
            case TAB_SCREENSHOTS:
                page = new ScreenshotPage();
                break;
            case TAB_TOPICS:
                page = new TopicListPage();
                break;
            case TAB_USERS:
                page = new UserListPage();
                break;
            case TAB_PROFILE:
                page = new UserPage(true, UserManager.getInstance().getUser());
                break;
            default:
                break;
        }
        return page;
    }
    
    /**
     * Inflates the layout for the attached side. The portrait and landscape branches are
     * identical. Left and right frames get a top margin of (screenHeight − height) × viewOffset;
     * for example, (1080 − 600) × 0.5 = 240. Bottom frames get a left margin computed the same way
     * from the widths.
     */
    void layoutFrame(Activity activity, int width, int height) {
    	int screenWidth = DisplayHelper.getInstance((Activity) YoSDKManage.getInstance().getContext()).getScreenWidth();
		
		int screenHeight = DisplayHelper.getInstance((Activity) YoSDKManage.getInstance().getContext()).getScreenHeight();
       
        if(viewOffset > 1.0f) viewOffset = 1.0f;
        else if(viewOffset < 0.0f) viewOffset = 0.0f;
        
        // orientation: 2 = left, 0 = right, otherwise bottom
        if(((Activity) YoSDKManage.getInstance().getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	if(orientation == 2) {
	        	mainFrame = (ViewGroup) activity.getLayoutInflater().inflate(ResourceLookup.getLayoutId(activity, "drateno_yoping_frame_layout_left"), null);
	    		viewSwitcher = (ViewSwitcherWithListener) mainFrame.findViewById(ResourceLookup.getId(activity, "drateno_yoping_slidingdrawer"));
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT);
	    		params.topMargin = (int)((screenHeight - height) * viewOffset);
	    		mainFrame.setLayoutParams(params);
        	} else if(orientation == 0) {
        		mainFrame = (ViewGroup) activity.getLayoutInflater().inflate(ResourceLookup.getLayoutId(activity, "drateno_yoping_frame_layout_right"), null);
	    		viewSwitcher = (ViewSwitcherWithListener) mainFrame.findViewById(ResourceLookup.getId(activity, "drateno_yoping_slidingdrawer"));
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.RIGHT);
	    		params.topMargin = (int)((screenHeight - height) * viewOffset);
	    		mainFrame.setLayoutParams(params);
        	} else {
	        	mainFrame = (ViewGroup) activity.getLayoutInflater().inflate(ResourceLookup.getLayoutId(activity, "drateno_yoping_frame_layout"), null);
	    		viewSwitcher = (ViewSwitcherWithListener) mainFrame.findViewById(ResourceLookup.getId(activity, "drateno_yoping_slidingdrawer"));
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
	    		params.leftMargin = (int)((screenWidth - width) * viewOffset);
	    		mainFrame.setLayoutParams(params);
        	}
        } else {
        	if(orientation == 2) {
	        	mainFrame = (ViewGroup) activity.getLayoutInflater().inflate(ResourceLookup.getLayoutId(activity, "drateno_yoping_frame_layout_left"), null);
	    		viewSwitcher = (ViewSwitcherWithListener) mainFrame.findViewById(ResourceLookup.getId(activity, "drateno_yoping_slidingdrawer"));
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT);
	    		params.topMargin = (int)((screenHeight - height) * viewOffset);
	    		mainFrame.setLayoutParams(params);
        	} else if(orientation == 0) {
        		mainFrame = (ViewGroup) activity.getLayoutInflater().inflate(ResourceLookup.getLayoutId(activity, "drateno_yoping_frame_layout_right"), null);
	    		viewSwitcher = (ViewSwitcherWithListener) mainFrame.findViewById(ResourceLookup.getId(activity, "drateno_yoping_slidingdrawer"));
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.RIGHT);
	    		params.topMargin = (int)((screenHeight - height) * viewOffset);
	    		mainFrame.setLayoutParams(params);
        	} else {
	        	mainFrame = (ViewGroup) activity.getLayoutInflater().inflate(ResourceLookup.getLayoutId(activity, "drateno_yoping_frame_layout"), null);
	    		viewSwitcher = (ViewSwitcherWithListener) mainFrame.findViewById(ResourceLookup.getId(activity, "drateno_yoping_slidingdrawer"));
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
	    		params.leftMargin = (int)((screenWidth - width) * viewOffset);
	    		mainFrame.setLayoutParams(params);
        	}
        }
		
		// Makes this class the listener for both animations, so that onAnimationEnd can run
		// onOpened or onClosed.
		Animation inAnimation = viewSwitcher.getInAnimation();
	    Animation outAnimation = viewSwitcher.getOutAnimation();
	    if (inAnimation != null)
	    {
	      inAnimation.setAnimationListener(this);
	    }
	    if (outAnimation != null)
	    {
	      outAnimation.setAnimationListener(this);
	    }
	    
	    // Centres the tag at offsetInPercent along the edge, then clamps it to [0, edge −
	    // tagWidth]. For example, a 600 px edge at 0.5 with an 80 px tag gives 300 − 40 = 260, and
	    // at 0.05 it gives 30 − 40 = −10, which becomes 0. Only orientation values 0, 1 and 2 move
	    // the handles.
	    float offsetInPercent = getTagOffsetInPercent();
	    View openView = viewSwitcher.findViewById(ResourceIds.getIdId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_handle_open"));
	    View closeView = viewSwitcher.findViewById(ResourceIds.getIdId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_handle_close"));
	    RelativeLayout.LayoutParams rlptOpen = (RelativeLayout.LayoutParams) openView.getLayoutParams();
	    RelativeLayout.LayoutParams rlptClose = (RelativeLayout.LayoutParams) closeView.getLayoutParams();
	    Bitmap resOpenDrawable = BitmapFactory.decodeResource(((Activity) YoSDKManage.getInstance().getContext()).getResources(), UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_uptag_bg"));
	    // Value 1 is a frame attached at the bottom, so the tag slides along the width using
	    // leftMargin. The side branches use height and topMargin.
	    if(orientation == 1) {
	    	int offset = (int) (width * offsetInPercent - resOpenDrawable.getWidth() / 2);
	    	if (offset < 0) {
	    		offset = 0;
	    	}
	    	
	    	if (resOpenDrawable.getWidth() + offset > width) {
	    		offset = width - resOpenDrawable.getWidth();
	    	}
	    	
	    	rlptOpen.leftMargin = offset;
	    	openView.setLayoutParams(rlptOpen);
	    	
	    	// The open and close handles get the same margin, so the tag keeps its place when the
	    	// switcher flips.
	    	rlptClose.leftMargin = offset;
	    	closeView.setLayoutParams(rlptClose);
	    } else if(orientation == 2) {
	    	int offset = (int) (height * offsetInPercent - resOpenDrawable.getWidth() / 2);
	    	if (offset < 0) {
	    		offset = 0;
	    	}
	    	
	    	if (resOpenDrawable.getWidth() + offset > height) {
	    		offset = height - resOpenDrawable.getWidth();
	    	}
	    	
	    	rlptOpen.topMargin = offset;
	    	openView.setLayoutParams(rlptOpen);
	    	
	    	rlptClose.topMargin = offset;
	    	closeView.setLayoutParams(rlptClose);
	    } else if(orientation == 0) {
	    	int offset = (int) (height * offsetInPercent - resOpenDrawable.getWidth() / 2);
	    	if (offset < 0) {
	    		offset = 0;
	    	}
	    	
	    	if (resOpenDrawable.getWidth() + offset > height) {
	    		offset = height - resOpenDrawable.getWidth();
	    	}
	    	
	    	rlptOpen.topMargin = offset;
	    	openView.setLayoutParams(rlptOpen);
	    	
	    	rlptClose.topMargin = offset;
	    	closeView.setLayoutParams(rlptClose);
	    }
	}

	
	/**
	 * Queued on the UI thread; it acts only after start() and once a frame exists. INVISIBLE keeps
	 * the frame in the overlay so that showView can restore it.
	 */
	public void hideView() {
		if((Activity) YoSDKManage.getInstance().getContext() != null) {
			((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if(started && mainFrame != null) {
						mainFrame.setVisibility(View.INVISIBLE);
						if(communityListener != null) {
							communityListener.onHide();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Takes effect at the next layoutFrame, which clamps it to [0, 1].
	 */
	public void setViewOffset(float offset) {
		this.viewOffset = offset;
	}
	
	/**
	 * Mirror of hideView; onShow fires only when a frame was actually made visible.
	 */
	public void showView() {
		if((Activity) YoSDKManage.getInstance().getContext() != null) {
			((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if(started && mainFrame != null) {
						mainFrame.setVisibility(View.VISIBLE);
						if(communityListener != null) {
							communityListener.onShow();
						}
					}
				}
			});
		}
	}

    /**
     * The first tab is a MessageTab, the next three are plain BaseTabs, and the last is the
     * profile tab. Its login/logout icon depends on whether a user exists, and createIconTabPage
     * replaces it with a head image when someone is signed in.
     */
    private void registerTabPages() {
        int drawable_hot = UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_hot");
        BaseTab tabpage_hot = createPlainTabPage(drawable_hot);
        TabManager.getInstance().addPage(tabpage_hot);

        int drawable_topic = UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_topic");
        BaseTab tabpage_topic = createTabPage(drawable_topic);
        TabManager.getInstance().addPage(tabpage_topic);

        int drawable_image = UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_image");
        BaseTab tabpage_image = createTabPage(drawable_image);
        TabManager.getInstance().addPage(tabpage_image);

        int drawable_users = UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_users");
        BaseTab tabpage_players = createTabPage(drawable_users);
        TabManager.getInstance().addPage(tabpage_players);

        int drawable_profile;
        if (UserManager.getInstance().getUser() != null) {
            drawable_profile = UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_profile_logout");
        } else {
            drawable_profile = UIUtils.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_button_profile_login");
        }
        BaseTab tabpage_profile =   createIconTabPage(drawable_profile, true);
        TabManager.getInstance().addPage(tabpage_profile);
    }

    private BaseTab createTabPage(int drawableId) {
	   return createTabPageWithProfile(drawableId, false);
    }

    /**
     * Does nothing before layout or when the body view is absent; it is called from the profile
     * refresh listeners and from refreshTabs.
     */
    private void applyTransparentBackground() {
        if(viewSwitcher != null){
            View v = viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_frame_content_body_detailedness"));
            if(v != null) {
                v.setBackgroundDrawable(((Activity) YoSDKManage.getInstance().getContext()).getResources().getDrawable(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tab_transparent_bg")));
            }
        }
    }

    /**
     * Every caller in this class passes false, so only the plain BaseTab branch is used here. The
     * profile branch wires a listener that reapplies the transparent background.
     */
    private BaseTab createTabPageWithProfile(int drawableId, boolean isProfileTabPage) {
        ViewGroup tabIndicator = (ViewGroup) ((Activity) YoSDKManage.getInstance().getContext()).getLayoutInflater().inflate(UIUtils.getLayoutId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator"), null);
        ImageView imageview = (ImageView) tabIndicator.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_image"));
        imageview.setImageResource(drawableId);
        BaseTab tabpage;
        if (isProfileTabPage) {
          tabpage = new ProfileTab((Activity) YoSDKManage.getInstance().getContext(), tabIndicator, new RefreshListener() {
              public void onRefresh() {

                applyTransparentBackground();

              }
           });
        } else {
          tabpage = new BaseTab((Activity) YoSDKManage.getInstance().getContext(), tabIndicator);
        }
        return tabpage;
    }

    /**
     * Shares the indicator inflation with the other builders but always returns a MessageTab.
     */
    private BaseTab createPlainTabPage(int drawableId){
        ViewGroup tabIndicator = (ViewGroup) ((Activity) YoSDKManage.getInstance().getContext()).getLayoutInflater().inflate(UIUtils.getLayoutId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator"), null);
        ImageView imageview = (ImageView) tabIndicator.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_image"));
        imageview.setImageResource(drawableId);

        return new MessageTab((Activity) YoSDKManage.getInstance().getContext(), tabIndicator);
    }

    /**
     * Without a user, the indicator keeps the given drawable. With a user, the default head is
     * drawn at once on the tab background. If the user has a non-empty avatar URL, its 60x60
     * version is then loaded from the small cache and replaces the head. A null bitmap leaves the
     * default in place.
     */
    private BaseTab createIconTabPage(int drawableId, boolean isProfileTabPage){
        ViewGroup tabIndicator = (ViewGroup) ((Activity) YoSDKManage.getInstance().getContext()).getLayoutInflater().inflate(UIUtils.getLayoutId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator"), null);
        final ImageView imageview = (ImageView) tabIndicator.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tabindicator_image"));
        imageview.setImageResource(drawableId);

        if(UserManager.getInstance().getUser() != null){
            imageview.setImageResource(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_head"));

            Drawable defaultdrawable = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDrawable(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_head"));
            // Requires the default head resource to be a bitmap drawable, because the cast fails
            // otherwise.
            Bitmap bm = ((BitmapDrawable) defaultdrawable).getBitmap();
            imageview.setImageBitmap(BitmapUtils.drawOnBackground(bm, ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDrawable(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tab_bg"))));
            imageview.setScaleType(ImageView.ScaleType.CENTER);
            Drawable bg = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDrawable(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tab_transparent_bg"));
            imageview.setBackgroundDrawable(bg);
            if(UserManager.getInstance().getUser().getAvatarUrl() != null && !"".equals(UserManager.getInstance().getUser().getAvatarUrl())){
               BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {
                        public void onLoadStart() {
                        }

                        public void onLoadComplete(Bitmap bitmap) {
                            if (bitmap != null) {
                                imageview.setImageBitmap(BitmapUtils.drawOnBackground(bitmap, ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDrawable(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tab_bg"))));
                                imageview.setScaleType(ImageView.ScaleType.CENTER);
                                Drawable bg = ((Activity) YoSDKManage.getInstance().getContext()).getResources().getDrawable(ResourceIds.getDrawableId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_tab_transparent_bg"));
                                imageview.setBackgroundDrawable(bg);
                            }
                        }

                    }
               );

            }
        }

        BaseTab tabpage;
        if (isProfileTabPage) {
            tabpage =  new ProfileTab((Activity) YoSDKManage.getInstance().getContext(), tabIndicator, new RefreshListener() {
                public void onRefresh() {

                    applyTransparentBackground();

                }
            });
        } else {
            tabpage = new BaseTab((Activity) YoSDKManage.getInstance().getContext(), tabIndicator);
        }
        return tabpage;
    }

    /**
     * Any touch on a handle, including a plain press, calls setExpanded before gesture detection.
     * A later scroll repeats the call, but setExpanded ignores it because the state already
     * matches. The detector's result decides whether the touch is consumed.
     */
    @SuppressLint("NewApi")
	private void bindHandleTouch() {
        View openView = viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_handle_open"));
        View closeView = viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_yoping_handle_close"));


        final TouchGestureDetector openDetector = TouchGestureDetector.create((Activity) YoSDKManage.getInstance().getContext(), new TouchGestureDetector.GestureListener() {
            public void onScale(float scale) {

            }

            public void onScroll(float distanceX, float distanceY) {
                setExpanded(true);
            }


        });
        openView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                setExpanded(true);
                return openDetector.onTouchEvent(event);
            }
        });
        final TouchGestureDetector closeDetector = TouchGestureDetector.create((Activity) YoSDKManage.getInstance().getContext(), new TouchGestureDetector.GestureListener() {

            public void onScale(float scale) {

            }

            public void onScroll(float distanceX, float distanceY) {
                setExpanded(false);
            }
        });
        closeView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                setExpanded(false);
                return closeDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The managers are stopped even without a context. The timed open event ends only while
     * expanded, which pairs it with the beginEvent in onResume.
     */
    public static void onPause(final Context context) {
        CommunityManager.getInstance().disable();
        CommunityManager2.getInstance().stop();
        if((Activity) YoSDKManage.getInstance().getContext() != null) {
        	((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if(Yodo1Community.sExpanded) {
						Yodo1Analytics.endEvent(context, "sdk_comminity_open");
			       	}
				}
			});
        }
    }

    /**
     * While expanded, it restarts the timed open event and hides the notice frame. notifyLogout
     * runs on every resume that has a context.
     */
    public static void onResume(final Context context) {
        CommunityManager.getInstance().refresh();
        CommunityManager2.getInstance().start();
        if((Activity) YoSDKManage.getInstance().getContext() != null) {
        	((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Runnable() {
				public void run() {
			       	if(Yodo1Community.sExpanded) {
			       		Yodo1Analytics.beginEvent(context, "sdk_comminity_open");
			       		if(viewSwitcher != null) {
			       			viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform")).setVisibility(View.GONE);
			       		}
			       	}
			       	
			       	SessionNotifier.getInstance().notifyLogout();
				}
			});
        }
    }

    /**
     * Does nothing when the requested state is already current. The branches test sExpanded before
     * it is flipped, so !sExpanded means opening: begin the timed event, capture a screenshot and
     * notify onWindowOpened. Closing hides the notice, ends the event and notifies onWindowClosed.
     * onAnimationEnd checks sExpanded, so the flip must match the direction of showNext.
     */
    private void setExpanded(boolean expanded){
        if(expanded != sExpanded){
         	viewSwitcher.showNext();

          	if(firstOpen) {
          		firstOpen = false;
          		Yodo1Analytics.logEvent(YoSDKManage.getInstance().getContext(), "sdk_community_switchingtab_home");
          	}

            final Context context = YoSDKManage.getInstance().getContext();
          	if(!sExpanded) {
          		Yodo1Analytics.beginEvent(context, "sdk_comminity_open");
          		Tools.captureScreenshot((Activity) YoSDKManage.getInstance().getContext());
          		if(communityListener != null) {
          			communityListener.onWindowOpened();
          		}
          	} else {
          		viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform")).setVisibility(View.GONE);
          		Yodo1Analytics.endEvent(context, "sdk_comminity_open");
          		if(communityListener != null) {
          			communityListener.onWindowClosed();
          		}
          	}
            
            onToogle(!sExpanded);
            sExpanded = !sExpanded;
            windowOpened = sExpanded;
        }
    }

    /**
     * Shows the home tab on every open and tells the current page it is displayed. A pending
     * refresh, set by tapping a notice, reloads the tabs once and is then cleared.
     */
    protected void onOpened(){
        TabManager.getInstance().showPageAt(TAB_HOME);

        if(sExpanded){
            BaseTab tabPage = TabManager.getInstance().getCurrentPage();
            if(tabPage != null) {
                CommunityPage page = tabPage.getPage();
                if(page != null) {
                    page.onDisplayed();
                }
            }
        }

        if(pendingRefresh) {
            pendingRefresh = false;
            TabManager.getInstance().onActivityResume((Activity) YoSDKManage.getInstance().getContext());
        }
    }
    
    /**
     * Runs when the closing animation ends. It destroys the tab pages, releases the bitmap caches,
     * closes the page stack and deletes the saved screenshots.
     */
    protected void onClosed(){
        TabManager.getInstance().destroyPages();
        BitmapCacheManager.releaseAll();
        PageStack.closeAll();

        Tools.deleteScreenshots((Context)(Activity) YoSDKManage.getInstance().getContext());
        PageStack.logAlivePages();
    }

    /**
     * Test if the window is opened.
     *
     * @return true if opened, false otherwise.
     */
    public boolean isWindowOpened() {
    	// Holds the value of sExpanded from the last toggle.
    	return this.windowOpened; 
    }	
    
    /**
     * Set the published window listener.
     *
     * @param communityListener listener to set.
     */
    public void setCommunityListener(Yodo1CommunityListener communityListener)  {
    	this.communityListener = communityListener;
    }
    
    /**
     * Get listener.
     *
     * @return the published window listener.
     */
    public Yodo1CommunityListener getCommunityListener() {
    	return communityListener;
    }
    
    /**
     * Called when some rewards are collected.
     *
     * @param items rewards.
     * @see {@link Yodo1CommunityListener#onReward(java.util.ArrayList)}
     */
    public void onReward(ArrayList<KryptaniumRewardItem> items)  {
    	// Rewards are dropped when no listener is set.
    	if(communityListener != null) {
   			communityListener.onReward(items);
   		}
    }

    /**
     * Set the captureScreenListener listener.
     *
     * @param listener captureScreenListener to set.
     */
    public void setCaptureScreenListener(Yodo1CommunityCaptureScreenListener listener) {
        // Stored in AppInfo rather than in this class.
        AppInfo.getInstance().setCaptureScreenListener(listener);
    }
  
    /**
     * The teardown runs only while started, so it happens once per start. instance is cleared even
     * when not started. With no context nothing runs and the instance is kept.
     */
    @Override
    public void destroy() {
		if((Activity) YoSDKManage.getInstance().getContext() != null) {
			((Activity) YoSDKManage.getInstance().getContext()).runOnUiThread(new Thread() {
				public void run() {
					if(started) {
						started = false;
						if(overlayLayout != null) {
							ViewGroup parent = (ViewGroup)overlayLayout.getParent();
							if(parent != null) parent.removeView(overlayLayout);
							overlayLayout = null;
						}
						
						AppInfo.getInstance().release();
						ConfigManager.getInstance().unregisterAll();
						RefreshNotifier.getInstance().unregisterAll();
						SessionNotifier.getInstance().unregisterAll();
						StatusNotifier.getInstance().unregisterAll();
						TopicNotifier.getInstance().unregisterAll();
						UserManager.getInstance().unregisterAll();
						MessageStateNotifier.getInstance().unregisterAll();
						PageStack.closeAll();
						TabManager.getInstance().release();
					}
					instance = null;
				}
			});
		}
	}

    /**
     * Set screenshot rotation in degrees.
     *
     * @param degree setup rotation.
     * @see #getScreenshotRotation()
     */
    public static void setScreenshotRotation(float degree) {
        // Java's % keeps the sign of the dividend, so the negative case is shifted up. For
        // example, −90 gives −90 + 360 = 270, and 450 gives 90.
        screenshotRotation = degree;
        screenshotRotation %= 360;
        if(screenshotRotation < 0 ) {
            screenshotRotation += 360;
        }
    }
    
    /**
     * Get the exist screenshot rotation in degrees.
     *
     * @return screenshot rotation.
     */
    public static float getScreenshotRotation() {
        return screenshotRotation;
    }

    /**
     * Reapplies the transparent background after TabManager refreshes, in the same way the profile
     * refresh listener does.
     */
    public void refreshTabs(){
        TabManager.getInstance().refresh();
        applyTransparentBackground();
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		// The two checks are independent. The in-animation while expanded counts as an open, and
		// the out-animation while collapsed counts as a close.
		if ((animation == this.viewSwitcher.getInAnimation())
				&& (sExpanded)) {
			onOpened();
		} 
		if ((animation == this.viewSwitcher.getOutAnimation())
				&& (!sExpanded)) 
			onClosed();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Ignored while the panel is open or when pagination is null, and the result is always false.
	 * Each alert level must parse as an integer, because parseInt throws otherwise.
	 */
	@Override
	public boolean onMessagesStateChanged(GameInformPagination pagination) {
		if(sExpanded) {
			return false;
		}
		
		if(pagination == null) {
			return false;
		}
		
		for (GameInform inform : pagination.getGames()) {
			if(Integer.parseInt(inform.getAlert_level()) > 0) {
				
				// Tapping the notice frame or its details link hides the notice, marks the tabs
				// for reload in onOpened, and opens the panel.
				final View informFrame = viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform"));
				informFrame.setVisibility(View.VISIBLE);
				informFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform")).setVisibility(View.GONE);
						pendingRefresh = true;
						setExpanded(true);
					}
				});
				
				TextView title = (TextView) viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform_title"));
				title.setText(inform.getTitle());
				
				TextView content = (TextView) viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform_content"));
				content.setText(inform.getContent());
				
				TextView details = (TextView) viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform_details"));
				details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform")).setVisibility(View.GONE);
						pendingRefresh = true;
						setExpanded(true);
					}
				});
			
				ImageView close = (ImageView) viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform_close"));
				// The close icon only hides the notice and leaves pendingRefresh unchanged.
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform")).setVisibility(View.GONE);
					}
				});

				final ImageView icon = (ImageView) viewSwitcher.findViewById(UIUtils.getId((Activity) YoSDKManage.getInstance().getContext(), "drateno_community_frame_game_inform_icon"));
				// The icon is hidden when there is no URL. Otherwise the 60x60 version is loaded,
				// and a null result keeps whatever image the view already had.
				if ((inform.getIcon_url() == null) || ("".equals(inform.getIcon_url()))) {
					icon.setVisibility(View.GONE);
				} else {
		            icon.setVisibility(View.VISIBLE);

	                LoadListener listener = new LoadListener() {
	                    @Override
	                    public void onLoadStart() {

	                    }

	                    @Override
	                    public void onLoadComplete(Bitmap bitmap) {
	                        if(bitmap != null) {
	                            icon.setImageBitmap(bitmap);
	                        }
	                    }
	                };
					
	                String q = ImageViewLoadItem.toUrl60x60(inform.getIcon_url());
	                BitmapCacheManager.getInstance().getSmallCache().load(q, listener);
				}
				// Only the first notice with a positive alert level is shown.
				break;
			}
		}
		
		return false;
	}
}
