package com.drateno.sns;

import com.drateno.Await;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.unity.UnitySupportCommon;
import com.drateno.common.unity.Yodo1UnitySupportActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.StandInServer;

/** The game's activity and an SDK start that fetched an sns key for every network, against the stand-in. */
public abstract class SnsTestBase {
	protected static final String CALLBACK_URL = "http://game.example/sns";
	/**
	 * Each network gets a key named "<network>-key" with the secret "<network>-secret".
	 */
	protected static final String[] NETWORKS = {"sina_weibo", "tencent_weibo", "tencent_qzone", "facebook",
			"twitter", "qihoo360", "baidu"};

	protected StandInServer server;
	protected Yodo1UnitySupportActivity activity;

	@Before
	public void startTheGame() throws Exception {
		server = StandInServer.start();
		server.addApp("game-key", "game-secret");
		for (String network : NETWORKS) {
			server.addKey("game-key", true, network, network + "-key", network + "-secret", CALLBACK_URL);
		}
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
		UnitySupportCommon.yodo1sdkInit("game-key", "game-secret");
		// Waits for `baidu`, the last entry in `NETWORKS`, before any test runs.
		Await.until(() -> ThirdPartyKeysManager.getInstance().getKey("baidu") != null);
	}

	@After
	public void stopTheServer() {
		server.stop();
	}
}
