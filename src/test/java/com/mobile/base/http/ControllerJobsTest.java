/*
 * Checks the controller jobs that both modules share, each against its own classes, through
 * ApiTestBase and ApiServer. It covers GET params and the default header, a multipart POST that
 * drops a missing file, failure codes, a session cookie kept across controllers, caching by
 * setCacheSecond and setCacheWhenNoNet, and cancel. Most tests log in first, since ApiServer
 * answers other requests with 403 until there is a session.
 */
package com.mobile.base.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The jobs that both parts offer, run against each part's own classes. */
public class ControllerJobsTest extends ApiTestBase {

	private BaseRequest profile() {
		BaseRequest request = new BaseRequest("profile");
		request.putPostParams("id", "7");
		return request;
	}

	@Test
	public void getSendsParamsAndDefaultHeaderAndHandsDataToTheProtocol() throws Exception {
		assertEquals("tester", login(controller, "tester").data().getString("user"));
		JSONObject data = get(controller, profile()).data();
		assertEquals("GET", data.getString("method"));
		// ApiServer serves under /api/, so the request name is appended to host() to give this
		// path.
		assertEquals("/api/profile", data.getString("path"));
		assertEquals("7", data.getJSONObject("query").getString("id"));
		assertEquals("test", data.getJSONObject("headers").getString("x-client"));
	}

	@Test
	public void postSendsFieldsAndFilesAndSkipsAMissingFile() throws Exception {
		login(controller, "tester");
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "12345".getBytes("UTF-8"));
		BaseRequest request = new BaseRequest("upload");
		request.putPostParams("title", "notes");
		request.putFileParams("file", file);
		request.putFileParams("missing", new File(file.getPath() + ".gone"));
		JSONObject data = post(controller, request).data();
		assertEquals("POST", data.getString("method"));
		assertEquals("notes", data.getJSONObject("form").getString("title"));
		// ApiServer reports each uploaded file's length under its file name, so 5 matches the five
		// bytes written.
		assertEquals(5, data.getJSONObject("files").getInt(file.getName()));
		// Only one file arrives: the part for the .gone path, which was never created, is expected
		// to be left out rather than failing the request.
		assertEquals(1, data.getJSONObject("files").length());
	}

	@Test
	public void failuresReachOnFailWithTheirCodes() throws Exception {
		Result noSession = get(controller, profile());
		// There is no login yet, so ApiServer answers 403, which the client is expected to report
		// as ERROR_NETWORK.
		assertEquals(BaseProtocol.ERROR_NETWORK, noSession.errorCode);

		Result emptyUser = login(controller, "");
		// ApiServer answers 200 with code 1 here, so a JSON answer with a nonzero code is expected
		// to give ERROR_JSON and carry the server's message.
		assertEquals(BaseProtocol.ERROR_JSON, emptyUser.errorCode);
		assertEquals("user is empty", emptyUser.protocol.getErrorMessage());
	}

	@Test
	public void sessionCookieIsSentLaterByANewControllerToo() throws Exception {
		login(controller, "tester");
		assertEquals("GET", get(controller, profile()).data().getString("method"));
		// A controller created after the login still gets through, so the session cookie is
		// expected to outlive any single controller instance.
		assertEquals("GET", get(prepare(new TestController()), profile()).data().getString("method"));
	}

	@Test
	public void cacheSecondAnswersTheSameRequestFromTheCache() throws Exception {
		login(controller, "tester");
		BaseRequest first = profile();
		first.setCacheSecond(60);
		BaseRequest second = profile();
		second.setCacheSecond(60);
		// count is the number of requests ApiServer has answered; an unchanged count on the second
		// call shows that call never reached the server.
		int count = get(controller, first).data().getInt("count");
		assertEquals(count, get(controller, second).data().getInt("count"));
		// Without setCacheSecond the same request goes to the server again, so the count moves on
		// by exactly one.
		assertEquals(count + 1, get(controller, profile()).data().getInt("count"));

		BaseRequest otherId = new BaseRequest("profile");
		otherId.putPostParams("id", "8");
		otherId.setCacheSecond(60);
		// A different id gives a different sign and so a different cache key, so this answer must
		// come from the server.
		assertEquals("8", get(controller, otherId).data().getJSONObject("query").getString("id"));
	}

	@Test
	public void cacheWhenNoNetFetchesOnlineAndAnswersFromTheCacheOrFailsOffline() throws Exception {
		login(controller, "tester");
		BaseRequest online = profile();
		online.setCacheWhenNoNet();
		int count = get(controller, online).data().getInt("count");

		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes ConnectivityManager report no connected network for
		// the requests that follow.
		shadowOf(manager).setActiveNetworkInfo(null);
		BaseRequest offline = profile();
		offline.setCacheWhenNoNet();
		// Offline, the answer cached by the online call with the same params comes back with its
		// original count.
		assertEquals(count, get(controller, offline).data().getInt("count"));

		BaseRequest notCached = new BaseRequest("other");
		notCached.setCacheWhenNoNet();
		assertEquals(BaseProtocol.ERROR_NETWORK, get(controller, notCached).errorCode);
		// Nothing was cached for "other", so both the offline GET and the offline POST are
		// expected to fail with ERROR_NETWORK.
		assertEquals(BaseProtocol.ERROR_NETWORK, post(controller, notCached).errorCode);
	}

	@Test
	public void cancelEndsEveryRequestInFlightWithNoCallback() throws Exception {
		login(controller, "tester");
		// A 500 ms delay keeps both requests in flight when cancel runs.
		server.setDelay(500);
		Result first = new Result();
		Result result = send(controller, 1500, wrapper -> {
			BaseClient client = controller.getBaseClientWithHeader();
			client.get(profile(), controller.new AsyncHttpResponseHandlerWrapper(first, new DataProtocol()));
			client.get(profile(), wrapper);
			client.cancel();
		});
		// send waited 1.5 s, longer than the delay, so zero calls means both callbacks were
		// dropped, not merely late.
		assertEquals(0, first.calls + result.calls);
	}
}
