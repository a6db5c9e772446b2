/*
 * Tests BaseProtocol.parseFromJSON through ApiTestBase's DataProtocol. Code 0 passes "data" to
 * parseFromJSONProtocol and succeeds; another code, a missing code or a body that is not JSON
 * fails, and the subclass never sees any data.
 */
package com.mobile.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mobile.base.http.ApiTestBase.DataProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseProtocolTest {

	@Test
	public void codeZeroHandsDataToTheSubclass() throws Exception {
		DataProtocol protocol = new DataProtocol();
		assertTrue(protocol.parseFromJSON("{\"code\":0,\"data\":{\"id\":7}}"));
		assertEquals(7, protocol.json.getInt("id"));
	}

	@Test
	public void otherCodeMissingCodeOrNoJsonFail() {
		DataProtocol protocol = new DataProtocol();
		assertFalse(protocol.parseFromJSON("{\"code\":3,\"message\":\"bad id\",\"data\":{}}"));
		assertEquals("bad id", protocol.getErrorMessage());
		assertNull(protocol.json);

		DataProtocol noCode = new DataProtocol();
		assertFalse(noCode.parseFromJSON("{\"data\":{}}"));
		// Without a code, the message falls back to this fixed text rather than to anything taken
		// from the body.
		assertEquals("获取数据失败，请检查网络", noCode.getErrorMessage());
		assertNull(noCode.json);

		assertFalse(new DataProtocol().parseFromJSON("<html>502</html>"));
	}
}
