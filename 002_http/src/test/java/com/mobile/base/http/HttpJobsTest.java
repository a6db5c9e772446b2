/*
 * Checks the jobs that only 002_http offers, against ApiServer. A GET carries both parameter maps
 * plus a "token" equal to SignHelper.getTokens, and the protocol receives the response headers.
 * addHeader adds to the default X-Client header rather than replacing it. A 403 with no session
 * ends as ERROR_NETWORK and calls loginError.
 */
package com.mobile.base.http;

import static org.junit.Assert.assertEquals;

import com.mobile.base.http.util.SignHelper;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;

/** The jobs that only 002_http offers. */
public class HttpJobsTest extends ApiTestBase {

	static class LoginController extends TestController {
		/**
		 * Counts the loginError calls, so the test can check that exactly one happened.
		 */
		int loginErrors;

		@Override
		public void loginError() {
			loginErrors++;
		}
	}

	@Test
	public void getCarriesParamsAndTheirTokenAndHandsResponseHeadersToTheProtocol() throws Exception {
		login(controller, "tester");
		BaseRequest request = new BaseRequest("profile");
		request.putGetParams("page", "2");
		request.putPostParams("id", "7");
		Result result = get(controller, request);
		JSONObject query = result.data().getJSONObject("query");
		assertEquals("2", query.getString("page"));
		assertEquals("7", query.getString("id"));
		assertEquals(SignHelper.getTokens(server.host() + "profile", request.getParams(), request.postParams()), query.getString("token"));
		String contentType = null;
		for (Header header : result.protocol.getHeader()) {
			if (header.getName().equalsIgnoreCase("Content-Type")) {
				contentType = header.getValue();
			}
		}
		// ApiServer sets this exact Content-Type on every answer, so finding it proves the
		// response headers reached the protocol.
		assertEquals("application/json; charset=utf-8", contentType);
	}

	@Test
	public void addHeaderReachesTheServer() throws Exception {
		login(controller, "tester");
		JSONObject headers = send(controller, 5000, wrapper -> {
			BaseClient client = controller.getBaseClientWithHeader();
			client.addHeader("X-Extra", "1");
			client.get(new BaseRequest("profile"), wrapper);
		}).data().getJSONObject("headers");
		assertEquals("1", headers.getString("x-extra"));
		assertEquals("test", headers.getString("x-client"));
	}

	@Test
	public void forbiddenCallsLoginError() throws Exception {
		// No login runs in this test, and each test starts a new ApiServer with an empty session
		// set, so this request is answered with 403.
		LoginController noSession = prepare(new LoginController());
		assertEquals(BaseProtocol.ERROR_NETWORK, get(noSession, new BaseRequest("profile")).errorCode);
		assertEquals(1, noSession.loginErrors);
	}
}
