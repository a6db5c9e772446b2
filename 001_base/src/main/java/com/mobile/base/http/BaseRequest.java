/*
 * Describes one request: the name appended to the host, GET, POST and file parameter maps, an
 * optional header map, and a cache mode with a lifetime in seconds that BaseClient reads. Setting
 * a lifetime or choosing offline caching switches the mode, and the last of those calls wins.
 */
package com.mobile.base.http;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class BaseRequest {

	/**
	 * NO_CACHE is the default, so nothing is cached unless setCacheSecond or setCacheWhenNoNet is
	 * called.
	 */
	public enum CacheType {
		NO_CACHE, TIME_CACHE, CACHE_WHEN_NO_NET,
	}
	
	public static final int TIME_HOUR = 3600;
	/**
	 * 30 × 24 × 3600 = 2,592,000 seconds.
	 */
	public static final int TIME_MONTH = 30 * 24 * 3600;

	private CacheType cacheType = CacheType.NO_CACHE;

	// 缓存的时间,秒为单位,默认缓存1个小时
	private int cacheSecond = TIME_HOUR;

	/**
	 * BaseController.getBaseClientWithHeader(request) installs this exact map on the shared
	 * client.
	 */
	public HashMap<String, String> header = new HashMap<String, String>();
    
	public BaseRequest(String requestName) {
		this.requestName = requestName;
	}
	
	public void setHeader(HashMap<String, String> header) {
		this.header = header;
	}

	public int getCacheSecond() {
		return cacheSecond;
	}

	private String requestName;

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

	/**
	 * Repeating a key overwrites its value; the numeric overloads below convert with string
	 * concatenation, e.g. 3 becomes "3" and 1.5 becomes "1.5".
	 */
	public void putPostParams(String key, String value) {
		postParams.put(key, value);
	}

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

	public void putFileParams(String key, File value) {
		fileParams.put(key, value);
	}

	public HashMap<String, File> getFileParams() {
		return fileParams;
	}

	/**
	 * Returns the live map, so changes made through it affect what is sent and signed.
	 */
	public HashMap<String, String> postParams() {
		return this.postParams;
	}

	public HashMap<String, String> getParams() {
		return this.getParams;
	}

	/**
	 * Also switches the mode to TIME_CACHE, so calling setCacheWhenNoNet afterwards resets both
	 * the mode and the lifetime.
	 */
	public void setCacheSecond(int second) {
		setCacheType(CacheType.TIME_CACHE);
		this.cacheSecond = second;
	}

	private void setCacheType(CacheType cacheType) {
		this.cacheType = cacheType;
	}

	public CacheType getCacheType() {
		return cacheType;
	}

	/**
	 * Sets the lifetime to a month, so a response cached while online can be served while offline
	 * for up to that long.
	 */
	public void setCacheWhenNoNet() {
		setCacheType(CacheType.CACHE_WHEN_NO_NET);
		this.cacheSecond = TIME_MONTH;
	}

}
