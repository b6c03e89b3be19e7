/*
 * Robolectric tests of which calls Yodo1Analytics passes on to its analytics backends. setUp
 * clears the static singletons, starts a local server that knows the game's app key and one
 * data_analytic key, builds the Unity activity and initialises the SDK, which fetches the keys in
 * the background. Tests wait for that key with Await, run a fixed script of calls, then compare
 * the engine's event log and MobclickAgent's recorded calls with expected text.
 */
package com.drateno.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.drateno.Await;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.unity.UnitySupportCommon;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Yodo1AnalyticsTest {
	private StandInServer server;
	private Yodo1UnitySupportActivity activity;

	@Before
	public void setUp() throws Exception {
		// Yodo1Analytics and its adapters are singletons that outlive a test: each test starts with the default one.
		ReflectionHelpers.setStaticField(Yodo1Analytics.class, "instance", null);
		ReflectionHelpers.setStaticField(AnalyticsAdapterManager.class, "instance", null);
		ReflectionHelpers.setStaticField(Yodo1AnalyticsAdapterDrateno.class, "instance", null);
		// adapterType is static as well and is set back to the Drateno adapter for each test.
		Yodo1Analytics.adapterType = Yodo1Analytics.ADAPTER_DRATENO;
		// MobclickAgent's recorded calls also persist across tests and are emptied so each
		// assertion sees only its own.
		MobclickAgent.calls.clear();
		server = StandInServer.start();
		server.addApp("game-key", "game-secret");
		server.addKey("game-key", false, "data_analytic", "analytic-key", "analytic-secret", "");
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
		// Initialisation asks the server for the keys without waiting, so the analytics key is not
		// there yet when setUp returns.
		UnitySupportCommon.yodo1sdkInit("game-key", "game-secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the game's scripts send over a level, from startWithAppKey to the end of the session. */
	private void playALevel() throws Exception {
		// startWithAppKey is only called once the analytics key has arrived.
		Await.until(() -> ThirdPartyKeysManager.getInstance().getKey("data_analytic") != null);
		Yodo1Analytics.startWithAppKey(activity, "game-analytics", Yodo1Analytics.REPORT_POLICY_DRATENO_INTERVAL);
		Yodo1Analytics.onStartSession(activity);
		Yodo1Analytics.logEvent(activity, "level_start");
		Yodo1Analytics.logEvent(activity, "level_end", "cave-2");
		Yodo1Analytics.logMultiTagsEvent(activity, "buy", Collections.singletonMap("item", "club"));
		Yodo1Analytics.beginEvent(activity, "boss");
		Yodo1Analytics.endEvent(activity, "boss");
		Yodo1Analytics.beginEvent(activity, "boss", "t-rex");
		Yodo1Analytics.endEvent(activity, "boss", "t-rex");
		Yodo1Analytics.onEndSession(activity);
	}

	/**
	 * The onStartSession line carries the key from the server, not the one given to
	 * startWithAppKey.
	 */
	private static final String LEVEL_IN_THE_ENGINE = "onStartSession(analytic-key, 3)\nlogEvent(level_start)\n"
			+ "logEvent(level_end, cave-2)\nlogMultiTagsEvent(buy, item, club)\nbeginEvent(boss)\nendEvent(boss)\n"
			+ "beginEvent(boss, t-rex)\nendEvent(boss, t-rex)\nonEndSession()";

	@Test
	public void theDefaultAdapterHandsEveryCallToTheEngine() throws Exception {
		playALevel();
		// An empty map reaches the engine as a plain logEvent with no tags, the last line of the
		// expected log.
		Yodo1Analytics.logMultiTagsEvent(activity, "quit", new HashMap<String, String>());

		assertEquals("setChannel(default)\nstartWithAppKey(game-analytics, 3)\n" + LEVEL_IN_THE_ENGINE
				+ "\nlogEvent(quit)", new String(Files.readAllBytes(
						new File(activity.getFilesDir(), "drateno/analytics/events").toPath()), "UTF-8"));
	}

	@Test
	public void addedAdaptersEachGetEveryCallWithTheirOwnKey() throws Exception {
		// a game without a channel in its manifest; the adapters outlive the instance that added them
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.remove("DRATENO_CHANNEL");
		Yodo1Analytics.addAdapter(Yodo1Analytics.ADAPTER_UMENG, "umeng-key");
		Yodo1Analytics.addAdapter(Yodo1Analytics.ADAPTER_DRATENO, "drateno-key");
		Await.until(() -> ThirdPartyKeysManager.getInstance().getKey("data_analytic") != null);
		// Destroys the instance that added the adapters; the later calls still reach both, as the
		// two assertions show.
		ReflectionHelpers.<Yodo1Analytics>getStaticField(Yodo1Analytics.class, "instance").destroy();
		playALevel();
		// a map of any kind, not only a HashMap
		Yodo1Analytics.beginMultiTagsEvent(activity, "raid", Collections.singletonMap("cave", "3"), "night");

		// Umeng gets its own mapping: the session start is onResume with the Umeng key and the
		// drateno channel, the end is onPause, and beginMultiTagsEvent arrives as onKVEventBegin.
		assertEquals("[[setDefaultReportPolicy, 6], [onResume, umeng-key, drateno], [onEvent, level_start], "
				+ "[onEvent, level_end, cave-2], [onEvent, buy, {item=club}], [onEventBegin, boss], [onEventEnd, boss], "
				+ "[onEventBegin, boss, t-rex], [onEventEnd, boss, t-rex], [onPause], [onKVEventBegin, raid, {cave=3}, night]]",
				MobclickAgent.calls.toString());
		// With no channel meta-data the engine's channel is drateno and the session runs on the
		// adapter's key; beginMultiTagsEvent adds no line to this log.
		assertEquals("startWithAppKey(drateno-key, 3)\nsetChannel(drateno)\n"
				+ LEVEL_IN_THE_ENGINE.replace("analytic-key", "drateno-key"),
				Yodo1AnalyticsPlatform.loadAnalyticsData("events"));
	}

	@Test
	public void theSessionStartsWithTheAnalyticsKeyOnceTheKeysAreRefreshed() throws Exception {
		// A one-element array lets the lambda set the flag.
		final boolean[] checked = new boolean[1];
		// Each of the two key requests tells the listeners; the one that brought the analytics key counts.
		Yodo1Analytics.addYodo1StatusListener(
				() -> checked[0] |= ThirdPartyKeysManager.getInstance().getKey("data_analytic") != null);
		Yodo1Analytics.onStartSession(activity);
		// Before the keys arrive a session start has no effect.
		assertFalse(Yodo1Analytics.hasStartedSession());

		Await.until(() -> checked[0]);
		Yodo1Analytics.onStartSession(activity);
		assertTrue(Yodo1Analytics.hasStartedSession());
		// Without startWithAppKey the session line carries 0 where playALevel's carries 3.
		assertEquals("setChannel(default)\nonStartSession(analytic-key, 0)",
				Yodo1AnalyticsPlatform.loadAnalyticsData("events"));
	}
}
