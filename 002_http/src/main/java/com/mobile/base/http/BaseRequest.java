/*
 * Describes one call: the name appended to the base URL, separate query, form and file parameter
 * maps, and the cache policy that BaseClient applies. The cache type defaults to NO_CACHE, and the
 * two cache setters are the only way to change it; each also sets the lifetime.
 */
package com.mobile.base.http;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 网络请求
 * 
 */
public class BaseRequest {

	private String requestName;

	private CacheType cacheType = CacheType.NO_CACHE;

	public static final int TIME_HOUR = 3600;

	/**
	 * Thirty days in seconds: 24 * 3600 * 30 = 2,592,000.
	 */
	public static final int TIME_MONTH = 24 * 3600 * 30;

	private int cacheSecond = TIME_HOUR;

	public BaseRequest(String requestName) {
		this.requestName = requestName;
	}


	public int getCacheSecond() {
		return cacheSecond;
	}

	public String getRequestName() {
		return requestName;
	}

	private HashMap<String, String> getParams = new HashMap<String, String>();

	private HashMap<String, String> postParams = new HashMap<String, String>();

	private HashMap<String, File> fileParams = new HashMap<String, File>();

	public JSONObject jsonObject;

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public void putPostParams(String key, String value) {
		postParams.put(key, value);
	}

	/**
	 * Numbers are stored in their Java string form; for example, 2.5 becomes "2.5" and 3 becomes
	 * "3".
	 */
	public void putPostParams(String key, double value) {
		putPostParams(key, value + "");
	}

	public void putPostParams(String key, int value) {
		putPostParams(key, value + "");
	}

	public void putPostParams(String key, float value) {
		putPostParams(key, value + "");
	}

	public void putPostParams(String key, long value) {
		putPostParams(key, value + "");
	}

	public void putGetParams(String key, String value) {
		getParams.put(key, value);
	}

	public void putFileParams(String key, File file) {
		fileParams.put(key, file);
	}

	public HashMap<String, File> getFileParams() {
		return fileParams;
	}

	/**
	 * These getters return the live maps, so a caller's changes alter what BaseClient sends and
	 * signs.
	 */
	public HashMap<String, String> postParams() {
		return postParams;
	}

	public HashMap<String, String> getParams() {
		return getParams;
	}

	/**
	 * Any explicit lifetime also switches the request to TIME_CACHE; for example,
	 * setCacheSecond(600) caches for ten minutes.
	 */
	public void setCacheSecond(int second) {
		setCacheType(CacheType.TIME_CACHE);
		cacheSecond = second;
	}

	public enum CacheType {
		NO_CACHE, TIME_CACHE, CACHE_WHEN_NO_NET
	}

	private void setCacheType(CacheType cacheType) {
		this.cacheType = cacheType;
	}

	public CacheType getCacheType() {
		return cacheType;
	}

	public void setCacheWhenNoNet() {
		setCacheType(CacheType.CACHE_WHEN_NO_NET);
		// 默认缓存一个月
		cacheSecond = TIME_MONTH;
	}

}
