/*
 * Checks that text containing a non-ASCII character comes back unchanged after EncryptionUtils
 * encrypts and then decrypts it with the same key.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EncryptionUtilsTest {
	private static final String KEY = "a-test-key-of-24-bytes!!";

	@Test
	public void encryptThenDecryptGivesTheTextBack() throws Exception {
		final String encrypted = EncryptionUtils.encrypt("geheim wachtwoord é", KEY);
		// The encrypted form must differ from the input.
		assertNotEquals("geheim wachtwoord é", encrypted);
		assertEquals("geheim wachtwoord é", EncryptionUtils.decrypt(encrypted, KEY));
	}
}
