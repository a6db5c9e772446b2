/*
 * Checks the request jobs that only 001_base offers, against ApiServer after a login. A GET
 * carries both parameter maps plus a "sign", PUT sends the POST params as a form, DELETE sends
 * them in the query without the GET ones, and a header map set on the request replaces the
 * controller's default header.
 */
package com.mobile.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mobile.base.http.util.SignHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The jobs that only 001_base offers. */
public class BaseJobsTest extends ApiTestBase {

	private BaseRequest profile() {
		BaseRequest request = new BaseRequest("profile");
		request.putGetParams("page", "2");
		request.putPostParams("id", "7");
		return request;
	}

	@Test
	public void getCarriesGetAndPostParamsAndTheirSign() throws Exception {
		login(controller, "tester");
		BaseRequest request = profile();
		JSONObject query = get(controller, request).data().getJSONObject("query");
		assertEquals("2", query.getString("page"));
		assertEquals("7", query.getString("id"));
		// The expected sign is built from host() plus the request name and both maps, so the
		// client must build its URL and sign the same way.
		assertEquals(SignHelper.getTokens(server.host() + "profile", request.getParams(), request.postParams()), query.getString("sign"));
	}

	@Test
	public void putAndDeleteSendThePostParams() throws Exception {
		login(controller, "tester");
		JSONObject put = send(controller, 5000, wrapper -> controller.getBaseClientWithHeader().put(profile(), wrapper)).data();
		assertEquals("PUT", put.getString("method"));
		assertEquals("7", put.getJSONObject("form").getString("id"));
		JSONObject delete = send(controller, 5000, wrapper -> controller.getBaseClientWithHeader().delete(profile(), wrapper)).data();
		assertEquals("DELETE", delete.getString("method"));
		assertEquals("7", delete.getJSONObject("query").getString("id"));
		// page exists only as a GET param, so its absence shows that DELETE leaves the GET params
		// out.
		assertFalse(delete.getJSONObject("query").has("page"));
	}

	@Test
	public void perRequestHeaderReplacesTheDefaultOne() throws Exception {
		login(controller, "tester");
		BaseRequest request = profile();
		request.header.put("X-Trace", "abc");
		JSONObject headers = send(controller, 5000, wrapper -> controller.getBaseClientWithHeader(request).get(request, wrapper)).data().getJSONObject("headers");
		assertEquals("abc", headers.getString("x-trace"));
		// x-client comes from TestController's default header. Its absence shows that
		// getBaseClientWithHeader(request) uses the request's header instead of adding to the
		// default one.
		assertFalse(headers.has("x-client"));
	}
}
