/*
 * Sends GET, POST, PUT and DELETE requests to the host prefix joined with the request name. Each
 * method copies the request's parameter maps into RequestParams and appends a sign query
 * parameter, which SignHelper computes from the URL and both string maps. For GET and POST it also
 * consults BaseCache according to the request's CacheType. Every request gets a new BaseHttpClient
 * carrying a PersistentCookieStore and the headers last set through setHeader, so host and headers
 * must be set before sending. Responses go to the AsyncHttpResponseHandlerWrapper, which writes
 * the body to the cache only when recordCacheKey has given it a key.
 */
package com.mobile.base.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.mobile.base.http.util.NetworkUtil;
import com.mobile.base.http.util.SignHelper;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.client.CookieStore;

/**
 * 保存了Cookie
 */
public class BaseClient {

	private String tag = "BaseClient";

	/**
	 * Client of the most recent request, replaced on each send, so setCookieStore needs at least
	 * one request to have been built first.
	 */
	private BaseHttpClient client;

	/** Every client made, held until it has nothing in flight, so that cancel() reaches them all. */
	private Set<BaseHttpClient> clients = Collections.newSetFromMap(new WeakHashMap<BaseHttpClient, Boolean>());

	/**
	 * Concatenated directly before each request name with no separator added, e.g. host "h/api/"
	 * and name "user" give "h/api/user"; empty until setHost.
	 */
	private String baseUrl = "";
	private Context context;

	void setHost(String host) {
		this.baseUrl = host;
	}

	public BaseClient(Context context) {
		this.context = context;
	}

	/**
	 * Headers for the clients built from now on; setHeader replaces the whole map rather than
	 * merging, so headers from an earlier map do not carry over.
	 */
	Map<String, String> header = new HashMap<String, String>();

	void setHeader(Map<String, String> header) {
		this.header = header;
	}

	/**
	 * Builds a fresh client for every request and replaces this.client, so
	 * setCookieStore() acts only on the client of the latest request. Headers
	 * come from the map last passed to setHeader, and a null map adds none.
	 */
	private BaseHttpClient getDefaultHttpClient(String requestName) {
		this.client = new BaseHttpClient();
		clients.add(client);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		client.setCookieStore(myCookieStore);

		if (header != null) {
			System.out.println(header.size());
			for (String headerKey : header.keySet()) {
				String headerValue = header.get(headerKey);
				client.addHeader(headerKey, headerValue);
			}
		}

		return this.client;
	}

	public void get(BaseRequest request, final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		String urlFull = baseUrl + request.getRequestName();
		Log.d(tag, "get : " + urlFull);
		get(urlFull, request, asyncHttpResponseHandlerWrapper);
	}

	public void post(BaseRequest request, final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		String urlFull = baseUrl + request.getRequestName();
		Log.d(tag, "post: " + urlFull);
		post(urlFull, request, asyncHttpResponseHandlerWrapper);
	}

	/**
	 * 
	 * @param asyncHttpResponseHandlerWrapper
	 * @param cacheToken
	 * @return 是否从缓存中获取到数据
	 */
	private boolean requestFromCache(final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper, String cacheToken) {
		boolean success = false;
		// A stored empty string counts as a miss without calling the wrapper; a stored body that
		// fails to parse also returns false, so the caller goes to the network.
		String value = BaseCache.getInstance(context).getString(cacheToken);
		if (!TextUtils.isEmpty(value)) {
			success = asyncHttpResponseHandlerWrapper.successFromCache(value);
		}
		return success;
	}

	/**
	 * Without this call the wrapper keeps an empty key and a successful response is never written
	 * to the cache.
	 */
	void recordCacheKey(BaseRequest request, BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper, String cacheToken) {
		asyncHttpResponseHandlerWrapper.setCacheKey(cacheToken);
		asyncHttpResponseHandlerWrapper.setCacheSecond(request.getCacheSecond());
	}

	/**
	 * Cancels through every client still held in the weak set, including ones from earlier
	 * requests, not only the latest.
	 */
	public void cancel() {
		for (BaseHttpClient each : clients) {
			each.cancelAllRequests(true);
		}
	}

