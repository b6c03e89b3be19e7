/*
 * Checks login and user info for 360 and Baidu, whose adapter singletons are reset to null before
 * each test so that no account carries over. A 360 login is given the JSON held in
 * Matrix.nextResult, and the tests fill it with a code the server issued for q-42. A Baidu login
 * is expected to yield the user placed in nextUser, bd-7 named Ugga. Every response is collected
 * in one list, and next waits for the first one past those already read.
 */
package com.drateno.sns.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.drateno.Await;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsTestBase;
import com.drateno.sns.baidu.BaiduAdapter;
import com.qihoo.gamecenter.sdk.buildin.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** 360 and Baidu log in through their own SDKs' login UIs (stand-ins), 360 then through openapi.360.cn. */
@RunWith(RobolectricTestRunner.class)
public class QihooAndBaiduTest extends SnsTestBase {
	private final List<Yodo1SDKResponse> answers = new ArrayList<Yodo1SDKResponse>();
	/**
	 * Value of the static nextResult as the test found it. It is put back after each test so that
	 * later tests see the same starting reply.
	 */
	private final String loginAnswer = Matrix.nextResult;

	@Before
	public void newAdapters() throws Exception {
		ReflectionHelpers.setStaticField(QihooAdapter.class, "instance", null);
		ReflectionHelpers.setStaticField(BaiduAdapter.class, "instance", null);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		server.addSnsUser("qihoo360", "q-42", "Ogg");
		com.a.a.a_2.nextUser = new com.a.a.a.a("bd-7", "Ugga");
	}

	@After
	public void sdkLoginsBack() {
		Matrix.nextResult = loginAnswer;
		com.a.a.a_2.nextUser = null;
	}

	/**
	 * Records the current count, waits until one more response is added and returns it, so
	 * responses are read in the order they arrive.
	 */
	private Yodo1SDKResponse next() throws Exception {
		int n = answers.size();
		Await.until(() -> answers.size() > n);
		return answers.get(n);
	}

	private static String loginCode(String code) {
		// Builds a success reply with errno 0; for example, loginCode("c1") gives
		// {"errno":0,"data":{"code":"c1"}}.
		return "{\"errno\":0,\"data\":{\"code\":\"" + code + "\"}}";
	}

	@Test
	public void qihooAuthorizeThenUserInfo() throws Exception {
		// The code comes from the server's sign-in of q-42, so exchanging it must yield that
		// user's account.
		Matrix.nextResult = loginCode(server.signIn("qihoo360", "q-42"));
		SnsManager.authorize("qihoo360", answers::add);
		Yodo1SDKResponse login = next();
		assertEquals(0, login.getRequestType());
		assertEquals("q-42", ((SnsAccount) login.getParseObj()).getUserId());

		SnsManager.requestUserInfo("q-42", "qihoo360", answers::add, null);
		Yodo1SDKResponse info = next();
		KRSNSUser user = (KRSNSUser) info.getParseObj();
		assertEquals("q-42", user.getUserId());
		assertEquals("Ogg", user.getNickname());
		assertEquals("https://avatar.360.example/q-42.png", info.getResponse().getString("large_avatar_url"));

		// Another user, whose token this device does not hold, is not answered with this one.
		QihooAdapter.getInstance().requestUserInfoForUser("q-43", answers::add);
		assertFalse(next().isSuccess());
	}

	@Test
	public void qihooFailsOnACancelledLoginOrAnUnknownCode() throws Exception {
		// A non-zero errno must fail the login. The second case is a well-formed reply with a code
		// the server never issued, which must fail as well.
		Matrix.nextResult = "{\"errno\":-1}";
		SnsManager.authorize("qihoo360", answers::add);
		assertFalse(next().isSuccess());

		Matrix.nextResult = loginCode("never-issued");
		SnsManager.authorize("qihoo360", answers::add);
		assertFalse(next().isSuccess());
	}

	@Test
	public void baiduAuthorizeThenUserInfo() throws Exception {
		SnsManager.authorize("baidu", answers::add);
		Yodo1SDKResponse login = next();
		assertEquals(0, login.getRequestType());
		assertEquals("bd-7", ((SnsAccount) login.getParseObj()).getUserId());

		SnsManager.requestUserInfo("bd-7", "baidu", answers::add, null);
		assertEquals("Ugga", ((KRSNSUser) next().getParseObj()).getNickname());
	}

	@Test
	public void baiduLogsInForUserInfoAndReportsAFailedLogin() throws Exception {
		// No authorize has run yet, so the user-info request has to log in itself and still answer
		// with bd-7.
		BaiduAdapter.getInstance().requestUserInfoForUser("bd-7", answers::add);
		assertEquals("bd-7", ((KRSNSUser) next().getParseObj()).getUserId());

		BaiduAdapter.getInstance().logout();
		// After logout, with no user queued for the next login, authorize must report failure.
		com.a.a.a_2.nextUser = null;
		SnsManager.authorize("baidu", answers::add);
		assertFalse(next().isSuccess());
	}
}
