/*
 * Hashes a URL plus its GET and POST parameters, each sorted by key, into an MD5 hex string, so
 * the same request gives the same string whatever order its maps hold.
 */
package com.mobile.base.http.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：url与参数按key排序后的MD5，也用作缓存key
 */
public class SignHelper {

	public static String getTokens(String url, HashMap<String, String> getParams, HashMap<String, String> postParams) {
		StringBuilder builder = new StringBuilder(url);
		appendSorted(builder, getParams);
		appendSorted(builder, postParams);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the digest as a positive number, and %032x pads it with leading zeros
			// to exactly 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void appendSorted(StringBuilder builder, HashMap<String, String> params) {
		// The '|' before each map keeps GET and POST apart: a=1 as a GET param gives "url|a=1&|",
		// but as a POST param it gives "url||a=1&".
		builder.append('|');
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
	}
}
