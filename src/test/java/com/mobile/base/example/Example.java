/*
 * Runs the library end to end as an app would. ApiController adds an X-Client header, and
 * DataProtocol keeps the raw "data" text. run logs in, fetches the profile twice with a 60-second
 * cache, uploads a temp file and prints each outcome. send wraps a callback and a protocol in the
 * controller's AsyncHttpResponseHandlerWrapper, starts a GET or POST, and pumps Robolectric's main
 * looper until the callback fills the line.
 */
package com.mobile.base.example;

import com.mobile.base.http.BaseController;
import com.mobile.base.http.BaseProtocol;
import com.mobile.base.http.BaseRequest;
import com.mobile.base.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's example, run under Robolectric (the Android host here) by
 * {@code mvn -q test -Dtest=Example}: an app's controller talks to the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** The app's controller: every request carries its X-Client header. */
	static class ApiController extends BaseController {
		@Override
		protected Map<String, String> getDefaultHeader() {
			Map<String, String> header = new HashMap<String, String>();
			header.put("X-Client", "example");
			return header;
		}
	}

	/** The app's protocol: keeps what the server put in "data". */
	static class DataProtocol extends BaseProtocol {
		String result;

		@Override
		public boolean parseFromJSONProtocol(String json) {
			// Keeps the text exactly as received and always reports success, so any answer with
			// code 0 reaches onSuccess.
			result = json;
			return true;
		}
	}

	@Test
	public void run() throws Exception {
		// Port 0 takes a free port, and host() then gives the base URL that matches it.
		ApiServer server = new ApiServer(0);
		ApiController controller = new ApiController();
		controller.init(RuntimeEnvironment.getApplication());
		controller.setHost(server.host());

		BaseRequest login = new BaseRequest("login");
		login.putPostParams("user", "alice");
		// The login must come first, because ApiServer answers every other request with 403 until
		// its session cookie is sent.
		send("login", controller, login, false);

		for (String label : new String[] { "profile", "profile again (from the cache)" }) {
			BaseRequest profile = new BaseRequest("profile");
			profile.putPostParams("id", "7");
			// Both passes build the same URL and params with a 60-second cache, so the second is
			// expected to come from the cache; its printed "count" then matches the first one's.
			profile.setCacheSecond(60);
			send(label, controller, profile, true);
		}

		File file = File.createTempFile("notes", ".txt");
		Files.write(file.toPath(), "hello, server".getBytes("UTF-8"));
		BaseRequest upload = new BaseRequest("upload");
		upload.putPostParams("title", "notes");
		upload.putFileParams("file", file);
		send("upload", controller, upload, false);
		server.stop();
	}

	private static void send(String label, ApiController controller, BaseRequest request, boolean get) throws InterruptedException {
		// A one-element array lets the anonymous callback hand back its text, since locals it
		// captures must be effectively final.
		final String[] line = { null };
		BaseController.BaseCallBack<DataProtocol> callback = new BaseController.BaseCallBack<DataProtocol>() {
			@Override
			public void onSuccess(DataProtocol protocol) {
				line[0] = protocol.result;
			}

			@Override
			public void onFail(DataProtocol protocol, int errorCode) {
				line[0] = "failed (" + errorCode + "): " + protocol.getErrorMessage();
			}
		};
		// The wrapper is an inner class of BaseController, so it is created through the controller
		// instance.
		BaseController.AsyncHttpResponseHandlerWrapper wrapper = controller.new AsyncHttpResponseHandlerWrapper(callback, new DataProtocol());
		if (get) {
			controller.getBaseClientWithHeader().get(request, wrapper);
		} else {
			controller.getBaseClientWithHeader().post(request, wrapper);
		}
		// the answer comes back on the main looper
		for (int i = 0; i < 500 && line[0] == null; i++) {
			// Each round runs whatever the callback posted to the main looper. 500 rounds of 10 ms
			// bound the wait near five seconds, after which null is printed.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		System.out.println(label + ": " + line[0]);
	}
}
