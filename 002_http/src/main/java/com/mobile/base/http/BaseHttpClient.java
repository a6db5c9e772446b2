package com.mobile.base.http;

import com.loopj.android.http.AsyncHttpClient;

/**
 * 网络请求客户端
 * 
 */
public class BaseHttpClient extends AsyncHttpClient {

}
