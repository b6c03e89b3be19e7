package com.drateno.kryptanium;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.drateno.Await;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.sdk.yoping.CommunityManager;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.tab.TabManager;
import com.share.android.res.ResourceIds;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The game's start, the stand-in server and the window's views, for the tests of the community's screens. */
public abstract class CommunityTestBase {
	protected StandInServer server;
	protected Yodo1UnitySupportActivity activity;
	/**
	 * The listener's expand and collapse calls in order; tests compare its text, such as "[expand,
	 * collapse]".
	 */
	protected final List<String> heard = new ArrayList<String>();
	/** The rewards the game was last handed. */
	protected ArrayList<KryptaniumRewardItem> dispatched;

	protected final Kryptanium.Listener listener = new Kryptanium.Listener() {
		public void kryptaniumViewDidExpand() {
			heard.add("expand");
		}

		public void kryptaniumViewDidCollapse() {
			heard.add("collapse");
		}

		// Replaced on each dispatch, never appended to; a test sets it back to null to see that a
		// later claim hands nothing.
		public void kryptaniumDidDispatchRewards(ArrayList<KryptaniumRewardItem> rewards) {
			dispatched = rewards;
		}
	};

	@Before
	public void setUp() throws Exception {
		// UserManager outlives a test and keeps the user in its first app's storage: each test gets a new one.
		ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
		// The server holds the app, its analytics key, the game and the head image before any test
		// starts the game.
		server = StandInServer.start();
		server.addApp("game-key", "game-secret");
		server.addKey("game-key", false, "data_analytic", "analytic-key", "analytic-secret", "");
		server.game.addGame("game-key", "Caveman Smash", "http://game.example/download");
		// A relative path: the tests must run from the module's root.
		server.putImage("/img/head.png", Files.readAllBytes(Paths.get("src/main/res/drawable/drateno_logo.png")));
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// The login is cleared and the frame removed, and the queued main-thread work run, while
		// the server still answers.
		UserManager.getInstance().setLoginUser(null);
		Kryptanium.remove();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		// The managers are singletons that outlive a test: each test starts with new ones.
		ReflectionHelpers.setStaticField(KryptaniumFeatureManager.class, "sDisabledFeatures", 0L);
		ReflectionHelpers.setStaticField(CommunityManager.class, "instance", null);
		ReflectionHelpers.setStaticField(CommunityManager.class, "isLoading", false);
		ReflectionHelpers.setStaticField(CommunityManager.class, "handler", null);
		ReflectionHelpers.setStaticField(CommunityManager2.class, "instance", null);
		ReflectionHelpers.setStaticField(CommunitySettings.class, "instance", null);
	}

	/** The game's part: start, the frame on the bottom edge, then resume and a frame of its loop. */
	protected void startTheGame() throws Exception {
		Kryptanium.startWithAppKey(activity, "game-key", "game-secret");
		Kryptanium.addToView(Kryptanium.LabelAlignment.Bottom, 0.5f, listener);
		// The open handle appears only once addToView's work is done; resume and the frame come
		// after it.
		Await.until(() -> view("drateno_yoping_handle_open") != null);
		Kryptanium.onResume(activity);
		Kryptanium.update();
		// The game counts as started once it has asked for its config.
		Await.until(() -> server.game.requests.contains("game/general/config"));
	}

	protected View view(String name) {
		// Null when the window holds no view of this name; tests rely on that after remove.
		return activity.getWindow().getDecorView().findViewById(ResourceIds.getIdId(activity, name));
	}

	protected void tap(String handle) {
		FrameHandle.tap(view(handle));
	}

	protected CommunityPage tabPage() {
		return TabManager.getInstance().getCurrentPage().getPage();
	}

	/** Opens the window and taps the tab indicator at this index. */
	protected void openTab(int index) {
		// The window opens first; the indicator exists only then.
		tap("drateno_yoping_handle_open");
		((ViewGroup) view("drateno_yoping_tabpage_indicator_parentview")).getChildAt(index).performClick();
		// The page switch is posted, so it runs here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logged in, as a login leaves it. */
	protected void logIn(JSONObject user) throws Exception {
		CommunitySettings.getInstance().setAlwaysSendMessage(true);
		UserManager.getInstance().setLoginUser(UserModel2.fromJson(user));
	}
}
