/*
 * Drives four web-login networks through SnsManager under Robolectric against the test server and
 * activity inherited from SnsTestBase. Each sign-in lets authorize open the WebView dialog, posts
 * a uid to the page URL that the dialog's WebView loaded, and hands the page's redirect to the
 * WebView client. The tests then check accounts, user info, posts and friend pages. The call
 * helper clears the shared answer field, sends a request whose listener stores the response, and
 * advances the main looper in one-second steps until an answer arrives, so the SDK's posted and
 * delayed work gets to run. Setup gives every adapter the current activity and seeds users 1001 to
 * 1004 with the friend links that the paging test counts on.
 */
package com.drateno.sns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.drateno.Await;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.facebook.FacebookAdapter;
import com.drateno.sns.qzone.KRSNSAdapterQzone;
import com.drateno.sns.sina.SinaSSOActivity;
import com.drateno.sns.sina.SinaWeiboAdapter;
import com.drateno.sns.tencent.TencentWeiboAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Sina Weibo, Tencent Weibo, Qzone and Facebook: signed in through WebAuthDialog, then read and posted to. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInNetworksTest extends SnsTestBase {
	/**
	 * Order matters: the pages and redirects arrays in the tests are indexed in step with this
	 * array, and adapter maps each entry to its singleton.
	 */
	private static final String[] WEB_NETWORKS = {"sina_weibo", "tencent_weibo", "tencent_qzone", "facebook"};
	/**
	 * Bytes attached to picture posts; the tests compare the image stored on the server against
	 * this array byte for byte.
	 */
	private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, (byte) 0xff};

	/**
	 * Last response handed to call's listener. It is reset to null before each request so that
	 * settle can tell when a new answer has arrived.
	 */
	private Yodo1SDKResponse answer;
	private String pageUrl;

	/**
	 * Receives the listener that call installs. A lambda may both start an SDK action and drive
	 * the dialog before call starts waiting.
	 */
	interface Request {
		void send(Yodo1RequestListener listener) throws Exception;
	}

	/**
	 * Friend links are directed: 1001 has friends 1002 and 1003, while 1003 and 1004 list 1001. So
	 * 1001 has friends [1002, 1003], followers [1003, 1004] and one mutual friend, 1003, which are
	 * the lists the paging test expects.
	 */
	@Before
	public void addTheUsers() throws Exception {
		for (String network : WEB_NETWORKS) {
			// The adapters outlive a test; this test's game is theirs.
			adapter(network).context = activity;
			server.addSnsUser(network, "1001", "Grog");
			server.addSnsUser(network, "1002", "Ugga");
			server.addSnsUser(network, "1003", "Thak");
			server.addSnsUser(network, "1004", "Mog");
			server.addSnsFriend(network, "1001", "1002");
			server.addSnsFriend(network, "1001", "1003");
			server.addSnsFriend(network, "1003", "1001");
			server.addSnsFriend(network, "1004", "1001");
		}
	}

	/**
	 * Any name other than the first three, facebook included, yields FacebookAdapter.
	 */
	private static SnsPlatform adapter(String network) {
		return network.equals("sina_weibo") ? SinaWeiboAdapter.getInstance()
				: network.equals("tencent_weibo") ? TencentWeiboAdapter.getInstance()
				: network.equals("tencent_qzone") ? KRSNSAdapterQzone.getInstance() : FacebookAdapter.getInstance();
	}

	/** Sends the request and waits for its answer, letting delayed steps run. */
	private Yodo1SDKResponse call(Request request) throws Exception {
		// Cleared first, because settle waits for a non-null answer, and a response left over from
		// an earlier call would end the wait at once.
		answer = null;
		request.send(response -> answer = response);
		settle(() -> answer != null);
		return answer;
	}

	/**
	 * Each poll handed to Await.until moves the main looper's clock on by one second and runs the
	 * tasks that became due, so delayed SDK steps run before the condition is checked.
	 */
	private static void settle(Callable<Boolean> condition) throws Exception {
		Await.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.call();
		});
	}

	/**
	 * Reads the most recently shown dialog, so this only works after an authorize or post has
	 * opened one.
	 */
	private WebView page() {
		return ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "drateno_webview"));
	}

	/** The user signs in on the page the WebView was opened on; the page's redirect comes back. */
	private String signInOnPage(String url, String uid) throws Exception {
		pageUrl = url;
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setDoOutput(true);
		// Enabling output makes the connection a POST, with the body uid=<id>, to the page the
		// WebView loaded.
		page.getOutputStream().write(("uid=" + uid).getBytes("utf-8"));
		// The reply names the callback in a url= attribute, and the group stops at the first
		// double quote; for example, url=cb?code=x" yields cb?code=x.
		Matcher redirect = Pattern.compile("url=([^\"]*)").matcher(new String(page.getInputStream().readAllBytes(), "utf-8"));
		assertTrue(redirect.find());
		return redirect.group(1);
	}

	/** The WebView goes where the page sends it, and asks its client first. */
	private void redirect(String url) {
		WebView view = page();
		// shouldOverrideUrlLoading is the hook a WebView calls before following a link; the
		// redirect is handed over there instead of being loaded.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/**
	 * The redirect is delivered inside the same request lambda, so call only starts waiting once
	 * the whole sign-in has been driven. The returned account carries the new token.
	 */
	private SnsAccount signIn(String network, String uid) throws Exception {
		return (SnsAccount) call(l -> {
			SnsManager.authorize(network, l);
			redirect(signInOnPage(shadowOf(page()).getLastLoadedUrl(), uid));
		}).getParseObj();
	}

	/**
	 * Turns either page type into a bracketed id list such as [1002, 1003]. A UserIdPage gives its
	 * ids list as a string, and a UserPage is mapped to its users' ids in order. Success is
	 * asserted first, so a failed request fails here rather than with a cast error.
	 */
	private static String ids(Yodo1SDKResponse response) {
		assertTrue(response.isSuccess());
		Object page = response.getParseObj();
		if (page instanceof UserIdPage) {
			return ((UserIdPage) page).getIds().toString();
		}
		List<String> ids = new ArrayList<String>();
		for (KRSNSUser user : ((UserPage) page).getUsers()) {
			ids.add(user.getUserId());
		}
		return ids.toString();
	}

	@Test
	public void authorizeSignsInOnTheNetworksPageAndGivesTheAccount() throws Exception {
		// Expected authorize URL prefix for each network, at the same index as in WEB_NETWORKS.
		// The client id is the network name followed by -key.
		String[] pages = {"https://api.weibo.com/oauth2/authorize?client_id=sina_weibo-key&redirect_uri=" + CALLBACK_URL,
				"https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=tencent_weibo-key&redirect_uri=" + CALLBACK_URL,
				"https://graph.z.qq.com/moc2/authorize?client_id=tencent_qzone-key&redirect_uri=" + CALLBACK_URL,
				"https://m.facebook.com/dialog/oauth?client_id=facebook-key&redirect_uri=" + CALLBACK_URL};
		for (int i = 0; i < WEB_NETWORKS.length; i++) {
			SnsAccount account = signIn(WEB_NETWORKS[i], "1001");

			assertTrue(pageUrl, pageUrl.startsWith(pages[i]));
			assertEquals(10001, answer.getRequestType());
			assertEquals("1001", account.getUserId());
			// The token must be one the server issued to 1001 and also the one the adapter saved
			// for 1001, so the account was both obtained and stored.
			assertEquals("1001", server.snsUserOfToken(WEB_NETWORKS[i], account.getAccessToken()));
			assertEquals(account.getAccessToken(), adapter(WEB_NETWORKS[i]).account("1001", WEB_NETWORKS[i]).getAccessToken());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void closingOrLeavingThePageReportsACancel() throws Exception {
		// Tapping the close button is one way to leave; the back key on the Facebook dialog below
		// is the other. Both must end with a failed response and a closed dialog.
		Yodo1SDKResponse closed = call(l -> {
			SnsManager.authorize("sina_weibo", l);
			ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "kt_sns_button_close")).performClick();
		});
		assertFalse(closed.isSuccess());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Yodo1SDKResponse left = call(l -> {
			SnsManager.authorize("facebook", l);
			ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		});
		assertFalse(left.isSuccess());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A post that needed the sign-in fails with it.
		assertFalse(call(l -> {
			SnsManager.postStatus("1001", "Smashed a rock", "sina_weibo", null, null, l, null);
			ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "kt_sns_button_close")).performClick();
		}).isSuccess());
	}

	@Test
	public void aCodeOrTokenTheNetworkNeverGaveFailsTheSignIn() throws Exception {
		// Redirect suffixes in WEB_NETWORKS order. Sina and Qzone get a code in the query, Tencent
		// Weibo gets a code plus an openid, and Facebook gets a token in the fragment. No value
		// was ever issued by the server.
		String[] redirects = {"?code=forged", "?code=forged&openid=1001", "?code=forged", "#access_token=forged"};
		for (int i = 0; i < WEB_NETWORKS.length; i++) {
			String network = WEB_NETWORKS[i];
			String redirect = CALLBACK_URL + redirects[i];
			assertFalse(network, call(l -> {
				SnsManager.authorize(network, l);
				redirect(redirect);
			}).isSuccess());
			// A rejected redirect must leave no account saved for 1001.
			assertNull(adapter(network).account("1001", network));
		}

		// A network the SDK does not know fails at once.
		assertFalse(call(l -> SnsManager.authorize("myspace", l)).isSuccess());
		// Each entry point checks the network name on its own, so requestAccessToken, postStatus
		// and requestUserInfo must fail for the unknown name just as authorize does.
		assertFalse(call(l -> SnsManager.requestAccessToken(Uri.parse(CALLBACK_URL + "?code=c"), "myspace", l)).isSuccess());
		assertFalse(call(l -> SnsManager.postStatus("1001", "Smashed a rock", "myspace", null, null, l, null)).isSuccess());
		assertFalse(call(l -> SnsManager.requestUserInfo("1001", "myspace", l, null)).isSuccess());
	}

	@Test
	public void withoutTheSdksDialogTheCallerOpensTheAddressAndHandsTheRedirectBack() throws Exception {
		// With the static enabled flag off, authorize answers with an address instead of showing a
		// dialog. The finally block restores the flag; otherwise later tests would run without the
		// dialog.
		SnsManager.enabled = false;
		try {
			for (String network : WEB_NETWORKS) {
				SnsRequestParams address = (SnsRequestParams) call(l -> SnsManager.authorize(network, l)).getParseObj();
				// Here the answer carries request type 10000 and params of type url, whose content
				// is the page to open; the dialog sign-in test expects 10001 instead.
				assertEquals(10000, answer.getRequestType());
				assertEquals("url", address.type);

				// The caller signs in itself and passes the redirect to requestAccessToken, which
				// must exchange it for a token the server holds for 1002.
				String redirect = signInOnPage(address.content, "1002");
				SnsAccount account = (SnsAccount) call(l -> SnsManager.requestAccessToken(Uri.parse(redirect),
						network, l)).getParseObj();
				assertEquals("1002", server.snsUserOfToken(network, account.getAccessToken()));
			}
		} finally {
			SnsManager.enabled = true;
		}
	}

	@Test
	public void withTheWeiboClientSinaSignsInThroughItsSingleSignOn() throws Exception {
		// With a package named com.sina.weibo installed, authorize is expected to start
		// SinaSSOActivity with the app key instead of opening the web dialog.
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		weibo.versionName = "10.2.0";
		shadowOf(activity.getPackageManager()).installPackage(weibo);

		// The Weibo client's answer may leave out when the token expires.
		for (String expiresIn : new String[] {"7200", null}) {
			// A holder array lets the lambda hand the built activity out for the isFinishing check
			// after the call.
			Activity[] ssoActivity = new Activity[1];
			SnsAccount account = (SnsAccount) call(l -> {
				SnsManager.authorize("sina_weibo", l);
				Intent sso = shadowOf(activity).getNextStartedActivity();
				assertEquals(SinaSSOActivity.class.getName(), sso.getComponent().getClassName());
				assertEquals("sina_weibo-key", sso.getStringExtra("appKey"));
				ssoActivity[0] = Robolectric.buildActivity(SinaSSOActivity.class, sso).setup().get();
				// The Weibo client signs the user in and answers.
				Intent signedIn = new Intent().putExtra("uid", "1003").putExtra("access_token", "client-token")
						.putExtra("expires_in", expiresIn);
				// The activity that SinaSSOActivity started is answered with RESULT_OK and the
				// signed-in extras. Its uid 1003 and client-token must become the saved account.
				shadowOf(ssoActivity[0]).receiveResult(shadowOf(ssoActivity[0]).getNextStartedActivity(), Activity.RESULT_OK, signedIn);
			}).getParseObj();

			assertEquals("1003", account.getUserId());
			assertEquals("client-token", adapter("sina_weibo").account("1003", "sina_weibo").getAccessToken());
			assertTrue(ssoActivity[0].isFinishing());
		}
	}

	@Test
	public void requestUserInfoGivesTheNetworksUser() throws Exception {
		for (String network : WEB_NETWORKS) {
			// Only the stored token is needed here. Grog is the name seeded for 1001.
			signIn(network, "1001");

			KRSNSUser user = (KRSNSUser) call(l -> SnsManager.requestUserInfo("1001", network, l, null)).getParseObj();
			assertEquals(network, "1001", user.getUserId());
			assertEquals("Grog", user.getNickname());
			assertEquals(network, user.getSnsType());
		}
	}

	@Test
	public void postStatusPostsATextAndATextWithAPicture() throws Exception {
		for (String network : WEB_NETWORKS) {
			signIn(network, "1001");

			assertTrue(call(l -> SnsManager.postStatus("1001", "Smashed a rock", network, null, null, l, null)).isSuccess());
			assertTrue(call(l -> SnsManager.postStatus("1001", "Look at it", network, PICTURE, null, l, null)).isSuccess());

			// The last two stored posts are the two just sent, text first. The text post's whole
			// JSON form is compared, so it must carry no image field.
			JSONObject text = server.snsPosts.get(server.snsPosts.size() - 2);
			JSONObject picture = server.snsPosts.get(server.snsPosts.size() - 1);
			assertEquals("{\"network\":\"" + network + "\",\"user_id\":\"1001\",\"status\":\"Smashed a rock\"}", text.toString());
			assertEquals(network + " 1001 Look at it", picture.get("network") + " " + picture.get("user_id") + " " + picture.get("status"));
			assertArrayEquals(PICTURE, (byte[]) picture.get("image"));
		}

		// Two Qzone pictures posted at once: each caller hears of its own.
		Yodo1SDKResponse[] both = new Yodo1SDKResponse[2];
		// Both posts are sent before any wait, so their requests overlap. Each listener fills its
		// own slot, and settle waits for both.
		SnsManager.postStatus("1001", "One", "tencent_qzone", PICTURE, null, response -> both[0] = response, null);
		SnsManager.postStatus("1001", "Two", "tencent_qzone", PICTURE, null, response -> both[1] = response, null);
		settle(() -> both[0] != null && both[1] != null);
		assertTrue(both[0].isSuccess() && both[1].isSuccess());
	}

	@Test
	public void aTokenTheNetworkNoLongerKnowsSignsInAgainAndPostsAgain() throws Exception {
		// The saved Qzone account holds a token the server never issued, so the post is expected
		// to open the sign-in dialog before it can succeed.
		SnsAccount revoked = new SnsAccount();
		revoked.setSnsId("tencent_qzone");
		revoked.setUserId("1001");
		revoked.setAccessToken("revoked");
		adapter("tencent_qzone").saveAccount(revoked, "tencent_qzone");

		SnsManager.postStatus("1001", "Once more", "tencent_qzone", PICTURE, null, response -> answer = response, null);
		// The wait for the dialog comes first because its page URL is needed for the sign-in; the
		// post's own answer is awaited separately afterwards.
		settle(() -> ShadowDialog.getLatestDialog() != null);
		redirect(signInOnPage(shadowOf(page()).getLastLoadedUrl(), "1001"));
		settle(() -> answer != null);

		assertTrue(answer.isSuccess());
		// This is the first post the server stored, so the attempt made with the revoked token
		// stored nothing.
		JSONObject post = server.snsPosts.get(0);
		assertEquals("1001 Once more", post.get("user_id") + " " + post.get("status"));
		assertArrayEquals(PICTURE, (byte[]) post.get("image"));

		// Signed in as another user than the post is for: the post fails.
		assertFalse(call(l -> {
			// The sign-in is done as 1003 for a post from 1002, so the post must fail and the
			// server must still hold only its single post.
			SnsManager.postStatus("1002", "Not mine", "tencent_qzone", null, null, l, null);
			redirect(signInOnPage(shadowOf(page()).getLastLoadedUrl(), "1003"));
		}).isSuccess());
		assertEquals(1, server.snsPosts.size());
	}

	@Test
	public void friendsFollowersMutualFriendsAndFollowComePaged() throws Exception {
		for (String network : new String[] {"sina_weibo", "tencent_weibo"}) {
			SnsPlatform adapter = adapter(network);
			signIn(network, "1001");

			// With page size 1, index 0 gives [1002] and index 1 gives [1003]. Index 2 lies past
			// both friends and fails rather than returning an empty page.
			assertEquals("[1002]", ids(call(l -> adapter.requestFriendsForUser("1001", 0, null, 1, l))));
			assertEquals("[1003]", ids(call(l -> adapter.requestFriendsForUser("1001", 1, null, 1, l))));
			assertFalse(call(l -> adapter.requestFriendsForUser("1001", 2, null, 1, l)).isSuccess());
			assertEquals("[1002, 1003]", ids(call(l -> adapter.requestFriendsIdsForUser("1001", 0, null, 10, l))));
			assertEquals("[1003, 1004]", ids(call(l -> adapter.requestFollowersForUser("1001", 0, null, 10, l))));
			assertEquals("[1004]", ids(call(l -> adapter.requestFollowersIdsForUser("1001", 1, null, 10, l))));
			assertEquals("[1003]", ids(call(l -> adapter.requestMutualFriendsForUser("1001", 0, null, 10, l))));
			assertEquals("[1003]", ids(call(l -> adapter.requestAllMutualFriendsForUser("1001", l))));

			// Following 1004, who already lists 1001, makes 1004 mutual as well, so the mutual
			// lists become [1003, 1004] and page 1 of size 1 is [1004].
			KRSNSUser followed = (KRSNSUser) call(l -> adapter.createFriendshipsWithUser("1001", "1004", l)).getParseObj();
			assertEquals("1004", followed.getUserId());
			assertEquals("[1003, 1004]", ids(call(l -> adapter.requestMutualFriendsIdsForUser("1001", 0, null, 10, l))));
			assertEquals("[1004]", ids(call(l -> adapter.requestMutualFriendsForUser("1001", 1, null, 1, l))));
			assertEquals("[1003, 1004]", ids(call(l -> adapter.requestAllMutualFriendsIdsForUser("1001", l))));
		}

		SnsPlatform facebook = adapter("facebook");
		signIn("facebook", "1001");
		assertEquals("[1003]", ids(call(l -> facebook.requestFriendsForUser("1001", 1, null, 1, l))));
		assertEquals("[1002, 1003]", ids(call(l -> facebook.requestFriendsIdsForUser("1001", 0, null, 10, l))));
	}
}
