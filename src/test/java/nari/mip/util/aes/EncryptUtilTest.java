/*
 * Checks that EncryptUtil's encrypt and decrypt round-trip a mixed ASCII and Chinese string.
 */
package nari.mip.util.aes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;

import nari.mip.util.PlatformTestCase;

import org.junit.Test;

public class EncryptUtilTest extends PlatformTestCase {
	@Test
	public void decryptGivesBackWhatEncryptHid() throws Exception {
		String cipherText = EncryptUtil.encrypt("cht12345 口令");
		assertNotEquals("cht12345 口令", cipherText);
		// The ciphertext must not show the ASCII part of the plaintext.
		assertFalse(cipherText.contains("cht12345"));
		assertEquals("cht12345 口令", EncryptUtil.decrypt(cipherText));
		// main is also run with no arguments, and the test only requires that it throws nothing.
		EncryptUtil.main(new String[0]);
	}
}
