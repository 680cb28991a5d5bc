/*
 * Checks that HashCaluclateOutputStream passes every written byte on to its target and keeps the
 * SHA-256, SHA-1 and MD5 of those bytes in Hashes as lowercase hex. The hashes are already current
 * after flush and are unchanged by a repeated close.
 */
package com.gardedor.FileSafeBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.junit.Test;

public class HashCaluclateOutputStreamTest {
	static void assertHashes(String text, Hashes hashes) throws GeneralSecurityException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(data), 64), hashes.sha256);
		assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(data), 40), hashes.sha1);
		assertEquals(hex(MessageDigest.getInstance("MD5").digest(data), 32), hashes.md5);
	}

	static String hex(byte[] digest, int length) {
		// Zero-padding to the digest's hex length keeps leading zero bytes, which BigInteger would
		// otherwise drop.
		return String.format("%0" + length + "x", new BigInteger(1, digest));
	}

	@Test
	public void hashesExactlyTheBytesWrittenAfterFlushAndClose() throws IOException, GeneralSecurityException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		Hashes hashes = new Hashes();
		HashCaluclateOutputStream os = new HashCaluclateOutputStream(target, hashes);
		os.write('a');
		os.write("bc".getBytes(StandardCharsets.UTF_8));
		os.flush();
		assertHashes("abc", hashes);
		// Offset 1 and length 3 write only "def", so the x bytes must reach neither the hash nor
		// the target.
		os.write("xdefx".getBytes(StandardCharsets.UTF_8), 1, 3);
		os.close();
		os.close();
		assertHashes("abcdef", hashes);
		assertArrayEquals("abcdef".getBytes(StandardCharsets.UTF_8), target.toByteArray());
	}
}
