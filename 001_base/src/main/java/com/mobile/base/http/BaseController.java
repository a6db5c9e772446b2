/*
 * Holds the context and one BaseClient shared by every request the subclass sends, and supplies
 * the response handler that turns raw bodies into parsed BaseProtocol objects for a BaseCallBack.
 * init must run before setHost or either getBaseClientWithHeader method, and those methods replace
 * the client's whole header map before handing it out. Subclasses supply the default header map.
 */
package com.mobile.base.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;

/**
 * 处理了Session
 */
public abstract class BaseController {
	/** log tag */
	private static final String TAG = BaseController.class.getSimpleName();
	/**
	 * 全局上下文
	 */
	private Context context;

	private BaseClient baseClient;

	public void init(Context context) {
		this.context = context;
		baseClient = new BaseClient(context);
	}

	public void setHost(String host) {
		baseClient.setHost(host);
	}

	/* 为某个网络请求设定Header */
	public BaseClient getBaseClientWithHeader(BaseRequest request) {
		baseClient.setHeader(request.header);
		return baseClient;
	}

	/* 所有网络请求总Header */
	public BaseClient getBaseClientWithHeader() {
		baseClient.setHeader(getDefaultHeader());
		return baseClient;
	}

	protected abstract Map<String, String> getDefaultHeader();

	/**
	 * 回调函数
	 * 
	 * @param <T>
	 */
	public static interface BaseCallBack<T extends BaseProtocol> {

		/** 请求成功返回 */
		public void onSuccess(T result);

		/** 请求失败返回 */
		public void onFail(T result, int errorCode);
	}


	/**
	 * Inner, not static, so it reaches the controller's context and client; it must be created
	 * through a controller instance.
	 */
	public class AsyncHttpResponseHandlerWrapper extends AsyncHttpResponseHandler {

		/**
		 * Stays empty unless BaseClient calls recordCacheKey, and an empty key means onSuccess
		 * stores nothing.
		 */
		private String cacheKey = "";
		private int second = BaseRequest.TIME_HOUR;
		private BaseProtocol protocol;
		private BaseCallBack callback;

		public void setCacheKey(String cacheKey) {
			this.cacheKey = cacheKey;
		}

		public void setCacheSecond(int second) {
			this.second = second;
		}

		public AsyncHttpResponseHandlerWrapper(BaseCallBack callback, BaseProtocol protocol) {
			this.protocol = protocol;
			this.callback = callback;
		}

		/**
		 * Returns false on a parse failure so BaseClient can treat the entry as a miss and fall
		 * back to the network.
		 */
		public boolean successFromCache(String body) {
			if (protocol.parseFromJSON(body)) {
				callback.onSuccess(protocol);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cookies are saved before the body is handled, so they persist even if parsing fails.
			saveCookies();
			String body = null;
			try {
				body = new String(responseBody, "UTF-8");
				Log.d(TAG, body);
				if (!TextUtils.isEmpty(cacheKey)) {
					BaseCache.getInstance(context).putString(cacheKey, body, second);
				}
			} catch (UnsupportedEncodingException e) {
				callback.onFail(protocol, BaseProtocol.ERROR_OTHER);
				e.printStackTrace();
			}

			// The callback sees the parse result, so a success HTTP status with a non-zero code in
			// the body reaches onFail as ERROR_JSON.
			if (protocol.parseFromJSON(body)) {
				callback.onSuccess(protocol);
			} else {
				callback.onFail(protocol, BaseProtocol.ERROR_JSON);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Status, headers and error are all mapped to ERROR_NETWORK, including the offline
			// cache miss that BaseClient reports with status 0.
			callback.onFail(protocol, BaseProtocol.ERROR_NETWORK);
			Log.d(TAG, "file statusCode = " + statusCode);
		}

	}

	/**
	 * Sets a new PersistentCookieStore on the client of the latest request only.
	 */
	private void saveCookies() {
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		baseClient.setCookieStore(myCookieStore);
	}

	public Context getContext() {
		return context;
	}
}
