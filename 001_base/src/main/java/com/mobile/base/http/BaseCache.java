/*
 * Wraps ACache so HTTP code can read and write response bodies as strings with a lifetime in
 * seconds, and each getInstance call builds a new wrapper.
 */
package com.mobile.base.http;

import android.content.Context;

import com.mobile.base.cache.ACache;

/**
 * 请求缓存数据
 * 
 */

class BaseCache {

	private ACache aCache;

	static BaseCache getInstance(Context context) {
		return new BaseCache(context);
	}

	private BaseCache(Context context) {
		if (aCache == null) {
			aCache = ACache.get(context);
		}
	}

	public String getString(String key) {
		return aCache.getAsString(key);
	}

	public void putString(String key, String value, int second) {
		aCache.put(key, value, second);
	}

}
