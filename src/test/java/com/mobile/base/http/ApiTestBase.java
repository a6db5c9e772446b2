/*
 * Shared fixture for the HTTP tests: each test gets a new ApiServer on a free port and a
 * TestController set up against it. send builds an AsyncHttpResponseHandlerWrapper around a
 * Result, lets the caller start a request with it, then pumps Robolectric's main looper until a
 * callback arrives or time runs out. get, post and login are built on send.
 */
package com.mobile.base.http;

import static org.junit.Assert.assertEquals;

import com.mobile.base.stub.ApiServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs the library as an app does against the API server stand-in: a controller, init, setHost,
 * and a wrapper around a callback that records what it was told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {

	protected ApiServer server;
	protected BaseController controller;

	public static class TestController extends BaseController {
		@Override
		protected Map<String, String> getDefaultHeader() {
			Map<String, String> header = new HashMap<String, String>();
			header.put("X-Client", "test");
			return header;
		}
	}

	public static class DataProtocol extends BaseProtocol {
		public JSONObject json;

		@Override
		public boolean parseFromJSONProtocol(String data) {
			// Succeeds only when the text parses as a JSON object, so a "data" holding an array or
			// a plain value makes the parse fail.
			try {
				json = new JSONObject(data);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
	}

	public static class Result implements BaseController.BaseCallBack<DataProtocol> {
		public DataProtocol protocol;
		public int calls;
		/**
		 * -1 marks that onFail has not run.
		 */
		public int errorCode = -1;

		@Override
		public void onSuccess(DataProtocol protocol) {
			this.protocol = protocol;
			calls++;
		}

		@Override
		public void onFail(DataProtocol protocol, int errorCode) {
			this.protocol = protocol;
			this.errorCode = errorCode;
			calls++;
		}

		/** The echoed "data" of a request that succeeded once. */
		public JSONObject data() {
			// These checks make a test fail clearly on a timeout (0 calls), a double callback or a
			// failure, instead of later on a null protocol.
			assertEquals("calls", 1, calls);
			assertEquals("error code", -1, errorCode);
			return protocol.json;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(0);
		// The server has to start first, because prepare calls setHost with its host.
		controller = prepare(new TestController());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Generic so tests can set up fresh controllers of their own subclasses, such as one that
	 * counts loginError calls.
	 */
	protected <T extends BaseController> T prepare(T newController) {
		newController.init(RuntimeEnvironment.getApplication());
		newController.setHost(server.host());
		return newController;
	}

	/** Hands a new wrapper to the call and waits up to millis for its callback. */
	protected Result send(BaseController with, long millis, Consumer<BaseController.AsyncHttpResponseHandlerWrapper> call) throws InterruptedException {
		Result result = new Result();
		// The wrapper is built here with Result as its callback; the caller only chooses which
		// client method receives it.
		call.accept(with.new AsyncHttpResponseHandlerWrapper(result, new DataProtocol()));
		// Stops once any callback has run or millis have passed. On timeout the Result comes back
		// with 0 calls, which data() reports.
		for (long end = System.currentTimeMillis() + millis; result.calls == 0 && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return result;
	}

	protected Result get(BaseController with, BaseRequest request) throws InterruptedException {
		return send(with, 5000, wrapper -> with.getBaseClientWithHeader().get(request, wrapper));
	}

	protected Result post(BaseController with, BaseRequest request) throws InterruptedException {
		return send(with, 5000, wrapper -> with.getBaseClientWithHeader().post(request, wrapper));
	}

	protected Result login(BaseController with, String user) throws InterruptedException {
		BaseRequest request = new BaseRequest("login");
		request.putPostParams("user", user);
		// The login goes by POST with the form field "user", which ApiServer needs in order to
		// start a session.
		return post(with, request);
	}
}
