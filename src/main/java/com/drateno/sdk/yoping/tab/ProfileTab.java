/*
 * Keeps the profile tab indicator's image in step with the user. The tab listens to UserManager,
 * StatusNotifier and RefreshNotifier, and it redraws on login changes, refreshes and background
 * refreshes. Each redraw first shows the default head icon merged onto the tab background. If the
 * user has a non-empty avatar URL, it then loads the URL built by ImageViewLoadItem.toUrl60x60
 * from the small bitmap cache and swaps the result in when a bitmap comes back. The current tab
 * gets the solid tab background behind the image and any other tab gets the transparent one.
 * Status changes only toggle the new-message marker.
 */
package com.drateno.sdk.yoping.tab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.image.cache.LoadListener;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.CommunityStatus;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;

public class ProfileTab extends BaseTab implements StatusNotifier.StatusListener, RefreshNotifier.RefreshListener, UserManager.UserListener {

	/**
	 * Optional hook. Only refreshBackground calls its onRefresh, after a loaded avatar is set on a
	 * non-current tab; a null callback is skipped.
	 */
	private com.drateno.sdk.yoping.listener.RefreshListener callback;

	/**
	 * Registers this tab with the three notifier singletons so their events reach the listener
	 * methods below.
	 */
	public ProfileTab(Activity activity, ViewGroup tabIndicator, com.drateno.sdk.yoping.listener.RefreshListener callback) {
		super(activity, tabIndicator);
		this.callback = callback;
		UserManager.getInstance().addListener(this);
		StatusNotifier.getInstance().addListener(this);
		RefreshNotifier.getInstance().addListener(this);
	}

	@Override
	protected void refresh() {
		ChangeEvent changes = UserManager.getInstance().consumeChanges(this);
		if (changes != null) {
			// The event's flag is used as the login state.
			onLoginChanged(changes.flag);
		}

		if (StatusNotifier.getInstance().consumeChanges(this) != null) {
			// For a status change, the login state is read again from CommunityManager2 instead of
			// from the event.
			onLoginChanged(CommunityManager2.getInstance().isLoggedIn());
		}

		if (RefreshNotifier.getInstance().consumeChanges(this) != null) {
			onRefresh();
		}
	}

