/*
 * Wires a BaseClient and the shared BaseCache to an Android context and turns asynchronous HTTP
 * responses into BaseCallBack results. Subclasses supply default headers, which
 * getBaseClientWithHeader installs before each use, and may override loginError to react to 403
 * responses. The inner handler caches raw response text when a cache key was set, parses it into
 * the caller's BaseProtocol and reports success or failure. Cached text goes through the same
 * parsing, but a parse failure there stays silent.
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
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;

/**
 * 控制器基类
 * 
 */
public abstract class BaseController {

    private static final String TAG = BaseController.class.getSimpleName();

    /**
     * Must run before any request, because it supplies the context used for cookie stores, network
     * checks and the shared cache.
     */
    public void init(Context context){
        this.context = context;
        baseClient.init(context);
        BaseCache.getInstance().init(context);
    }

    public void setHost(String host) {
        baseClient.setHost(host);
    }

    private BaseClient baseClient = new BaseClient();

    private Context context;

    /**
     * Each call installs a fresh getDefaultHeader result, replacing any header map set before.
     */
    public BaseClient getBaseClientWithHeader() {
        baseClient.setHeader(getDefaultHeader());
        return baseClient;
    }

    protected abstract Map<String, String> getDefaultHeader();

    public interface BaseCallBack<T extends BaseProtocol> {
        void onSuccess(T protocol);

        void onFail(T protocol, int errorCode);
    }

    /**
     * 请求回调包装类
     */
    public class AsyncHttpResponseHandlerWrapper extends AsyncHttpResponseHandler {

        private BaseProtocol protocol;

        private BaseCallBack callback;

        /**
         * An empty key means nothing is cached; BaseClient sets it only for TIME_CACHE requests
         * and for CACHE_WHEN_NO_NET requests made while online.
         */
        private String cacheKey = "";

        /**
         * Lifetime in seconds of the stored entry, one hour unless recordCacheKey passes the
         * request's value.
         */
        private int second = BaseRequest.TIME_HOUR;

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
         * 缓存失败不触发回调
         */
        public boolean successFromCache(String str) {
            if (protocol.parseFromJSON(str)) {
                callback.onSuccess(protocol);
                return true;
            }
            return false;
        }

        /**
         * Cookies are handled first, and the text is cached before parsing, so a body that later
         * fails to parse is still stored.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

            saveCookies();

            String result = null;
            try {
                result = new String(bytes, "UTF-8");
                Log.d(TAG, result);
                if (!TextUtils.isEmpty(cacheKey)) {
                    BaseCache.getInstance().putString(cacheKey, result, second);
                }

            } catch (UnsupportedEncodingException e) {
                callback.onFail(protocol, 5);
                e.printStackTrace();
            }
            protocol.setHeader(headers);
            if (protocol.parseFromJSON(result)) {
                callback.onSuccess(protocol);
            } else {
                callback.onFail(protocol, BaseProtocol.ERROR_JSON);
            }
        }

        /**
         * Every failure, including the status-0 offline case from BaseClient, reaches onFail with
         * ERROR_NETWORK before a 403 triggers loginError.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            callback.onFail(protocol, BaseProtocol.ERROR_NETWORK);

            if (statusCode == 403) {
                loginError();
            }

            Log.d(TAG, "file statusCode = " + statusCode);
        }
    }

    /**
     * 登录错误
     */
    public void loginError() {
    }

    /**
     * 保存cookie
     */
    private void saveCookies() {
        // Puts a new persistent cookie store on the latest client, then logs the cookie names
        // found in the context it held.
        HttpContext httpContext = baseClient.getHttpContext();
        // 客户端自身的cookie管理
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        // 设置客户端cookie管理，而不是getHttpContent
        baseClient.setCookieStore(myCookieStore);

        CookieStore cookieStore = (CookieStore) httpContext.getAttribute("http.cookie-store");
        if (cookieStore != null) {
            for (Cookie c : cookieStore.getCookies()) {
                // 只记录名称，不记录cookie值
                Log.d(TAG, c.getName());
            }
        } else {
            Log.d(TAG, "cookies is null");
        }
    }

}
