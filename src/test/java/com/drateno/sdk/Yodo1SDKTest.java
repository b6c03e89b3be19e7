package com.drateno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.drateno.Await;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.manage.AuthManage;
import com.drateno.common.manage.YoConfigManage;
import com.drateno.common.unity.UnitySupportCommon;
import com.drateno.common.unity.Yodo1UnitySupportActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Yodo1SDKTest {
	private StandInServer server;
	private Yodo1UnitySupportActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// Registers one app, then a `data_analytic` key and a `sina_weibo` key with a callback URL
		// under its app key.
		server.addApp("game-key", "game-secret");
		server.addKey("game-key", false, "data_analytic", "analytic-key", "analytic-secret", "");
		server.addKey("game-key", true, "sina_weibo", "weibo-key", "weibo-secret", "http://game.example/back");
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static boolean keysArrived() {
		ThirdPartyKeysManager keys = ThirdPartyKeysManager.getInstance();
		// True only once both keys registered in `setUp` are held by the manager.
		return keys.getKey("data_analytic") != null && keys.getKey("sina_weibo") != null;
	}

	@Test
	public void initFromTheGameAuthorizesAndStoresTheKeys() throws Exception {
		UnitySupportCommon.yodo1sdkInit("game-key", "game-secret");
		// The game-side init both authorizes and then fetches the keys, so the test waits for the
		// keys as the later of the two steps.
		Await.until(Yodo1SDKTest::keysArrived);

		assertNotNull(AuthManage.getInstance().getAccessToken());
		assertEquals("analytic-key", ThirdPartyKeysManager.getInstance().getKey("data_analytic").getAppKey());
		assertEquals("http://game.example/back",
				ThirdPartyKeysManager.getInstance().getKey("sina_weibo").getCallbackUrl());
		String stored = activity.getSharedPreferences("RMS_APPKEYS", Context.MODE_PRIVATE)
				.getString("RMS_APPKEYS_JSON", "");
		// The keys are also saved as JSON in the `RMS_APPKEYS` preferences; the stored string is
		// the failure message so a mismatch shows what was saved.
		assertTrue(stored, stored.contains("weibo-secret") && stored.contains("analytic-secret"));
	}

	@Test
	public void aWrongSecretGetsNoTokenAndNoKeys() throws Exception {
		Yodo1SDK.init(activity, "game-key", "wrong-secret");
		final Yodo1SDKResponse[] answer = new Yodo1SDKResponse[1];
		// Authorizes directly, which lets the test inspect the error response itself.
		AuthManage.getInstance().authenticate(r -> answer[0] = r);
		Await.until(() -> answer[0] != null);

		assertEquals(Yodo1ErrorCode.DRATENO_ERRORCODE_INVALID_APPSECRET, answer[0].getErrorCode());
		// A refused secret leaves no access token and fetches no keys.
		assertEquals(null, AuthManage.getInstance().getAccessToken());
		assertEquals(null, ThirdPartyKeysManager.getInstance().getKey("data_analytic"));
	}

	@Test
	public void storedConfigIsFetchedAndTakesOverTheNextInit() throws Exception {
		server.addApp("config-key", "config-secret");
		// The stored config names a second registered app, its secret and an API version.
		server.putConfig("cfg-1", new JSONObject().put("drateno_app_key", "config-key")
				.put("drateno_app_secret", "config-secret").put("api_version", "2.0"));
		Yodo1SDK.init(activity, "game-key", "game-secret");
		final Boolean[] finished = new Boolean[1];
		YoConfigManage.getInstance().updateConfig("cfg-1", success -> finished[0] = success);
		Await.until(() -> finished[0] != null);

		assertTrue(finished[0]);
		assertEquals("2.0", YoConfigManage.getInstance().getConfigInfo().getApiVersion());
		Yodo1SDK.init(activity, "game-key", "game-secret");
		// After the config has been fetched, a new init uses the config's key and secret in place
		// of the ones passed in.
		assertEquals("config-key", YoSDKManage.getInstance().getAppKey());
		assertEquals("config-secret", YoSDKManage.getInstance().getAppSecret());
	}

	@Test
	public void anUnknownConfigIdFailsAndKeepsTheGivenKey() throws Exception {
		Yodo1SDK.init(activity, "game-key", "game-secret");
		final Boolean[] finished = new Boolean[1];
		YoConfigManage.getInstance().updateConfig("missing", success -> finished[0] = success);
		Await.until(() -> finished[0] != null);

		assertEquals(false, finished[0]);
		// An unknown id reports failure and leaves no config info.
		assertEquals(null, YoConfigManage.getInstance().getConfigInfo());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void splashIsScreenSizedWithTheLogo() {
		Bitmap splash = Yodo1SDK.createYodo1Splash(activity);
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(w, splash.getWidth());
		assertEquals(h, splash.getHeight());
		// The centre pixel has the expected color and the top-left corner does not, which places
		// the logo in the middle of a screen-sized bitmap.
		assertEquals(0xFFF5A623, splash.getPixel(w / 2, h / 2));
		assertTrue(splash.getPixel(0, 0) != 0xFFF5A623);
	}
}
