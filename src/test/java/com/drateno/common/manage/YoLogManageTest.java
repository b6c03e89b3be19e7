/*
 * Drives one log upload from start to finish under Robolectric. It builds the game activity and
 * makes the shadowed ConnectivityManager report an active Wi-Fi connection. It then initialises
 * Yodo1SDK and writes a JSON config under external storage that names the upload URL and an end
 * time. Finally it calls YoLogManage.uploadLog and checks the first log the server recorded,
 * reading fields from its header and content sections. A StandInServer is started before each test
 * and stopped after it.
 */
package com.drateno.common.manage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.drateno.Await;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.sdk.Yodo1SDK;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class YoLogManageTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void uploadLogPostsTheEncodedLogToTheConfiguredServer() throws Exception {
		Yodo1UnitySupportActivity activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
		// the device is on Wi-Fi, as a phone names it
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection so that getTypeName() gives "WIFI". The assertion
		// below expects the upload to report this as lowercase "wifi".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		// init runs before uploadLog because the header's drateno_app_key is expected to carry the
		// key passed here, "game-key".
		Yodo1SDK.init(activity, "game-key", "game-secret");
		// uploadLog is expected to read this path below external storage. mkdirs creates the
		// missing log/config folders first, or the FileWriter would fail.
		File config = new File(Environment.getExternalStorageDirectory(), "drateno/log/config/default.txt");
		config.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(config);
		// server_url points the upload at the test server. end_time is 3600000 ms, one hour, after
		// the current time.
		writer.write(new JSONObject().put("server_url", StandInServer.LOG_UPLOAD_URL)
				.put("end_time", System.currentTimeMillis() + 3600000).toString());
		writer.close();

		YoLogManage.uploadLog();
		// uploadLog may return before anything is posted, so the test polls until the server holds
		// a log. Without the wait, get(0) could hit an empty list.
		Await.until(() -> !server.uploadedLogs.isEmpty());

		JSONObject log = server.uploadedLogs.get(0);
		assertEquals("game-key", log.getJSONObject("header").getString("drateno_app_key"));
		assertEquals("com.galvetia.cavemansmash", log.getJSONObject("header").getString("package_name"));
		assertEquals("wifi", log.getJSONObject("content").getJSONObject("device_info")
				.getJSONObject("network_type").getString("value"));
		assertEquals("1.0", log.getJSONObject("content").getJSONObject("app_info")
				.getJSONObject("app_version").getString("value"));
	}
}
