/*
 * Tests that Yodo1SnsHelper's network calls reach the test server's sns endpoints and hand their
 * results to the given listeners. The setup seeds two twitter users who list each other as
 * friends. Each test signs in by passing an auth-result URL to parseAuthResultFromUrl and then
 * starts calls. Each call's listener stores its response in a map under an integer chosen for that
 * call. answer waits on Await until that key appears.
 */
package com.drateno.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.drateno.Await;
import com.drateno.sdk.Yodo1SDKResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The platform-proxied sns calls, against the platform's sns endpoints on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Yodo1SnsHelperTest extends SnsTestBase {
	/**
	 * Listeners write to this map and answer reads from it. If a test reused a key, the later
	 * response would overwrite the earlier one.
	 */
	private final Map<Integer, Yodo1SDKResponse> answers = new HashMap<Integer, Yodo1SDKResponse>();

	@Before
	public void signedInToTwitterThroughThePlatform() throws Exception {
		server.addSnsUser("twitter", "1", "ann");
		server.addSnsUser("twitter", "2", "bob");
		server.addSnsFriend("twitter", "1", "2");
		server.addSnsFriend("twitter", "2", "1");
	}

	private void signIn(String token) {
		// The uid is 1, so the session belongs to the seeded user ann.
		Yodo1SnsHelper.parseAuthResultFromUrl("drateno://sns?success=true&access_token=" + token
				+ "&uid=1&sns_id=twitter", null);
	}

	private Yodo1SDKResponse answer(int type) throws Exception {
		// Blocks until the listener for this key has run, so calling it again, as with answer(2),
		// returns the same stored response.
		Await.until(() -> answers.containsKey(type));
		return answers.get(type);
	}

	@Test
	public void proxiedCallsReachThePlatformAndAnswerTheirListeners() throws Exception {
		signIn(server.issueToken("twitter", "1"));
		Yodo1SnsHelper helper = Yodo1SnsHelper.getInstance();
		assertNotNull(helper.getSNSInfo("facebook"));
		assertNull(helper.getSNSInfo("baidu"));

		helper.netUpdateStatus("twitter", "hunt today", r -> answers.put(10101, r));
		helper.netGetMutualFriends("twitter", 20, 0, r -> answers.put(10305, r));
		helper.netGetUserStatuses("twitter", 20, 0, r -> answers.put(10401, r));
		helper.netGetSNSInfos(r -> answers.put(15, r));
		helper.netGetSNSAuthorizeUrl("twitter", r -> answers.put(16, r));

		assertEquals("hunt today", Yodo1SnsStatus.createFromJSON(answer(10101).getResponse()).text);
		assertEquals("hunt today", server.snsPosts.get(0).getString("status"));
		// bob is the expected first mutual friend of user 1 because the setup made users 1 and 2
		// friends in both directions.
		assertEquals("bob", Yodo1SnsUsersPagination.createFromJSON(answer(10305).getResponse()).users.get(0).name);
		assertEquals(1, Yodo1SnsStatusesPagination.createFromJSON(answer(10401).getResponse()).statuses.size());
		// A status may come without its author.
		assertNull(Yodo1SnsStatus.createFromJSON(new JSONObject().put("id", "2").put("text", "hi")).author);
		// Waits for netGetSNSInfos to answer before checking baidu, which was absent earlier in
		// this test.
		answer(15);
		assertNotNull(helper.getSNSInfo("baidu"));
		assertEquals("twitter", answer(16).getResponse().getString("sns_id"));
	}

	@Test
	public void withoutOrWithAnUnknownSnsTokenTheCallsFail() throws Exception {
		Yodo1SnsHelper helper = Yodo1SnsHelper.getInstance();
		helper.netGetUserInfo("twitter", r -> answers.put(1, r));
		// Error code 10004 is expected while this test has not yet signed in.
		assertEquals(10004, answer(1).getErrorCode());

		signIn("not-a-token");
		helper.netGetUserInfo("twitter", r -> answers.put(2, r));
		assertFalse(answer(2).isSuccess());
		assertEquals(40106, answer(2).getErrorCode());
	}
}