	/**
	 * Both the GET and the POST maps are sent as query parameters of the GET; if a key is in both,
	 * the POST value is put last.
	 */
	public void get(String url, BaseRequest request, final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		BaseHttpClient client = getDefaultHttpClient(request.getRequestName());
		RequestParams params = new RequestParams();
		if (request.getParams().size() > 0) {
			for (String key : request.getParams().keySet()) {
				String value = request.getParams().get(key);
				params.put(key, value);
				Log.d(tag, "get : params" + key + "," + value);
			}
		}

		if (request.postParams().size() > 0) {
			for (String key : request.postParams().keySet()) {
				String value = request.postParams().get(key);
				params.put(key, value);
				Log.d(tag, "post : params" + key + "," + value);
			}
		}

		// The sign is computed from the URL before sign itself is appended, and file parameters
		// never take part.
		String token = SignHelper.getTokens(url, request.getParams(), request.postParams());

		/**
		 * 拼接url后面的参
		 */
		String symbol = "&";
		// E.g. "h/a?x=1" gets "&sign=..." while "h/a" gets "?sign=...".
		if (!url.contains("?")) {
			symbol = "?";
		}
		url += symbol + "sign=" + token;
		Log.d(tag, url);

		// The same URL and parameters give the same token, so repeated identical requests share
		// one cache entry.
		String cacheToken = token + request.getRequestName();
		switch (request.getCacheType()) {
		case TIME_CACHE:
			// A hit answers from the cache and sends nothing; on a miss the key is recorded first
			// so the network response refreshes the entry.
			boolean cached = requestFromCache(asyncHttpResponseHandlerWrapper, cacheToken);
			if (cached) {
				return;
			} else {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheToken);
				client.get(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			return;
		case NO_CACHE:
			// No key is recorded here, so the response is never cached.
			client.get(context, url, params, asyncHttpResponseHandlerWrapper);
			return;
		case CACHE_WHEN_NO_NET:
			// When offline only the cache is read. If it misses, onFail reports a network error.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				if (!requestFromCache(asyncHttpResponseHandlerWrapper, cacheToken)) {
					asyncHttpResponseHandlerWrapper.onFailure(0, null, null, null);
				}
			} else {
				// While online this mode always goes to the network and rewrites the entry, so the
				// cache is read only when offline.
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheToken);
				client.get(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Only the POST map is sent, as body parameters; the GET map feeds the sign but is not sent,
	 * and no cache mode is applied.
	 */
	public void delete(BaseRequest request, final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		BaseHttpClient client = getDefaultHttpClient(request.getRequestName());
		String url = baseUrl + request.getRequestName();
		RequestParams params = new RequestParams();

		if (request.postParams().size() > 0) {
			for (String key : request.postParams().keySet()) {
				String value = request.postParams().get(key);
				params.put(key, value);
				Log.d(tag, "delete : params" + key + "," + value);
			}
		}

		String token = SignHelper.getTokens(url, request.getParams(), request.postParams());

		/**
		 * 拼接url后面的参
		 */
		String symbol = "&";
		if (!url.contains("?")) {
			symbol = "?";
		}
		url += symbol + "sign=" + token;
		Log.d(tag, url);
		// Headers are passed as null here because the client already carries the headers added in
		// getDefaultHttpClient.
		client.delete(context, url, null, params, asyncHttpResponseHandlerWrapper);
	}

	/**
	 * Like delete: the POST map is sent, the GET map only affects the sign, and no cache mode is
	 * applied.
	 */
	public void put(BaseRequest request, final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		String url = baseUrl + request.getRequestName();
		BaseHttpClient client = getDefaultHttpClient(request.getRequestName());
		RequestParams params = new RequestParams();

		if (request.postParams().size() > 0) {
			for (String key : request.postParams().keySet()) {
				String value = request.postParams().get(key);
				params.put(key, value);
				Log.d(tag, "put : params" + key + "," + value);
			}
		}

		String token = SignHelper.getTokens(url, request.getParams(), request.postParams());

		/**
		 * 拼接url后面的参
		 */
		String symbol = "&";
		if (!url.contains("?")) {
			symbol = "?";
		}
		url += symbol + "sign=" + token;
		Log.d(tag, url);
		client.put(context, url, params, asyncHttpResponseHandlerWrapper);
	}

	public void post(String url, BaseRequest request, final BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		BaseHttpClient client = getDefaultHttpClient(request.getRequestName());
		RequestParams params = new RequestParams();

		if (request.postParams().size() > 0) {
			for (String key : request.postParams().keySet()) {
				String value = request.postParams().get(key);
				params.put(key, value);
				Log.d(tag, "post : params" + key + "," + value);
			}
		}

		if (request.getFileParams().size() > 0) {
			for (String key : request.getFileParams().keySet()) {
				try {
					// A file that cannot be opened is skipped after logging, and the request is
					// still sent without it.
					params.put(key, request.getFileParams().get(key));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		String token = SignHelper.getTokens(url, request.getParams(), request.postParams());

		/**
		 * 拼接url后面的参
		 */
		String symbol = "&";
		if (!url.contains("?")) {
			symbol = "?";
		}
		url += symbol + "sign=" + token;
		Log.d(tag, url);

		String cacheToken = token + request.getRequestName();
		switch (request.getCacheType()) {
		case TIME_CACHE:
			boolean cached = requestFromCache(asyncHttpResponseHandlerWrapper, cacheToken);
			if (cached) {
				return;
			} else {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheToken);
				client.post(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			return;
		case NO_CACHE:
			client.post(context, url, params, asyncHttpResponseHandlerWrapper);
			return;
		case CACHE_WHEN_NO_NET:
			if (!NetworkUtil.isNetworkAvailable(context)) {
				if (!requestFromCache(asyncHttpResponseHandlerWrapper, cacheToken)) {
					asyncHttpResponseHandlerWrapper.onFailure(0, null, null, null);
				}
			} else {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheToken);
				client.post(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Acts only on the client built for the latest request.
	 */
	void setCookieStore(CookieStore cookieStore) {
		client.setCookieStore(cookieStore);
	}
}
