package com.drateno.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drateno.Await;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.UrlBuilder;
import com.drateno.sdk.Yodo1ErrorCode;
import com.drateno.sdk.Yodo1SDK;
import com.drateno.sdk.Yodo1SDKResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {
	/**
	 * A one-slot array so the callback lambda can hand its response back to the test thread.
	 */
	private final Yodo1SDKResponse[] answer = new Yodo1SDKResponse[1];

	@Before
	public void setUp() {
		// The SDK is initialized before each test so that `UrlBuilder` and the dispatcher have an
		// activity and keys to work with.
		Yodo1SDK.init(Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get(), "k", "s");
	}

	private void send(String path) throws Exception {
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl(path));
		// Request type 9102 must come back unchanged on the response, and the callback stores
		// whichever response arrives.
		request.configure(9102, null, r -> answer[0] = r);
		RequestDispatcher.getInstance().execute(request);
		Await.until(() -> answer[0] != null);
	}

	@Test
	public void anErrorEnvelopeFailsWithItsCodeAndText() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			send("app/sns_appkeys.json?access_token=expired");
		} finally {
			server.stop();
		}
		assertFalse(answer[0].isSuccess());
		assertEquals(9102, answer[0].getRequestType());
		assertEquals(Yodo1ErrorCode.DRATENO_ERRORCODE_INVALID_ACCESSTOKEN, answer[0].getErrorCode());
		assertEquals("invalid access token", answer[0].getMessage());
		// An invalid-token error is also reported through `isTokenLose`.
		assertTrue(answer[0].isTokenLose());
	}

	@Test
	public void noAnswerFailsWithConnectFailed() throws Exception {
		send("app/sns_appkeys.json");
		assertFalse(answer[0].isSuccess());
		assertEquals(Yodo1ErrorCode.ERRORCODE_CONNECT_FAILED, answer[0].getErrorCode());
	}
}
