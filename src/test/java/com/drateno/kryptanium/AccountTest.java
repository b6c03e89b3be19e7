/*
 * Tests the account pages through the UI. Each step taps a view on the page at the top of
 * PageStack, then idles the main looper so click handlers and page changes run. Before
 * startTheGame, server.game is given users, texts and topics. Its requests list records each API
 * path called, and the tests count those paths to show whether a request was made. Server answers
 * arrive later, so results are awaited with Await.until on the latest toast, the top page or
 * UserManager's user.
 */
package com.drateno.kryptanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.drateno.Await;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ForgotPasswordPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.ProvisionPage;
import com.drateno.sdk.yoping.page.RegisterPage;
import com.drateno.sdk.yoping.page.SnsRegisterNicknamePage;
import com.drateno.sdk.yoping.page.SnsTypeSelectPage;
import com.drateno.sdk.yoping.page.TopicDetailsPage;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.drateno.sdk.yoping.page.UserPage;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.sina.SinaWeiboAdapter;
import com.drateno.util.SharedPrefsHelper;
import com.share.android.res.ResourceIds;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account pages: e-mail login, registration, forgotten password, SNS login, the login wall and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CommunityTestBase {
	/** A view of the page on top, or of its title bar. */
	private View onTop(String name) {
		// Looks in the page body first, then in the title bar, where controls such as
		// titlebar_left and titlebar_right sit. Returns null if neither has the id.
		CommunityPage page = PageStack.getTopPage();
		View found = page.getPageView().findViewById(ResourceIds.getIdId(activity, name));
		return found != null ? found : page.getTitleBarView().findViewById(ResourceIds.getIdId(activity, name));
	}

	private void tapOnTop(String name) {
		onTop(name).performClick();
		// Idling runs the work the click posted to the main looper, so any page change has
		// happened by the next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only sets text; the value is read when a later tap submits the form.
	 */
	private void type(String name, String text) {
		((EditText) onTop(name)).setText(text);
	}

	private String text(String stringName) {
		return activity.getString(ResourceIds.getStringId(activity, stringName));
	}

	private void awaitToast(String text) throws Exception {
		// Only the latest toast counts, so an earlier toast with the same text does not end the
		// wait.
		Await.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private boolean waiting() {
		// A wait dialog counts as showing while its text view can be found through view().
		return view("drateno_community_dialog_wait_text") != null;
	}

	/** Logs in on the login page on top, with e-mail and password. */
	private void logInWith(String email, String password) throws Exception {
		// The page on top must be the login page: the e-mail option has to be tapped before the
		// e-mail fields exist. Returns once UserManager holds a user, whatever page is then on
		// top.
		tapOnTop("drateno_kt_login_use_email");
		type("drateno_community_user_login_email", email);
		type("drateno_community_user_login_password", password);
		tapOnTop("drateno_community_user_login_login_button");
		Await.until(() -> UserManager.getInstance().getUser() != null);
	}

	/** The player signs in on the network's page that the SNS button opened, and the page sends him back. */
	private void signInOnTheNetwork(String uid) throws Exception {
		// Waits for the SNS dialog, posts the uid to the URL its WebView last loaded, and finds
		// the url=... target in the answer. That target goes to the WebView client as if the page
		// had navigated there. For an answer with url=ABC", group(1) is ABC, stopping at the first
		// double quote.
		Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		WebView page = ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "drateno_webview"));
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		signIn.setDoOutput(true);
		signIn.getOutputStream().write(("uid=" + uid).getBytes("utf-8"));
		Matcher redirect = Pattern.compile("url=([^\"]*)").matcher(new String(signIn.getInputStream().readAllBytes(), "utf-8"));
		assertTrue(redirect.find());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect.group(1));
	}

	@Test
	public void emailLogin() throws Exception {
		server.game.addUser("Grog", "", "grog@cave.example", "mammoth1");
		startTheGame();
		openTab(4);
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		tapOnTop("drateno_kt_login_use_email");

		type("drateno_community_user_login_email", "grog@cave.example");
		tapOnTop("drateno_community_user_login_login_button");
		// With the password empty, only a toast appears and no login request is sent.
		assertEquals(text("drateno_community_input_emailandpassword_empty"), ShadowToast.getTextOfLatestToast());
		assertFalse(server.game.requests.contains("user/account/login"));

		type("drateno_community_user_login_password", "mammoth2");
		tapOnTop("drateno_community_user_login_login_button");
		// A wrong password reaches the server; the answer shows the error toast and leaves no
		// user.
		awaitToast(text("drateno_community_tip_pwd_error"));
		assertNull(UserManager.getInstance().getUser());

		// The upload count is taken before the successful login, so the check at the end shows
		// that logging in adds another game/startup/upload.
		int uploads = Collections.frequency(server.game.requests, "game/startup/upload");
		type("drateno_community_user_login_password", "mammoth1");
		tapOnTop("drateno_community_user_login_login_button");
		awaitToast(text("drateno_community_tip_login_success"));
		assertEquals("Grog", UserManager.getInstance().getUser().getNickName());
		assertTrue(CommunityManager2.getInstance().isLoggedIn());
		assertTrue(PageStack.getTopPage() instanceof UserPage);
		assertEquals(View.VISIBLE, view("drateno_community_profile_parentview_login").getVisibility());
		Await.until(() -> server.game.requests.contains("query/state/messages"));
		Await.until(() -> Collections.frequency(server.game.requests, "game/startup/upload") > uploads);
	}

	@Test
	public void register() throws Exception {
		server.game.addUser("Grog", "", "grog@cave.example", "mammoth1");
		server.game.putText("privacypolicy", "We keep your e-mail to ourselves.");
		server.game.putText("terms", "Be kind to mammoths.");
		startTheGame();
		openTab(4);
		tapOnTop("drateno_kt_login_use_email");
		// Closed before the policy or the terms came, the page still takes its wait dialogs away.
		tapOnTop("drateno_community_user_login_register_button");
		// performClick without idling, then closing the page, means both pages close before the
		// policy or terms answer arrives.
		onTop("drateno_community_user_register_treaty").performClick();
		PageStack.getTopPage().close();
		tapOnTop("drateno_community_user_login_register_button");
		onTop("drateno_community_user_register_clause").performClick();
		PageStack.getTopPage().close();
		// A wait dialog is still up at this point; the wait below requires it to go once the terms
		// request has been made.
		assertTrue(waiting());
		Await.until(() -> server.game.requests.contains("user/account/terms") && !waiting());

		tapOnTop("drateno_community_user_login_register_button");
		assertTrue(PageStack.getTopPage() instanceof RegisterPage);
		// The hint is the default-locale string, giving the nickname length rule of 2 to 30
		// characters.
		assertEquals("Nickname, 2 to 30 characters", ((EditText) onTop("drateno_community_user_register_nickname")).getHint().toString());
		tapOnTop("drateno_community_user_register_treaty");
		Await.until(() -> PageStack.getTopPage() instanceof ProvisionPage);
		assertEquals("We keep your e-mail to ourselves.", ((TextView) onTop("drateno_community_provision_text")).getText().toString());
		assertFalse(waiting());
		// The title bar's left button leaves ProvisionPage and returns to RegisterPage.
		tapOnTop("drateno_yoping_titlebar_left");
		tapOnTop("drateno_community_user_register_clause");
		Await.until(() -> PageStack.getTopPage() instanceof ProvisionPage);
		assertEquals("Be kind to mammoths.", ((TextView) onTop("drateno_community_provision_text")).getText().toString());
		tapOnTop("drateno_yoping_titlebar_left");

		type("drateno_community_user_register_email", "grog@cave.example");
		type("drateno_community_user_register_nickname", "Ugga");
		type("drateno_community_user_register_password", "stones12");
		tapOnTop("drateno_community_user_register_button");
		// The e-mail already belongs to Grog, so registration fails and RegisterPage stays on top.
		// Only the e-mail is changed next; the nickname and password stay as typed.
		awaitToast(text("drateno_community_tip_account_already_exist"));
		assertTrue(PageStack.getTopPage() instanceof RegisterPage);

		type("drateno_community_user_register_email", "ugga@cave.example");
		tapOnTop("drateno_community_user_register_button");
		awaitToast(text("drateno_community_tip_register_success"));
		assertEquals("Ugga", UserManager.getInstance().getUser().getNickName());
		assertTrue(PageStack.getTopPage() instanceof UserPage);
	}

	@Test
	public void forgottenPassword() throws Exception {
		server.game.addUser("Grog", "", "grog@cave.example", "mammoth1");
		startTheGame();
		openTab(4);
		tapOnTop("drateno_kt_login_use_email");
		tapOnTop("drateno_community_user_login_forget_password");
		assertTrue(PageStack.getTopPage() instanceof ForgotPasswordPage);

		// An address without a full domain is rejected locally, before any forgetpwd request.
		type("drateno_community_users_forget_password_email", "grog@cave");
		tapOnTop("drateno_yoping_titlebar_right");
		assertEquals(text("drateno_community_input_email_illegal"), ShadowToast.getTextOfLatestToast());
		assertFalse(server.game.requests.contains("user/account/forgetpwd"));

		type("drateno_community_users_forget_password_email", "grog@cave.example");
		tapOnTop("drateno_yoping_titlebar_right");
		awaitToast(text("drateno_community_tip_getback_pwd_success"));
		// passwordMails records each address a reset mail was sent to; after one success it holds
		// only Grog's.
		assertEquals("[grog@cave.example]", server.game.passwordMails.toString());
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		assertFalse(waiting());

		// Closed before the answer came, the page still takes its wait dialog away.
		tapOnTop("drateno_community_user_login_forget_password");
		type("drateno_community_users_forget_password_email", "grog@cave.example");
		// Not idled, so the page can be closed while its request is still pending; the second mail
		// still goes out.
		onTop("drateno_yoping_titlebar_right").performClick();
		assertTrue(waiting());
		PageStack.getTopPage().close();
		Await.until(() -> server.game.passwordMails.size() == 2);
		Await.until(() -> !waiting());
	}

	/** A player in China sees the Chinese networks' buttons. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void snsLogin() throws Exception {
		// Registers SNS keys for "game-key" with the server, and two network users. Only uid 1001
		// is linked to an account, Grog's.
		server.addKey("game-key", true, "sina_weibo", "sina-key", "sina-secret", "http://game.example/sns");
		server.addSnsUser("sina_weibo", "1001", "Grog");
		server.addSnsUser("sina_weibo", "1002", "Ugga", new JSONObject().put("gender", "f")
				.put("location", "Beijing").put("profile_image_url", "http://game.example/img/head.png"));
		server.game.addSnsAccount(server.game.addUser("Grog", ""), "sina_weibo", "1001");
		startTheGame();
		// The adapter's context field is set to the test activity by reflection before any SNS
		// login is tried.
		ReflectionHelpers.setField(SinaWeiboAdapter.getInstance(), "context", activity);
		// The SNS key arrives after startup, so the test waits for it before tapping the network's
		// button.
		Await.until(() -> ThirdPartyKeysManager.getInstance().getKey("sina_weibo") != null);
		openTab(4);

		tapOnTop("drateno_community_user_login_sina");
		// uid 1001 is linked to Grog, so signing in logs him in and opens UserPage directly.
		signInOnTheNetwork("1001");
		Await.until(() -> UserManager.getInstance().getUser() != null);
		assertEquals("Grog", UserManager.getInstance().getUser().getNickName());
		assertTrue(PageStack.getTopPage() instanceof UserPage);

		UserManager.getInstance().logout();
		shadowOf(Looper.getMainLooper()).idle();
		tapOnTop("drateno_community_user_login_sina");
		// uid 1002 has no linked account, so a nickname page opens filled in with the network's
		// nickname. Confirming it with the right title button creates the account.
		signInOnTheNetwork("1002");
		Await.until(() -> PageStack.getTopPage() instanceof SnsRegisterNicknamePage);
		assertEquals("Ugga", ((EditText) onTop("drateno_community_user_change_edit_one")).getText().toString());
		tapOnTop("drateno_yoping_titlebar_right");
		Await.until(() -> PageStack.getTopPage() instanceof UserPage);
		// The head URL is filled in later than the login itself, so the test waits for it before
		// reading the profile.
		Await.until(() -> !UserManager.getInstance().getUser().getHeadUrl().isEmpty());
		UserModel2 ugga = UserManager.getInstance().getUser();
		assertEquals("Ugga", ugga.getNickName());
		// The network's gender "f" becomes Female, and its location becomes the city.
		assertEquals(KRSNSUser.Gender.Female, ugga.getGender());
		assertEquals("Beijing", ugga.getCity());
		assertEquals("[sina_weibo]", ugga.getSnsPlatforms().toString());
		// His SNS avatar is now his community avatar, served by the game server.
		assertTrue(server.imageRequests("/img/head.png") > 0);
		HttpURLConnection avatar = (HttpURLConnection) new URL(ugga.getHeadUrl()).openConnection();
		assertTrue(BitmapFactory.decodeStream(avatar.getInputStream()) != null);

		// The choice of the network to share to (which the settings page opens) greys the networks not chosen.
		tabPage().goToPage(new SnsTypeSelectPage(""));
		// The unchosen network's name is drawn in the dark gray colour resource.
		assertEquals(activity.getResources().getColor(ResourceIds.getColorId(activity, "drateno_community_text_dark_gray")),
				((TextView) onTop("type_name")).getCurrentTextColor());
	}

	@Test
	public void likingATopicAsksForALoginFirst() throws Exception {
		// addUser returns Grog's JSON, which addTopic uses as the author. The returned topic JSON
		// is read at the end for its like_count.
		JSONObject grog = server.game.addUser("Grog", "", "grog@cave.example", "mammoth1");
		JSONObject topic = server.game.addTopic(grog, "First hunt");
		startTheGame();
		tap("drateno_yoping_handle_open");
		AdapterView<?> topics = (AdapterView<?>) view("drateno_yoping_hot_topic_gallery");
		// Topics load in the background; the gallery must end up with exactly the one topic added.
		Await.until(() -> topics.getAdapter() != null && topics.getAdapter().getCount() == 1);
		topics.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		CommunityPage details = PageStack.getTopPage();
		assertTrue(details instanceof TopicDetailsPage);

		tapOnTop("drateno_community_topic_detail_button_like");
		// Liking while logged out opens the login page instead, and sends no like request.
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		assertFalse(server.game.requests.contains("game/topic/like"));
		logInWith("grog@cave.example", "mammoth1");
		// After login the same details page instance is back on top, so the second tap acts on the
		// original topic.
		assertTrue(PageStack.getTopPage() == details);
		tapOnTop("drateno_community_topic_detail_button_like");
		Await.until(() -> topic.getInt("like_count") == 1);
	}

	@Test
	public void logout() throws Exception {
		server.game.addUser("Grog", "", "grog@cave.example", "mammoth1");
		startTheGame();
		openTab(4);
		logInWith("grog@cave.example", "mammoth1");
		Await.until(() -> server.game.requests.contains("query/state/messages"));
		// What the settings page's logout button runs.
		UserManager.getInstance().logout();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(UserManager.getInstance().getUser());
		// Logout clears the stored user info to an empty string.
		assertEquals("", SharedPrefsHelper.getString(activity, "rms_community_type_user", "rms_community_name_user_info"));
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		// Advancing the main looper by one minute, plus a short real sleep for background work,
		// gives any pending timer its chance to run. The message-sync count must not change, so
		// syncing stops with logout.
		int syncs = Collections.frequency(server.game.requests, "query/state/messages");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(syncs, Collections.frequency(server.game.requests, "query/state/messages"));
	}
}
