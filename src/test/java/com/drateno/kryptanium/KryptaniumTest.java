package com.drateno.kryptanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drateno.Await;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.page.HotPage;
import com.drateno.sdk.yoping.page.MessageBoxPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.ScreenshotPage;
import com.drateno.sdk.yoping.page.TopicDetailsPage;
import com.drateno.sdk.yoping.page.TopicListPage;
import com.drateno.sdk.yoping.page.UserListPage;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.drateno.sdk.yoping.page.UserPage;
import com.drateno.widget.PageIndicator;
import com.share.android.res.ResourceIds;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game opens the community through Kryptanium: the frame, its tabs, the home tab, notices and status sync. */
@RunWith(RobolectricTestRunner.class)
public class KryptaniumTest extends CommunityTestBase {
	@Test
	public void theHandleOpensAndClosesTheWindow() throws Exception {
		startTheGame();
		assertTrue(view("drateno_yoping_handle_open").isShown());

		// The open handle is the only way in here; the window starts on the home tab.
		tap("drateno_yoping_handle_open");
		assertEquals("[expand]", heard.toString());
		assertTrue(tabPage() instanceof HotPage);
		assertTrue(tabPage().getPageView().isShown());

		tap("drateno_yoping_handle_close");
		assertEquals("[expand, collapse]", heard.toString());
		tap("drateno_yoping_handle_open");
		assertTrue("the tabs come back on the second open", tabPage().getPageView().isShown());
		// Five indicators, one per page class walked in eachTabShowsItsPage.
		assertEquals(5, ((ViewGroup) view("drateno_yoping_tabpage_indicator_parentview")).getChildCount());

		// The frame is kept before re-adding so the wait below can tell when the drawer has moved
		// to a new parent.
		View frame = (View) view("drateno_yoping_slidingdrawer").getParent();
		Kryptanium.hide();
		// Hide and show take effect on the looper, so idling is needed before reading visibility;
		// hide leaves the frame INVISIBLE, not GONE.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		Kryptanium.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, frame.getVisibility());

		// A new offset places the frame when the game adds it again; the old frame goes.
		Kryptanium.setViewOffset(0f);
		Kryptanium.addToView(Kryptanium.LabelAlignment.Bottom, 0.5f, listener);
		Await.until(() -> view("drateno_yoping_slidingdrawer").getParent() != frame);
		ViewGroup overlay = (ViewGroup) ((View) view("drateno_yoping_slidingdrawer").getParent()).getParent();
		// A single child in the overlay shows the old frame was removed, and its zero left margin
		// follows from the zero offset set above.
		assertEquals(1, overlay.getChildCount());
		assertEquals(0, ((FrameLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams()).leftMargin);

		Kryptanium.remove();
		shadowOf(Looper.getMainLooper()).idle();
		// view() searches the window's decor view, so a removed frame gives null.
		assertNull(view("drateno_yoping_handle_open"));
	}

	@Test
	public void eachTabShowsItsPage() throws Exception {
		startTheGame();
		tap("drateno_yoping_handle_open");
		ViewGroup indicators = (ViewGroup) view("drateno_yoping_tabpage_indicator_parentview");
		Class<?>[] pages = {HotPage.class, TopicListPage.class, ScreenshotPage.class, UserListPage.class, UserPage.class};
		// Walking from the last index down means the first click leaves the home page the window
		// opened on, so every assertion follows a real switch of tab.
		for (int i = pages.length - 1; i >= 0; i--) {
			indicators.getChildAt(i).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[i], tabPage().getClass());
			if (i == 4) {
				// The profile tab with no user logged in pushes the login page on top of the page
				// stack.
				assertTrue("nobody is logged in", PageStack.getTopPage() instanceof UserLoginPage);
			}
		}
	}

