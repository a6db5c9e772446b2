/*
 * Stores string values in files under the app's cache directory, one file per key, each holding an
 * expiry time ahead of the value. put writes the deadline in milliseconds, a newline and the
 * value. getAsString returns the value only before that deadline and deletes the file once it has
 * passed.
 */
package com.mobile.base.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件缓存：每个key一个文件，首行为过期时间（毫秒），其后为值
 */
public class ACache {

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	/**
	 * @param saveTime 保存时间，秒
	 */
	public void put(String key, String value, int saveTime) {
		// A saveTime of 60 gives now + 60000; a saveTime of 0 gives exactly now, which getAsString
		// already treats as expired because its test is strictly "less than".
		long deadline = System.currentTimeMillis() + saveTime * 1000L;
		try {
			Files.write(file(key).toPath(), (deadline + "\n" + value).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 没有或已过期时为null
	 */
	public String getAsString(String key) {
		try {
			File file = file(key);
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int newline = content.indexOf('\n');
			if (System.currentTimeMillis() < Long.parseLong(content.substring(0, newline))) {
				return content.substring(newline + 1);
			}
			// A missing file makes readAllBytes throw, so an absent key also ends at the null
			// return.
			file.delete();
		} catch (IOException e) {
			// 没有缓存
		}
		return null;
	}

	private File file(String key) throws IOException {
		// URL-encoding turns characters such as '/', '?' and '=' into escapes, so keys that
		// contain them still become single file names inside dir.
		return new File(dir, URLEncoder.encode(key, "UTF-8"));
	}
}
