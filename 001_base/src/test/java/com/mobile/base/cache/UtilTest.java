/*
 * Tests SignHelper.getTokens and ACache together, since the sign also serves as the cache key. The
 * sign test checks that reordering parameters keeps the same sign, while changing one value or the
 * URL changes it. The cache test stores two values in a Robolectric application's cache directory
 * and reads them back.
 */
package com.mobile.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.mobile.base.http.util.SignHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** The sign, which is also the cache key, and the cache that keeps answers under it. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private static HashMap<String, String> params(String... keysAndValues) {
		// LinkedHashMap keeps insertion order, so the calls with swapped arguments really hand
		// over maps in different orders.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	public void signIgnoresParamOrderButNotValues() {
		String sign = SignHelper.getTokens("h/a", params("a", "1", "b", "2"), params("c", "3", "d", "4"));
		assertEquals(sign, SignHelper.getTokens("h/a", params("b", "2", "a", "1"), params("d", "4", "c", "3")));
		assertNotEquals(sign, SignHelper.getTokens("h/a", params("a", "1", "b", "2"), params("c", "3", "d", "5")));
		assertNotEquals(sign, SignHelper.getTokens("h/b", params("a", "1", "b", "2"), params("c", "3", "d", "4")));
	}

	@Test
	public void cacheKeepsAValueForItsLifetimeOnly() {
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		cache.put("ab12user/info?x=1&y=2", "{\"code\":0}", 60);
		// A lifetime of 0 seconds puts the deadline at the current millisecond, so the read that
		// follows already finds this entry expired.
		cache.put("ab12user/info?x=1&y=3", "other", 0);
		assertEquals("{\"code\":0}", cache.getAsString("ab12user/info?x=1&y=2"));
		assertNull(cache.getAsString("ab12user/info?x=1&y=3"));
		// No file was ever written for this key, so this covers the missing-file path.
		assertNull(cache.getAsString("absent"));
	}
}