	@Test
	public void theHomeTabShowsTheMainPage() throws Exception {
		// Two topics, one image and two promoted games, one without an icon, are seeded before the
		// start so the home page's first load shows them.
		JSONObject grog = server.game.addUser("Grog", "http://game.example/img/head.png");
		server.game.addTopic(grog, "First hunt");
		server.game.addTopic(grog, "Mammoth spotted", "http://game.example/img/head.png");
		server.game.addImage(grog, "http://game.example/img/head.png", "My cave");
		server.game.addPromotedGame("Dino Run", "http://game.example/img/head.png", "http://game.example/dino");
		server.game.addPromotedGame("Rock Golf", "", "http://game.example/golf");
		server.game.setStoreTrigger("mainpage", true);
		startTheGame();
		tap("drateno_yoping_handle_open");
		// The counter gains its children only once the page data has arrived, so more than one
		// child is the sign to read the lists.
		Await.until(() -> ((ViewGroup) view("drateno_community_hot_user_count")).getChildCount() > 1);

		AdapterView<?> topics = (AdapterView<?>) view("drateno_yoping_hot_topic_gallery");
		AdapterView<?> images = (AdapterView<?>) view("drateno_yoping_hot_lvimage");
		AdapterView<?> games = (AdapterView<?>) view("drateno_yoping_hot_lvplayer");
		assertEquals(2, topics.getAdapter().getCount());
		// One dot per topic: two topics give two dots.
		assertEquals(2, ((PageIndicator) view("drateno_community_hot_topic_dot")).getChildCount());
		assertEquals(1, images.getAdapter().getCount());
		assertTrue("the screenshot strip's cells have a size", images.getAdapter().getView(0, null, images).getLayoutParams().height > 0);
		assertEquals(2, games.getAdapter().getCount());
		// One device is registered with the game: the counter shows "1" and its label.
		ViewGroup count = (ViewGroup) view("drateno_community_hot_user_count");
		assertEquals("1", ((TextView) count.getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, view("drateno_yoping_hot_gome_button").getVisibility());

		// Position 0 is the first game added, so its download link is the one opened.
		games.performItemClick(null, 0, 0);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://game.example/dino", download.getDataString());

		topics.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof TopicDetailsPage);
	}

	@Test
	public void aGameNoticeShowsOnTheHandleAndOpensTheMessageBox() throws Exception {
		server.game.addMessage("notification", "Double XP", "All weekend long", "http://game.example/img/head.png", 1);
		startTheGame();
		Await.until(() -> view("drateno_community_frame_game_inform").getVisibility() == View.VISIBLE);
		assertEquals("Double XP", ((TextView) view("drateno_community_frame_game_inform_title")).getText().toString());
		assertEquals("All weekend long", ((TextView) view("drateno_community_frame_game_inform_content")).getText().toString());
		// The icon is checked only after the server has served its image at least once.
		Await.until(() -> server.imageRequests("/img/head.png") > 0);
		assertEquals(View.VISIBLE, view("drateno_community_frame_game_inform_icon").getVisibility());

		view("drateno_community_frame_game_inform").performClick();
		// Tapping the notice expands the window; its animations must be played before the expand
		// callback and the message box show.
		FrameHandle.playAnimation(activity);
		assertEquals("[expand]", heard.toString());
		assertTrue(PageStack.getTopPage() instanceof MessageBoxPage);
	}

	@Test
	public void newRepliesAndLikesLightTheProfileTab() throws Exception {
		JSONObject grog = server.game.addUser("Grog", "");
		JSONObject topic = server.game.addTopic(grog, "First hunt");
		startTheGame();
		logIn(grog);
		// Waiting for the first state poll makes the hidden badge a baseline taken after the
		// server was asked.
		Await.until(() -> server.game.requests.contains("query/state/messages"));
		ViewGroup indicators = (ViewGroup) view("drateno_yoping_tabpage_indicator_parentview");
		View badge = indicators.getChildAt(4).findViewById(ResourceIds.getIdId(activity, "drateno_yoping_tabindicator_new_msg"));
		// Index 4 is the profile tab, whose indicator holds the new-message badge.
		assertFalse(badge.getVisibility() == View.VISIBLE);

		server.game.replyToTopic(topic);
		server.game.likeTopic(topic);
		// Ten seconds of looper time let the next state poll run and pick up the reply and the
		// like.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Await.until(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals(1, UserManager.getInstance().getUser().getTopicCount());
		assertEquals(1, UserManager.getInstance().getUser().getBeLikedCount());
	}

	@Test
	public void disabledFeaturesStayOff() throws Exception {
		server.game.addMessage("notification", "Double XP", "All weekend long", "", 1);
		// The features are OR-ed into one mask, set before the start so no notice request is ever
		// made.
		Kryptanium.disableFeatures(Kryptanium.FEATURE_NOTIFICATION_AND_REWARD | Kryptanium.FEATURE_SCREENSHOT);
		startTheGame();
		// Six minutes of looper time give any scheduled poll its chance to run, so the missing
		// request shows polling stayed off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertFalse(server.game.requests.contains("game/msgbox/latest"));
		assertEquals(View.GONE, view("drateno_community_frame_game_inform").getVisibility());
		assertFalse(KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_SCREENSHOT));
		// Turning off FEATURE_SCREENSHOT leaves FEATURE_SCREENSHOTALBUMS on, so each flag is
		// checked on its own.
		assertTrue(KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_SCREENSHOTALBUMS));
	}
}