	@Override
	public boolean onLoginChanged(boolean isLogin) {
		// final so the anonymous LoadListener instances can write to this view.
		final ImageView imageview = (ImageView) tabView.findViewById(UIUtils.getViewId(activity, "drateno_yoping_tabindicator_image"));
		if (isLogin == true) {
			if (TabManager.getInstance().getCurrentIndex() == tabIndex) {
				// The image is set twice: first the plain resource, then the icon merged with the
				// tab background drawable.
				imageview.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				Drawable defaultdrawable = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				// The cast requires the default head resource to be a BitmapDrawable; any other
				// drawable type throws ClassCastException here.
				BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
				Bitmap bm = bd.getBitmap();
				imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bm, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"));
				imageview.setBackgroundDrawable(bg);
				// A null or empty avatar URL skips the load and leaves the default head showing.
				// getUser() must return non-null here, since it is dereferenced without a check.
				if (UserManager.getInstance().getUser().getAvatarUrl() != null && UserManager.getInstance().getUser().getAvatarUrl().equals("") == false) {
					BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {

						@Override
						public void onLoadStart() {
						}

						@Override
						public void onLoadComplete(Bitmap bitmap) {
							// A null bitmap leaves the default head image in place.
							if (bitmap != null) {
								imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bitmap, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
								imageview.setScaleType(ImageView.ScaleType.CENTER);
								Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"));
								imageview.setBackgroundDrawable(bg);
							}
						}
					});
				}
			} else {
				// Non-current tab: the same merged default head is drawn, but the transparent
				// background goes behind it.
				imageview.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				Drawable defaultdrawable = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
				Bitmap bm = bd.getBitmap();
				imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bm, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_transparent_bg"));
				imageview.setBackgroundDrawable(bg);
				if (UserManager.getInstance().getUser().getAvatarUrl() != null && UserManager.getInstance().getUser().getAvatarUrl().equals("") == false) {
					BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {

						@Override
						public void onLoadStart() {
						}

						@Override
						public void onLoadComplete(Bitmap bitmap) {
							if (bitmap != null) {
								imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bitmap, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
								imageview.setScaleType(ImageView.ScaleType.CENTER);
								// The loaded avatar keeps the transparent background used for a
								// non-current tab.
								Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_transparent_bg"));
								imageview.setBackgroundDrawable(bg);
							}
						}
					});
				}
			}
		} else {
			// Signed out: a login button image with no background.
			int drawable_login = UIUtils.getDrawableId(activity, "drateno_yoping_tabindicator_button_profile_login");
			imageview.setImageResource(drawable_login);
			imageview.setBackgroundDrawable(null);
			// The indicator view is marked selected only when this tab is the current one.
			tabView.setSelected(TabManager.getInstance().getCurrentIndex() == tabIndex);
		}
		return false;
	}

	@Override
	public void refreshBackground() {
		if (UserManager.getInstance().getUser() == null) {
			if (TabManager.getInstance().getCurrentIndex() == tabIndex) {
				tabView.setBackgroundColor(activity.getResources().getColor(ResourceIds.getColorId(activity, "drateno_community_head_tab_bg")));
			} else {
				tabView.setBackgroundDrawable(null);
			}
		} else {
			// final so the load callbacks can reach the view.
			final ImageView imageview = (ImageView) tabView.findViewById(UIUtils.getViewId(activity, "drateno_yoping_tabindicator_image"));
			if (TabManager.getInstance().getCurrentIndex() == tabIndex) {

				imageview.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				Drawable defaultdrawable = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
				Bitmap bm = bd.getBitmap();
				imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bm, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				// The current tab gets the solid tab background behind the merged image.
				imageview.setBackgroundDrawable(activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg")));
				if (UserManager.getInstance().getUser().getAvatarUrl() != null && UserManager.getInstance().getUser().getAvatarUrl().equals("") == false) {
					BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {

						@Override
						public void onLoadStart() {
						}

						@Override
						public void onLoadComplete(Bitmap bitmap) {
							if (bitmap != null) {
								imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bitmap, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
								imageview.setScaleType(ImageView.ScaleType.CENTER);
								imageview.setBackgroundDrawable(activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg")));
							}
						}
					});
				}
			} else {
				imageview.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				Drawable defaultdrawable = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
				Bitmap bm = bd.getBitmap();
				imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bm, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				// The non-current tab gets the transparent background.
				Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_transparent_bg"));
				imageview.setBackgroundDrawable(bg);
				if (UserManager.getInstance().getUser().getAvatarUrl() != null && UserManager.getInstance().getUser().getAvatarUrl().equals("") == false) {
					BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {

						@Override
						public void onLoadStart() {

						}

						@Override
						public void onLoadComplete(Bitmap bitmap) {
							if (bitmap != null) {
								imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bitmap, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
								imageview.setScaleType(ImageView.ScaleType.CENTER);
								Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_transparent_bg"));
								imageview.setBackgroundDrawable(bg);
								// Only this branch's avatar load notifies the callback, and only
								// when a bitmap arrived; the current-tab branch never calls it.
								if (callback != null) {
									callback.onRefresh();
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onStatusChanged(CommunityStatus newStatus) {
		ImageView imageview = (ImageView) tabView.findViewById(UIUtils.getViewId(activity, "drateno_yoping_tabindicator_new_msg"));
		if (newStatus.hasNewMessage() == true) {
			imageview.setVisibility(View.VISIBLE);
		} else {
			imageview.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public boolean onRefresh() {
		if (UserManager.getInstance().getUser() != null) {
			final ImageView imageview = (ImageView) tabView.findViewById(UIUtils.getViewId(activity, "drateno_yoping_tabindicator_image"));
			// As in the other redraws, tabIndex equal to the current index chooses the solid
			// background, and any other value chooses the transparent one.
			if (TabManager.getInstance().getCurrentIndex() == tabIndex) {

				imageview.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				Drawable defaultdrawable = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
				Bitmap bm = bd.getBitmap();
				imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bm, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"));
				imageview.setBackgroundDrawable(bg);
				if (UserManager.getInstance().getUser().getAvatarUrl() != null && UserManager.getInstance().getUser().getAvatarUrl().equals("") == false) {
					BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {

						@Override
						public void onLoadStart() {
						}

						@Override
						public void onLoadComplete(Bitmap bitmap) {
							if (bitmap != null) {
								imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bitmap, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
								imageview.setScaleType(ImageView.ScaleType.CENTER);
								Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"));
								imageview.setBackgroundDrawable(bg);
							}
						}
					});
				}
			} else {
				imageview.setImageResource(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				Drawable defaultdrawable = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"));
				BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
				Bitmap bm = bd.getBitmap();
				imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bm, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_transparent_bg"));
				imageview.setBackgroundDrawable(bg);
				// The load runs only for a non-empty URL; a null bitmap leaves the default head in
				// place.
				if (UserManager.getInstance().getUser().getAvatarUrl() != null && UserManager.getInstance().getUser().getAvatarUrl().equals("") == false) {
					BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(UserManager.getInstance().getUser().getAvatarUrl()), new LoadListener() {

						@Override
						public void onLoadStart() {
						}

						@Override
						public void onLoadComplete(Bitmap bitmap) {
							if (bitmap != null) {
								imageview.setImageBitmap(BitmapUtils.mergeWithBackground(bitmap, activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_bg"))));
								imageview.setScaleType(ImageView.ScaleType.CENTER);
								Drawable bg = activity.getResources().getDrawable(ResourceIds.getDrawableId(activity, "drateno_yoping_tab_transparent_bg"));
								imageview.setBackgroundDrawable(bg);
							}
						}
					});
				}
			}
		}

		// The return value is false whether or not a redraw happened.
		return false;
	}
}
