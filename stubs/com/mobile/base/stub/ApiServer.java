/*
 * Stand-in for the app's API server, which can't be had here: a small server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, started in-process by the example and the tests.
 * It answers in the JSON that BaseProtocol reads: "code", "message" and "data".
 */
package com.mobile.base.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /api/login with form field "user" starts a session (cookie "sid"); any other /api/ request
 * needs one (else HTTP 403) and gets back in "data" what arrived: method, path, query and form
 * fields, uploaded files' names and sizes, the X- headers, and "count", the requests answered.
 */
public class ApiServer implements HttpHandler {

	private static final Pattern SID = Pattern.compile("(?:^|;\\s*)sid=([^;]+)");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final HttpServer server;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger count = new AtomicInteger();
	private volatile long delayMillis;

	/** @param port 0 for a free one */
	public ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The host to hand to BaseController.setHost: request names follow it. */
	public String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	/** Holds every answer back this long, so that a request stays in flight. */
	public void setDelay(long millis) {
		delayMillis = millis;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			int answered = count.incrementAndGet();
			Thread.sleep(delayMillis);
			String path = exchange.getRequestURI().getPath();
			JSONObject form = new JSONObject();
			JSONObject files = new JSONObject();
			readBody(exchange, form, files);
			if (path.equals("/api/login") && exchange.getRequestMethod().equals("POST")) {
				String user = form.optString("user");
				if (user.isEmpty()) {
					answer(exchange, 200, new JSONObject().put("code", 1).put("message", "user is empty"));
					return;
				}
				String sid = UUID.randomUUID().toString();
				sessions.add(sid);
				exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
				answer(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("user", user)));
				return;
			}
			Matcher sid = SID.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			if (!sid.find() || !sessions.contains(sid.group(1))) {
				answer(exchange, 403, new JSONObject().put("code", 403).put("message", "no session"));
				return;
			}
			JSONObject headers = new JSONObject();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				if (header.getKey().toLowerCase().startsWith("x-")) {
					headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
				}
			}
			JSONObject data = new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
					.put("query", fields(exchange.getRequestURI().getRawQuery(), new JSONObject()))
					.put("form", form).put("files", files).put("headers", headers).put("count", answered);
			answer(exchange, 200, new JSONObject().put("code", 0).put("data", data));
		} catch (JSONException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void readBody(HttpExchange exchange, JSONObject form, JSONObject files) throws IOException, JSONException {
		// ISO-8859-1 keeps one char a byte, so a file part's length is its size in bytes
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int boundary = type.indexOf("boundary=");
		if (boundary < 0) {
			fields(body, form);
			return;
		}
		for (String part : body.split("\r?\n?--" + Pattern.quote(type.substring(boundary + 9)))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = part.substring(0, end);
			String content = part.substring(end + 4);
			Matcher name = NAME.matcher(head);
			Matcher filename = FILENAME.matcher(head);
			if (filename.find()) {
				files.put(filename.group(1), content.length());
			} else if (name.find()) {
				form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static JSONObject fields(String encoded, JSONObject into) throws JSONException {
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] keyValue = pair.split("=", 2);
				into.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return into;
	}

	private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

