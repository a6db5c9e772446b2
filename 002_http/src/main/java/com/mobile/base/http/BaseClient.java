/*
 * Builds and sends signed GET and POST requests, choosing per request between the network and the
 * BaseCache string cache. Each send creates a fresh BaseHttpClient that carries a persistent
 * cookie store and the current headers, and tracks it weakly so cancel can reach it. Both paths
 * append a SignHelper token to baseUrl plus the request name, and they key the cache on that token
 * plus the name. init must run first, because the context feeds cookies, network checks and
 * requests.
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
import org.apache.http.protocol.HttpContext;

/**
 * 网络请求客户端
 */
public class BaseClient {

	/**
	 * Holds only the client created last; getHttpContext and setCookieStore act on it.
	 */
	private BaseHttpClient client;

	// 每个请求一个客户端，请求未结束前保留，cancel时全部取消
	private Set<BaseHttpClient> clients = Collections.newSetFromMap(new WeakHashMap<BaseHttpClient, Boolean>());

	private String tag = "BaseClient";

	private String baseUrl = "http://203.0.113.10/api/";

	/**
	 * Copied onto each new client; setHeader replaces the whole map, and addHeader recreates it if
	 * it is null.
	 */
	Map<String, String> header = new HashMap<>();

	private Context context;

	public void init(Context context) {
		this.context = context;
	}

	void setHost(String host) {
		this.baseUrl = host;
	}

	void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public void addHeader(String key, String value) {
		if (header == null) {
			header = new HashMap<String, String>();
		}
		header.put(key, value);
	}

	/**
	 * Each call builds and registers a new client, so a header added later reaches only requests
	 * started afterwards.
	 */
	private BaseHttpClient getDefaultHttpClient(String requestName) {
		client = new BaseHttpClient();
		clients.add(client);
		// 客户端自身的cookie管理
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		// 设置客户端cookie管理，而不是getHttpContent
		client.setCookieStore(myCookieStore);
		if (header != null) {
			for (String key : header.keySet()) {
				String value = header.get(key);
				client.addHeader(key, value);
			}
		}
		return client;
	}

	public void get(BaseRequest request, BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		String url = baseUrl + request.getRequestName();

		Log.d(tag, "get : " + url);
		get(url, request, asyncHttpResponseHandlerWrapper);
	}

	public void post(BaseRequest request, BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		String url = baseUrl + request.getRequestName();

		Log.d(tag, "post: " + url);
		post(url, request, asyncHttpResponseHandlerWrapper);
	}

	/**
	 * True only when a non-empty cached string was parsed and onSuccess has already fired;
	 * otherwise the caller goes to the network.
	 */
	private boolean requestFromCache(BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper, String cacheKey) {
		boolean successFromCache = false;
		String result = BaseCache.getInstance().getString(cacheKey);
		if (!TextUtils.isEmpty(result)) {
			successFromCache = asyncHttpResponseHandlerWrapper.successFromCache(result);
		}
		return successFromCache;
	}

	/**
	 * A later network success is then stored under cacheKey for the request's cacheSecond.
	 */
	public void recordCacheKey(BaseRequest request, BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper, String cacheKey) {
		asyncHttpResponseHandlerWrapper.setCacheKey(cacheKey);
		asyncHttpResponseHandlerWrapper.setCacheSecond(request.getCacheSecond());
	}

	/**
	 * Interrupts running requests on every client the weak set still holds.
	 */
	public void cancel() {
		for (BaseHttpClient each : clients) {
			each.cancelAllRequests(true);
		}
	}

