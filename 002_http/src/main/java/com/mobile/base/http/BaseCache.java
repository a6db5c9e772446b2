/*
 * Process-wide singleton over an ACache string store; BaseController.init must call init before
 * getString or putString, because aCache stays null until then.
 */
package com.mobile.base.http;

import android.content.Context;

import com.mobile.base.cache.ACache;

/**
 * 缓存
 */
public class BaseCache {


    private static BaseCache instance = new BaseCache();

    static BaseCache getInstance() {
        return instance;
    }

    private Context context;

    public void init(Context context){
        this.context = context;
        aCache = ACache.get(context);
    }

    private BaseCache() {
        
    }

    private ACache aCache;

    public String getString(String key) {
        return aCache.getAsString(key);
    }

    /**
     * second is passed to ACache as the entry's lifetime in seconds.
     */
    public void putString(String key, String value, int second) {
        aCache.put(key, value, second);
    }

}
