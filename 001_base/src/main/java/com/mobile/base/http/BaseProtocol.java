/*
 * Base for response models. parseFromJSON reads the envelope fields code, message and data, and
 * passes data to the subclass's parseFromJSONProtocol only when code is 0.
 */
package com.mobile.base.http;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class BaseProtocol implements IParseFormJSON {
	//关于Response的处理
	public static String TAG = "protocol";

	public static final int SUCCESS = 0;
	public static final int ERROR_NETWORK = 1;
	public static final int ERROR_JSON = 2;
	public static final int ERROR_OTHER = -100;

	public int status;
	private String errMessage;
	protected String data;

	private Header[] header;

	/**
	 * Falls back to a fixed network message when the server sent no message.
	 */
	public String getErrorMessage() {
		String errorMessage = "获取数据失败，请检查网络";
		if (!TextUtils.isEmpty(errMessage)) {
			errorMessage = errMessage;
		}
		return errorMessage;
	}

	public void setHeader(Header[] header) {
		this.header = header;
	}

	public Header[] getHeader() {
		return header;
	}

	public abstract boolean parseFromJSONProtocol(String json);

	@Override
	public boolean parseFromJSON(String body) {
		try {
			Log.d(TAG, body);
			JSONObject jsonObject = new JSONObject(body);
			// A missing code becomes -1, so the response is treated as failed.
			status = jsonObject.optInt("code", -1);

			errMessage = jsonObject.optString("message");
			// Kept as a string: an object arrives as its JSON text and a missing field as an empty
			// string.
			data = jsonObject.optString("data");

			boolean success;

			// 错误常量
			switch (status) {
			case SUCCESS:
				success = parseFromJSONProtocol(data);
				break;
			default:
				success = false;
				break;
			}
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