	/**
	 * Query and body parameters merge into one RequestParams; when a key is shared, the body value
	 * wins because it is put second.
	 */
	public void get(String url, BaseRequest request, BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		BaseHttpClient baseHttpClient = getDefaultHttpClient(request.getRequestName());
		RequestParams params = new RequestParams();
		if (request.getParams().size() > 0) {
			for (String getParamsKey : request.getParams().keySet()) {
				params.put(getParamsKey, request.getParams().get(getParamsKey));
			}
		}
		if (request.postParams().size() > 0) {
			for (String postParamsKey : request.postParams().keySet()) {
				params.put(postParamsKey, request.postParams().get(postParamsKey));
			}
		}

		// Signing uses the URL before the token is appended.
		String token = SignHelper.getTokens(url, request.getParams(), request.postParams());

		String divider;
		// For example, list becomes list?token=T, while list?a=1 becomes list?a=1&token=T.
		if (url.contains("?")) {
			divider = "&";
		} else {
			divider = "?";
		}

		url = url + divider + "token=" + token;

		// For example, token abc with name list gives the key abclist.
		String cacheKey = token + request.getRequestName();

		// NO_CACHE fetches without recording a key, so nothing is stored. TIME_CACHE answers from
		// the cache when it can. CACHE_WHEN_NO_NET reads the cache only when offline and reports
		// status 0 if nothing usable exists; when online it always fetches and refreshes the
		// entry.
		switch (request.getCacheType()) {
		case TIME_CACHE:
			if (!requestFromCache(asyncHttpResponseHandlerWrapper, cacheKey)) {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheKey);
				baseHttpClient.get(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			break;
		case NO_CACHE:
			baseHttpClient.get(context, url, params, asyncHttpResponseHandlerWrapper);
			break;
		case CACHE_WHEN_NO_NET:
			if (!NetworkUtil.isNetworkAvailable(context)) {
				if (!requestFromCache(asyncHttpResponseHandlerWrapper, cacheKey)) {
					asyncHttpResponseHandlerWrapper.onFailure(0, null, null, null);
				}
			} else {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheKey);
				baseHttpClient.get(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			break;

		}
	}

	/**
	 * Only body and file parameters go into the form, though query parameters still enter the
	 * token.
	 */
	public void post(String url, BaseRequest request, BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper) {
		BaseHttpClient baseHttpClient = getDefaultHttpClient(request.getRequestName());
		RequestParams params = new RequestParams();
		if (request.postParams().size() > 0) {
			for (String postParamsKey : request.postParams().keySet()) {
				params.put(postParamsKey, request.postParams().get(postParamsKey));
			}
		}

		if (request.getFileParams().size() > 0) {
			for (String fileParamsKey : request.getFileParams().keySet()) {
				// A file that cannot be opened is logged and skipped, and the request still goes
				// out.
				try {
					params.put(fileParamsKey, request.getFileParams().get(fileParamsKey));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		String token = SignHelper.getTokens(url, request.getParams(), request.postParams());

		String divider;
		if (url.contains("?")) {
			divider = "&";
		} else {
			divider = "?";
		}

		url = url + divider + "token=" + token;

		String cacheKey = token + request.getRequestName();

		switch (request.getCacheType()) {
		case TIME_CACHE:
			if (!requestFromCache(asyncHttpResponseHandlerWrapper, cacheKey)) {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheKey);
				baseHttpClient.post(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			break;
		case NO_CACHE:
			baseHttpClient.post(context, url, params, asyncHttpResponseHandlerWrapper);
			break;
		case CACHE_WHEN_NO_NET:
			if (!NetworkUtil.isNetworkAvailable(context)) {
				if (!requestFromCache(asyncHttpResponseHandlerWrapper, cacheKey)) {
					asyncHttpResponseHandlerWrapper.onFailure(0, null, null, null);
				}
			} else {
				recordCacheKey(request, asyncHttpResponseHandlerWrapper, cacheKey);
				baseHttpClient.post(context, url, params, asyncHttpResponseHandlerWrapper);
			}
			break;

		}

	}

	/**
	 * Needs at least one prior request, because client is assigned only in getDefaultHttpClient.
	 */
	public HttpContext getHttpContext() {
		return client.getHttpContext();
	}

	public void setCookieStore(CookieStore cookieStore) {
		client.setCookieStore(cookieStore);
	}

}
