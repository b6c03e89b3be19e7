/*
 * Tests the Twitter adapter's OAuth sign-in, user info, posting and cursor-paged friend lists
 * against the test server. Before each test the singleton is dropped and the new instance's
 * twitter field is set to null, so every flow starts without a client. authorize starts the flow
 * and waits for the dialog, then reads the oauth_token from the URL the page loaded. It then calls
 * the WebView client with a callback URL carrying either a verifier the server issued for ME or a
 * denied parameter, and returns the next response.
 */
package com.drateno.sns.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.drateno.Await;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsTestBase;
import com.drateno.sns.UserPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TwitterAdapterTest extends SnsTestBase {
	/** Past 2^31, as real Twitter ids are. */
	static final String ME = "3000000001";

	/**
	 * Responses in arrival order; next returns the first one past the count taken when it was
	 * called.
	 */
	private final List<Yodo1SDKResponse> answers = new ArrayList<Yodo1SDKResponse>();

	@Before
	public void newAdapter() throws Exception {
		ReflectionHelpers.setStaticField(TwitterAdapter.class, "instance", null);
		// As when the adapter was built before the keys arrived: it has no client yet.
		ReflectionHelpers.setField(TwitterAdapter.getInstance(), "twitter", null);
		server.addSnsUser("twitter", ME, "cavegirl");
	}

	private Yodo1SDKResponse next() throws Exception {
		int n = answers.size();
		Await.until(() -> answers.size() > n);
		return answers.get(n);
	}

	/** Authorizes in the SDK's dialog; Twitter's page sends the browser to the callback URL. */
	private Yodo1SDKResponse authorize(boolean approve) throws Exception {
		SnsManager.authorize("twitter", answers::add);
		Await.until(() -> ShadowDialog.getLatestDialog() != null);
		WebView page = ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "drateno_webview"));
		// The request token is taken from the oauth_token query parameter of the loaded authorize
		// page, and the callback must echo it back.
		String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		// When approving, the verifier comes from the server's sign-in of ME; when denying, the
		// same token is sent as denied, for example ?oauth_token=t&denied=t.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CALLBACK_URL + "?oauth_token=" + token
				+ (approve ? "&oauth_verifier=" + server.signIn("twitter", ME) : "&denied=" + token));
		return next();
	}

	@Test
	public void authorizeGivesTheAccountOfTheSignedInUser() throws Exception {
		SnsAccount account = (SnsAccount) authorize(true).getParseObj();

		assertEquals(ME, account.getUserId());
		// The adapter must also have saved the account under ME.
		assertEquals(ME, TwitterAdapter.getInstance().account(ME, "twitter").getUserId());
	}

	@Test
	public void aDeniedAuthorizationFails() throws Exception {
		Yodo1SDKResponse answer = authorize(false);

		assertFalse(answer.isSuccess());
		// A denial must save no account.
		assertEquals(null, TwitterAdapter.getInstance().account(ME, "twitter"));

		// Twitter out of reach: no request token, and the one of the last authorization is not reused.
		server.stop();
		// With the server stopped, a new authorize must fail instead of reusing the request token
		// from the denied attempt.
		SnsManager.authorize("twitter", answers::add);
		assertFalse(next().isSuccess());
	}

	@Test
	public void requestUserInfoGivesTheUser() throws Exception {
		authorize(true);
		SnsManager.requestUserInfo(ME, "twitter", answers::add, null);
		KRSNSUser user = (KRSNSUser) next().getParseObj();

		assertEquals(ME, user.getUserId());
		// cavegirl is the name seeded for ME, and it comes back as the screen name.
		assertEquals("cavegirl", user.getScreenName());
	}

	@Test
	public void postStatusPostsTextAndImage() throws Exception {
		authorize(true);
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		SnsManager.postStatus(ME, "first fire", "twitter", null, null, answers::add, null);
		assertTrue(next().isSuccess());
		SnsManager.postStatus(ME, "my club", "twitter", image, null, answers::add, null);
		assertTrue(next().isSuccess());

		assertEquals("first fire", server.snsPosts.get(0).getString("status"));
		assertEquals("my club", server.snsPosts.get(1).getString("status"));
		// Posts are stored in order, and the second one carries the image bytes unchanged.
		assertArrayEquals(image, (byte[]) server.snsPosts.get(1).get("image"));
	}

	@Test
	public void friendsFollowersAndFollowAreTheStandInsUsersPaged() throws Exception {
		// Adds 22 friends with ids 3000000100 to 3000000121, all above the int range, so a page of
		// 20 leaves two for the next page.
		for (int i = 0; i < 22; i++) {
			server.addSnsUser("twitter", String.valueOf(3000000100L + i), "friend" + i);
			server.addSnsFriend("twitter", ME, String.valueOf(3000000100L + i));
		}
		// Only 3000000100 lists ME back, which makes it ME's one follower id below.
		server.addSnsFriend("twitter", "3000000100", ME);
		authorize(true);
		TwitterAdapter twitter = TwitterAdapter.getInstance();

		twitter.requestFriendsForUser(ME, 0, null, 20, answers::add);
		Yodo1SDKResponse first = next();
		assertEquals(20, ((UserPage) first.getParseObj()).getUsers().size());
		// The first page starts at the lowest id added.
		assertEquals("3000000100", ((UserPage) first.getParseObj()).getUsers().get(0).getUserId());
		// Twitter's cursors are long; the next page comes from the cursor as Twitter gave it.
		String nextCursor = String.valueOf(first.getResponse().getLong("nextCursor"));
		// The cursor from the friends page also selects the second mutual page, whose second user
		// is friend21, the last one added.
		twitter.requestMutualFriendsForUser(ME, 0, nextCursor, 20, answers::add);
		UserPage second = (UserPage) next().getParseObj();
		assertEquals("friend21", second.getUsers().get(1).getScreenName());
		twitter.requestFriendsIdsForUser(ME, 0, nextCursor, 20, answers::add);
		// The second page of ids holds the two friends left after the first 20.
		assertEquals("[\"3000000120\",\"3000000121\"]", next().getResponse().getJSONArray("ids").toString());
		twitter.requestAllMutualFriendsForUser(ME, answers::add);
		assertEquals(20, ((UserPage) next().getParseObj()).getUsers().size());
		twitter.requestAllMutualFriendsIdsForUser(ME, answers::add);
		assertEquals(22, next().getResponse().getJSONArray("ids").length());

		twitter.requestFollowersIdsForUser(ME, 0, null, 20, answers::add);
		assertEquals("[\"3000000100\"]", next().getResponse().getJSONArray("ids").toString());

		server.addSnsUser("twitter", "3000000200", "stranger");
		// Following a seeded stranger adds a 23rd friend, which a page size of 50 shows in full.
		twitter.createFriendshipsWithUser(ME, "3000000200", answers::add);
		JSONObject followed = next().getResponse();
		assertEquals("3000000200", followed.getString("userId"));
		twitter.requestFriendsIdsForUser(ME, 0, null, 50, answers::add);
		assertEquals(23, next().getResponse().getJSONArray("ids").length());
	}
}
