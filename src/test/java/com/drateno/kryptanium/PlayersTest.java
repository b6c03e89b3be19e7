/*
 * Robolectric tests of the players tab, user profiles, the profile tab and the settings page, run
 * against the test server from CommunityTestBase. Each test seeds users, likes, topics, images,
 * games or social network accounts, starts the game and moves through pages by taps. It waits with
 * Await while idling the main looper, then checks both the views and the server's user JSON, which
 * the SDK's requests change. Lookups prefer the page on top of PageStack because pages stacked
 * beneath reuse the same view names. Paging is driven by calling a list's own scroll listener.
 * Network binding completes each sign-in inside the SDK's web dialog.
 */
package com.drateno.kryptanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drateno.Await;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.yoping.Activity.GetPhotoActivity;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.page.EditUserProfilePage;
import com.drateno.sdk.yoping.page.LikerListPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.SettingsPage;
import com.drateno.sdk.yoping.page.UserImageListPage;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.page.UserTopicListPage;
import com.drateno.sns.facebook.FacebookAdapter;
import com.drateno.sns.twitter.TwitterAdapter;
import com.drateno.util.SharedPrefsHelper;
import com.share.android.res.ResourceIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The players tab, profiles, the profile tab, editing one's profile and the settings page. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends CommunityTestBase {
	/**
	 * Registered with each network's key in the settings test; the Twitter redirect in authorize
	 * is built on it.
	 */
	private static final String CALLBACK_URL = "http://game.example/sns";

	/** A view of the page on top (pages under it hold views of the same names), else of the window. */
	private View find(String name) {
		// Before any page opens, getTopPage() is null, and the lookup falls back to the whole
		// window.
		View page = PageStack.getTopPage() == null ? null : PageStack.getTopPage().getPageView();
		View found = page == null ? null : in(page, name);
		return found != null ? found : view(name);
	}

	/** The view of an adapter's item, as the list would show it. */
	private View row(String list, int position) {
		AdapterView<?> view = (AdapterView<?>) find(list);
		// The row is built fresh from the adapter with no view to reuse. This works for positions
		// off screen and does not depend on layout.
		return view.getAdapter().getView(position, null, view);
	}

	private int count(String list) {
		AdapterView<?> view = (AdapterView<?>) find(list);
		// A list whose adapter is not set yet counts as 0, so Await conditions can poll it before
		// it loads.
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	private View in(View parent, String name) {
		return parent.findViewById(ResourceIds.getIdId(activity, name));
	}

	private String text(String name) {
		return ((TextView) find(name)).getText().toString();
	}

	/** The user scrolls to the end of a list: the next page is asked for. */
	private void scrollToEnd(String list) {
		AbsListView view = (AbsListView) find(list);
		// AbsListView has no public getter for its scroll listener, so the private
		// mOnScrollListener field is read by reflection.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(view, "mOnScrollListener");
		int total = view.getAdapter().getCount();
		// The call reports the last item as the only one visible. With 42 rows loaded, that is
		// first visible 41, one visible and 42 in total, which is the end of the list.
		scroll.onScroll(view, total - 1, 1, total);
	}

	/** Taps the back button of the page on top. */
	private void back() {
		// The title bar's left button is the page's back; the looper idles so the page closes
		// before the caller checks anything.
		in(PageStack.getTopPage().getPageView(), "drateno_yoping_titlebar_left").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapTitleRight() {
		// Unlike tapView, this does not idle; callers wait for the result themselves, because
		// saves answer asynchronously.
		in(PageStack.getTopPage().getPageView(), "drateno_yoping_titlebar_right").performClick();
	}

	private void tapView(String name) {
		find(name).performClick();
		// Idling lets any page the tap opens or closes settle before the next lookup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The game started, Grog logged in, his profile tab, then its settings button. */
	private void openSettings(JSONObject grog) throws Exception {
		startTheGame();
		logIn(grog);
		openTab(4);
		// Tab 4 is the logged-in user's profile; the nickname shows once the profile has loaded,
		// and only then is the settings button tapped.
		Await.until(() -> "Grog".equals(text("drateno_community_profile_nickname")));
		tapTitleRight();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject snsList(JSONObject user) {
		// A user with no networks yields an empty object, so has and optString never meet null.
		return user.optJSONObject("sns_list") == null ? new JSONObject() : user.optJSONObject("sns_list");
	}

	@Test
	public void thePlayersTabPagesThePlayersWithThePopularFiveOnTop() throws Exception {
		// Likers 39 to 44 come from the same array, so they count among the 45 players.
		JSONObject[] players = new JSONObject[45];
		for (int i = 0; i < players.length; i++) {
			players[i] = server.game.addUser("Player " + i, "");
		}
		// Player 7 is liked most, then 3, 9, 1 and 30.
		int[] popular = {7, 3, 9, 1, 30};
		for (int i = 0; i < popular.length; i++) {
			// Popular player i gets 6 - i likes: player 7 gets 6, player 3 gets 5, player 9 gets
			// 4, player 1 gets 3 and player 30 gets 2. This fixes the top five order.
			for (int likes = 0; likes < 6 - i; likes++) {
				server.game.likeUser(players[39 + likes], players[popular[i]]);
			}
		}
		startTheGame();
		openTab(3);
		// The grid and the top-five strip load separately, so both must have rows.
		Await.until(() -> count("drateno_community_users_grieview_id") > 0 && count("drateno_yoping_hot_player_top5") > 0);

		assertTrue(text("drateno_community_users_num").contains("45"));
		assertEquals(5, count("drateno_yoping_hot_player_top5"));
		for (int i = 0; i < popular.length; i++) {
			View top = row("drateno_yoping_hot_player_top5", i);
			assertEquals("Player " + popular[i], ((TextView) in(top, "drateno_community_users_nickname_id")).getText().toString());
		}
		// 42 players a page (28 in landscape): the rest come when the user scrolls to the end.
		if (count("drateno_community_users_grieview_id") < 45) {
			// The scroll is done only when the first page did not already hold all 45.
			scrollToEnd("drateno_community_users_grieview_id");
		}
		Await.until(() -> count("drateno_community_users_grieview_id") == 45);
		// The count of "game/user/list" requests shows that the 45 players came in exactly two
		// pages.
		assertEquals("two pages", 2, Collections.frequency(server.game.requests, "game/user/list"));

		// The grid lists players in the order they were added, so row 2 is Player 2, whose head
		// opens his profile.
		in(row("drateno_community_users_grieview_id", 2), "drateno_community_users_head_id").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof UserProfilePage);
		Await.until(() -> "Player 2".equals(text("drateno_community_profile_nickname")));
	}

	@Test
	public void aProfileShowsTheUserAndPagesHisTopicsImagesAndLikers() throws Exception {
		// The server serves the app's logo bytes at this path, so the avatar load fetches a real
		// PNG.
		server.putImage("/img/grog-profile.png", Files.readAllBytes(Paths.get("src/main/res/drawable/drateno_logo.png")));
		JSONObject grog = server.game.addUser("Grog", "http://game.example/img/grog-profile.png");
		for (int i = 0; i < 12; i++) {
			server.game.addTopic(grog, "Hunt " + i);
			server.game.addImage(grog, "http://game.example/img/head.png", "Cave " + i);
		}
		for (int i = 0; i < 10; i++) {
			// Each fan is both a new user and a liker of Grog, so the players tab holds 11 users.
			server.game.likeUser(server.game.addUser("Fan " + i, ""), grog);
		}
		server.game.addUserGame(grog, "Dino Run", "http://game.example/img/head.png", "http://game.example/dino");
		server.game.addUserGame(grog, "Rock Golf", "", "http://game.example/golf");
		startTheGame();
		openTab(3);
		// The 11 rows are Grog and his 10 fans; Grog, added first, is row 0.
		Await.until(() -> count("drateno_community_users_grieview_id") == 11);
		in(row("drateno_community_users_grieview_id", 0), "drateno_community_users_head_id").performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The games list fills last, so 2 rows there mean the profile's counts are ready to read.
		Await.until(() -> count("drateno_community_profile_games_list") == 2);
		assertEquals("Grog", text("drateno_community_profile_nickname"));
		assertEquals("12", text("drateno_community_profile_topic_count_textview"));
		assertEquals("12", text("drateno_community_profile_map_count_textview"));
		assertEquals("10", text("drateno_community_profile_praise_count_textview"));
		Await.until(() -> server.imageRequests("/img/grog-profile.png") > 0);
		((AdapterView<?>) find("drateno_community_profile_games_list")).performItemClick(null, 0, 0);
		// The item click starts a view intent for Dino Run's address.
		assertEquals("http://game.example/dino", shadowOf(activity).getNextStartedActivity().getDataString());

		// Each button opens a list that pages from the stand-in.
		String[] buttons = {"drateno_community_profile_topic_follow_button", "drateno_community_profile_map_follow_button",
				"drateno_community_profile_praise_follow_button"};
		String[] lists = {"drateno_community_topic_listview", "drateno_community_users_grieview_id",
				"drateno_community_topic_listview"};
		// The five arrays are read by the same index. For i = 1, the map button opens
		// UserImageListPage, whose grid pages through "user/image/list" up to 12 images.
		Class<?>[] pages = {UserTopicListPage.class, UserImageListPage.class, LikerListPage.class};
		String[] paths = {"user/topicfollow/list", "user/image/list", "user/liker/list"};
		int[] totals = {12, 12, 10};
		for (int i = 0; i < buttons.length; i++) {
			tapView(buttons[i]);
			// The exact class is compared, not instanceof, so a page of a related type would fail.
			assertEquals(pages[i], PageStack.getTopPage().getClass());
			String list = lists[i];
			int total = totals[i];
			Await.until(() -> count(list) > 0);
			// A first page that fills less than the screen asks for the next one by itself.
			if (count(list) < total) {
				scrollToEnd(list);
			}
			Await.until(() -> count(list) == total);
			// Each path is used by one list only, so its request count within the loop gives that
			// list's pages.
			assertEquals("two pages", 2, Collections.frequency(server.game.requests, paths[i]));
			// Going back returns to the profile, whose buttons the next round taps.
			back();
		}

		// A liker's row opens his profile.
		tapView("drateno_community_profile_praise_follow_button");
		// The liker list reopens from its first page, which the test expects to hold 8 of the 10
		// likers.
		Await.until(() -> count("drateno_community_topic_listview") == 8);
		// Row 0 is the most recent liker, Fan 9, and tapping it opens his profile.
		row("drateno_community_topic_listview", 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Await.until(() -> "Fan 9".equals(text("drateno_community_profile_nickname")));
	}

	@Test
	public void myProfileTabShowsMyAvatarAndTheNewMarksUntilSeen() throws Exception {
		server.putImage("/img/grog-tab.png", Files.readAllBytes(Paths.get("src/main/res/drawable/drateno_logo.png")));
		JSONObject grog = server.game.addUser("Grog", "http://game.example/img/grog-tab.png");
		JSONObject topic = server.game.addTopic(grog, "First hunt");
		JSONObject image = server.game.addImage(grog, "http://game.example/img/head.png", "My cave");
		startTheGame();
		logIn(grog);
		openTab(4);
		assertTrue(tabPage() instanceof UserProfilePage);
		Await.until(() -> "Grog".equals(text("drateno_community_profile_nickname")));
		// Child 4 of the indicator strip is the profile tab; its image takes Grog's avatar as
		// background once loaded.
		ViewGroup tab = (ViewGroup) ((ViewGroup) view("drateno_yoping_tabpage_indicator_parentview")).getChildAt(4);
		Await.until(() -> server.imageRequests("/img/grog-tab.png") > 0);
		Await.until(() -> in(tab, "drateno_yoping_tabindicator_image").getBackground() != null);

		// These replies and the like arrive on the server after login, so only a later state query
		// can report them.
		server.game.replyToTopic(topic);
		server.game.replyToImage(image);
		server.game.likeTopic(topic);
		// Waiting for the "query/state/messages" request shows that the client polls for new
		// activity.
		Await.until(() -> server.game.requests.contains("query/state/messages"));
		// idleFor runs main-looper tasks posted with delays of up to 10 simulated seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		String[] marks = {"drateno_community_profile_topic_new_msg", "drateno_community_profile_map_new_msg",
				"drateno_community_profile_praise_new_msg"};
		// One mark is awaited; the others are then asserted at once, expecting all three to appear
		// together.
		Await.until(() -> view(marks[0]).getVisibility() == View.VISIBLE);
		for (String mark : marks) {
			assertEquals(mark, View.VISIBLE, view(mark).getVisibility());
		}

		// Seen: each list opened and closed clears its mark.
		String[] buttons = {"drateno_community_profile_topic_follow_button", "drateno_community_profile_map_follow_button",
				"drateno_community_profile_praise_follow_button"};
		for (int i = 0; i < buttons.length; i++) {
			tapView(buttons[i]);
			// Opening a list and going back marks its activity seen; each button clears only its
			// own mark.
			back();
			assertEquals(marks[i], View.GONE, view(marks[i]).getVisibility());
		}

		// Another player's likers leave my new like unseen.
		server.game.addUser("Fan", "");
		// The new like is on Grog's topic, so the badge on Grog's profile tab turns on.
		server.game.likeTopic(topic);
		View badge = in(tab, "drateno_yoping_tabindicator_new_msg");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Await.until(() -> badge.getVisibility() == View.VISIBLE);
		openTab(3);
		// The grid now holds Grog and Fan; Fan, added second, is row 1.
		Await.until(() -> count("drateno_community_users_grieview_id") == 2);
		in(row("drateno_community_users_grieview_id", 1), "drateno_community_users_head_id").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Await.until(() -> "Fan".equals(text("drateno_community_profile_nickname")));
		tapView("drateno_community_profile_praise_follow_button");
		back();
		// Viewing Fan's likers does not count as seeing Grog's new like, so the badge stays.
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void theUserEditsHisProfileFromTheSettings() throws Exception {
		JSONObject grog = server.game.addUser("Grog", "");
		openSettings(grog);
		assertTrue(PageStack.getTopPage() instanceof SettingsPage);

		// Nickname: empty and one letter are refused, two letters or more are saved.
		tapView("drateno_community_profile_setting_nickname_linearlayout");
		// The nickname row opens the edit page, prefilled with the current name.
		assertTrue(PageStack.getTopPage() instanceof EditUserProfilePage);
		EditText nickname = (EditText) find("drateno_community_user_change_edit_one");
		assertEquals("Grog", nickname.getText().toString());
		nickname.setText("");
		tapTitleRight();
		// Validation happens before any request, so the toast can be checked right after the tap.
		assertEquals("Please enter a nickname.", ShadowToast.getTextOfLatestToast());
		nickname.setText("G");
		tapTitleRight();
		assertEquals("The nickname must have 2 to 30 characters.", ShadowToast.getTextOfLatestToast());
		nickname.setText("Grog the Great");
		tapTitleRight();
		// The save answers asynchronously; the edit page closes back to settings only after
		// success.
		Await.until(() -> PageStack.getTopPage() instanceof SettingsPage);
		assertEquals("Grog the Great", grog.getString("nickname"));
		assertEquals("Grog the Great", text("drateno_community_profile_setting_nickname"));
		// Kept for the next start, where UserManager keeps it.
		Context kept = ReflectionHelpers.getField(UserManager.getInstance(), "context");
		assertTrue(SharedPrefsHelper.getString(kept, "rms_community_type_user", "rms_community_name_user_info")
				.contains("Grog the Great"));

		// Gender.
		tapView("drateno_community_profile_setting_woman");
		// On the server, choosing woman sets gender 2, as this test reads it.
		Await.until(() -> grog.getInt("gender") == 2);
		Await.until(() -> view("drateno_community_dialog_wait_text") == null);
		// -1 is the int value of opaque white, Color.WHITE, which marks the chosen option here.
		assertEquals(-1, ((TextView) find("drateno_community_profile_setting_woman")).getCurrentTextColor());

		// Avatar: a picture picked in the gallery.
		tapView("drateno_community_profile_setting_head_image_linearlayout");
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(GetPhotoActivity.class.getName(), pick.getComponent().getClassName());
		// Robolectric does not start the intended activity, so the test builds GetPhotoActivity
		// from that intent.
		Activity photo = Robolectric.buildActivity(GetPhotoActivity.class, pick).setup().get();
		Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// An 8 by 8 PNG in a temp file stands for the picture the user picked.
		File png = File.createTempFile("avatar", ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The file URI is delivered as the gallery's result to the photo activity.
		shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The server gives the uploaded avatar an address starting with "avatar-".
		Await.until(() -> grog.getString("head_url").startsWith("http://game.example/img/avatar-"));
		// Stripping the host leaves the path whose fetches the server counts.
		String head = grog.getString("head_url").substring("http://game.example".length());
		Await.until(() -> server.imageRequests(head) > 0);
		assertEquals(grog.getString("head_url"), UserManager.getInstance().getUser().getHeadUrl());

		// Without an e-mail the password row binds one.
		assertEquals("Add an e-mail", text("drateno_community_profile_setting_repass"));
		tapView("drateno_community_profile_setting_repass_linearlayout");
		((EditText) find("drateno_community_user_change_edit_one")).setText("grog@cave.example");
		((EditText) find("drateno_community_user_change_edit_two")).setText("rock");
		tapTitleRight();
		// "rock" has 4 characters, below the 6 to 18 range, so it is refused before any request.
		assertEquals("The password must have 6 to 18 characters.", ShadowToast.getTextOfLatestToast());
		((EditText) find("drateno_community_user_change_edit_two")).setText("rocks123");
		tapTitleRight();
		Await.until(() -> PageStack.getTopPage() instanceof SettingsPage);
		assertEquals("grog@cave.example", grog.getString("email"));
		assertEquals("grog@cave.example", text("drateno_community_profile_setting_email"));
		assertTrue(SharedPrefsHelper.getString(kept, "rms_community_type_user", "rms_community_name_user_info")
				.contains("grog@cave.example"));

		// With one, it changes the password; the stand-in checks the old one.
		assertEquals("Change password", text("drateno_community_profile_setting_repass"));
		tapView("drateno_community_profile_setting_repass_linearlayout");
		((EditText) find("drateno_community_user_change_edit_one")).setText("pebbles1");
		((EditText) find("drateno_community_user_change_edit_two")).setText("boulder99");
		tapTitleRight();
		Await.until(() -> "The old password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		// The wrong old password leaves the server's password as it was.
		assertEquals("rocks123", grog.getString("password"));
		((EditText) find("drateno_community_user_change_edit_one")).setText("rocks123");
		tapTitleRight();
		Await.until(() -> PageStack.getTopPage() instanceof SettingsPage);
		// With the right old password, the new one replaces it.
		assertEquals("boulder99", grog.getString("password"));

		// A gender change whose answer comes after the page closed leaves no wait dialog behind.
		find("drateno_community_profile_setting_man").performClick();
		// Going back right after the tap closes settings while the gender request is still in
		// flight.
		back();
		Await.until(() -> grog.getInt("gender") == 1);
		Await.until(() -> view("drateno_community_dialog_wait_text") == null);
	}

	/** Signs in on the network's page in the SDK's dialog, as the user would. */
	private void authorize(String network, String uid) throws Exception {
		Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The dialog's WebView has loaded the network's sign-in page from the test server.
		WebView page = ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "drateno_webview"));
		String url = shadowOf(page).getLastLoadedUrl();
		String redirect;
		if (network.equals("twitter")) {
			// For Twitter, the callback is built by hand from the page's oauth_token and the
			// verifier server.signIn returns for this uid.
			redirect = CALLBACK_URL + "?oauth_token=" + Uri.parse(url).getQueryParameter("oauth_token")
					+ "&oauth_verifier=" + server.signIn("twitter", uid);
		} else {
			HttpURLConnection signIn = (HttpURLConnection) new URL(url).openConnection();
			// setDoOutput makes the connection a POST that carries the uid.
			signIn.setDoOutput(true);
			signIn.getOutputStream().write(("uid=" + uid).getBytes("utf-8"));
			// The reply names the next address after "url=", up to the closing quote; group 1 is
			// that address.
			Matcher to = Pattern.compile("url=([^\"]*)").matcher(new String(signIn.getInputStream().readAllBytes(), "utf-8"));
			assertTrue(to.find());
			redirect = to.group(1);
		}
		// Passing the redirect to the WebViewClient acts as the page navigating there, which ends
		// the sign-in.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
	}

	@Test
	public void theSettingsBindAndUnbindEachNetworkSwitchOptionsAndLogOut() throws Exception {
		String[] networks = {"facebook", "twitter"};
		for (String network : networks) {
			// Each network gets a key with CALLBACK_URL and a network user "1001" named Grog.
			server.addKey("game-key", true, network, network + "-key", network + "-secret", CALLBACK_URL);
			server.addSnsUser(network, "1001", "Grog");
		}
		// FacebookAdapter's singleton gets the test activity as its context by reflection.
		ReflectionHelpers.setField(FacebookAdapter.getInstance(), "context", activity);
		// TwitterAdapter's static instance is cleared to null.
		ReflectionHelpers.setStaticField(TwitterAdapter.class, "instance", null);
		JSONObject grog = server.game.addUser("Grog", "");
		openSettings(grog);

		// Bind each network through its authorization.
		for (String network : networks) {
			TextView button = (TextView) find("drateno_community_profile_setting_build_" + network);
			assertEquals("Bind", button.getText().toString());
			button.performClick();
			authorize(network, "1001");
			// On the server, sns_list maps each bound network to its uid.
			Await.until(() -> "1001".equals(snsList(grog).optString(network)));
			// The label changes after the server answers, so the test polls for it.
			Await.until(() -> !"Bind".equals(((TextView) find("drateno_community_profile_setting_build_" + network)).getText().toString()));
		}
		assertEquals("Unbind", text("drateno_community_profile_setting_build_facebook"));
		assertEquals("Unbind", text("drateno_community_profile_setting_build_twitter"));

		// Unbind each while the other stays; the last one bound cannot be unbound.
		for (int i = 0; i < networks.length; i++) {
			String network = networks[i];
			// With two networks, 1 - i picks the other one: for i = 0, Facebook is unbound while
			// Twitter stays.
			String other = networks[1 - i];
			tapView("drateno_community_profile_setting_build_" + network);
			Await.until(() -> !snsList(grog).has(network));
			Await.until(() -> "Bind".equals(text("drateno_community_profile_setting_build_" + network)));
			assertEquals("Bound", text("drateno_community_profile_setting_build_" + other));
			// Once only one network remains bound, its button reads Bound and has no click
			// listener.
			assertFalse("the last one has no unbind handler left",
					find("drateno_community_profile_setting_build_" + other).hasOnClickListeners());
			tapView("drateno_community_profile_setting_build_" + network);
			// The unbound network is bound again, so the next round starts with both bound.
			authorize(network, "1001");
			Await.until(() -> "Unbind".equals(text("drateno_community_profile_setting_build_" + network)));
		}

		// The options.
		boolean always = CommunitySettings.getInstance().isAlwaysSendMessage();
		tapView("drateno_community_profile_setting_is_always_send_messige");
		assertEquals(!always, CommunitySettings.getInstance().isAlwaysSendMessage());
		CheckBox toSns = (CheckBox) find("drateno_community_profile_setting_is_always_send_to_sns");
		// setChecked fires the box's listener, which saves the option in CommunitySettings.
		toSns.setChecked(!toSns.isChecked());
		assertEquals(toSns.isChecked(), CommunitySettings.getInstance().isAlwaysSendToSns());
		if (toSns.isChecked()) {
			// When sharing is on, the chosen network is shown.
			assertEquals(View.VISIBLE, find("sns_type_selected_show").getVisibility());
			assertTrue(text("sns_type_selected_show_text").startsWith("Share to "));
		}

		tapView("drateno_community_profile_button_logout");
		// Logout clears the user and opens the login page in the same step, with no wait.
		assertNull(UserManager.getInstance().getUser());
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
	}

	@Test
	public void aNetworkWhoseFeatureIsOffIsNotOfferedToShareTo() throws Exception {
		JSONObject grog = server.game.addUser("Grog", "");
		grog.put("sns_list", new JSONObject().put("facebook", "1001"));
		// Facebook is turned off before the game starts, although Grog's account is bound to it.
		Kryptanium.disableFeatures(Kryptanium.FEATURE_FACEBOOK);
		startTheGame();
		logIn(grog);
		CommunitySettings.getInstance().setAlwaysSendToSns(true);
		openTab(4);
		Await.until(() -> "Grog".equals(text("drateno_community_profile_nickname")));
		tapTitleRight();
		shadowOf(Looper.getMainLooper()).idle();
		// With sharing on and Facebook off, settings hide both the Facebook row and the sync
		// title.
		assertEquals(View.GONE, find("drateno_community_facebook_layout").getVisibility());
		assertEquals(View.GONE, find("drateno_user_setting_sync_title").getVisibility());
	}
}
