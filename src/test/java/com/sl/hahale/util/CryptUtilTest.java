/*
 * Checks that CryptUtil's AES output differs from its input, decrypts back through both decrypt
 * methods, and that decryptAES gives null for text that is not cipher text.
 */
package com.sl.hahale.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CryptUtilTest {

	@Test
	public void roundTripsTextAndRefusesWhatItCannotDecrypt() {
		CryptUtil crypt = CryptUtil.getInstance();
		String text = "{\"title\":\"哈哈乐 joke\"}";
		String sealed = crypt.encryptAES(text);
		assertNotEquals(text, sealed);
		assertEquals(text, crypt.decryptAES(sealed));
		assertEquals(text, crypt.decryptAES_Utf(sealed));
		assertNull(crypt.decryptAES("not cipher text"));
	}
}
