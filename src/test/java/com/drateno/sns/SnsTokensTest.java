package com.drateno.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.drateno.Await;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.unity.UnitySupportCommon;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.baidu.BaiduAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnsTokensTest extends SnsTestBase {

	/** The game starts again: its activity, the SDK start, and adapters built anew. */
	private void restartTheGame() throws Exception {
		// Nulling the static `instance` forces `getInstance` to build a new adapter, so anything
		// it reports must come from stored state.
		ReflectionHelpers.setStaticField(BaiduAdapter.class, "instance", null);
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
		UnitySupportCommon.yodo1sdkInit("game-key", "game-secret");
		Await.until(() -> ThirdPartyKeysManager.getInstance().getKey("baidu") != null);
	}

	@Test
	public void tokensOutliveARestartAndLogoutAllClearsThem() throws Exception {
		List<Yodo1SDKResponse> answers = new ArrayList<Yodo1SDKResponse>();
		ReflectionHelpers.setStaticField(BaiduAdapter.class, "instance", null);
		// The baidu login takes its user from `com.a.a.a_2.nextUser`, set here to user id "bd-9";
		// it is reset to null once the answer has arrived.
		com.a.a.a_2.nextUser = new com.a.a.a.a("bd-9", "Zug");
		SnsManager.authorize("baidu", answers::add);
		server.addSnsUser("twitter", "77", "zug");
		Yodo1SnsHelper.parseAuthResultFromUrl("drateno://sns?success=true&access_token="
				+ server.issueToken("twitter", "77") + "&uid=77&sns_id=twitter", null);
		// Only the baidu authorize passed a callback, so one answer means it has finished.
		Await.until(() -> answers.size() == 1);
		com.a.a.a_2.nextUser = null;

		restartTheGame();
		assertEquals("bd-9", BaiduAdapter.getInstance().account("baidu").getUserId());
		assertEquals("77", Yodo1SnsHelper.getInstance().getUserId("twitter"));

		SnsManager.logoutAll();
		assertNull(BaiduAdapter.getInstance().account("baidu"));
		assertFalse(Yodo1SnsHelper.getInstance().isAuthorized("twitter"));
		// After a second restart both logins are still absent, so the logout cleared what was
		// stored as well as what was held in memory.
		restartTheGame();
		assertNull(BaiduAdapter.getInstance().account("baidu"));
		assertFalse(Yodo1SnsHelper.getInstance().isAuthorized("twitter"));
	}
}
