/*
 * Passes every written byte to the wrapped stream and feeds the same bytes to SHA-256, SHA-1 and
 * MD5 digests, storing lowercase hex results in a caller-supplied Hashes object. flush publishes
 * the hashes of everything written so far and leaves the digests running. close finalizes the
 * digests, writes the final values and drops the Hashes reference, so any later close returns at
 * once.
 */
package com.gardedor.FileSafeBox;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * OutputStream that calculates SHA-256, SHA-1 and MD5 on writing
 * 
 * @see FilterOutputStream
 *
 */
public class HashCaluclateOutputStream extends FilterOutputStream {
	MessageDigest sha256, sha1, md5;
	Hashes hash;

	/**
	 * All three digests are obtained up front, so a missing algorithm fails construction with an
	 * unchecked exception instead of failing mid-write.
	 */
	public HashCaluclateOutputStream(OutputStream os, Hashes hash) {
		super(os);
		this.hash = hash;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA-256 not implemented", e);
		}
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA-1 not implemented", e);
		}
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 not implemented", e);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		sha256.update(b, off, len);
		sha1.update(b, off, len);
		md5.update(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		super.write(b);
		sha256.update((byte) b);
		sha1.update((byte) b);
		md5.update((byte) b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
		sha256.update(b);
		sha1.update(b);
		md5.update(b);
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		try {
			// digest copies, so that writing can go on after a flush
			hash.sha256 = hexDump(((MessageDigest) sha256.clone()).digest());
			hash.sha1 = hexDump(((MessageDigest) sha1.clone()).digest());
			hash.md5 = hexDump(((MessageDigest) md5.clone()).digest());
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("MessageDigest clone not implemented", e);
		}
	}

	@Override
	public void close() throws IOException {
		if (hash == null) {
			return;
		}
		super.close();
		hash.sha256 = hexDump(sha256.digest());
		hash.sha1 = hexDump(sha1.digest());
		hash.md5 = hexDump(md5.digest());
		hash = null;
		md5 = sha1 = sha256 = null;
	}

	/**
	 * Each byte widens to a sign-extended int, so the masks are what keep digits in range: byte
	 * 0xFF becomes -1, and both (-1 >> 4) & 0x0F and -1 & 0x0F give 15, which appends "ff".
	 */
	private String hexDump(byte[] by) {
		StringBuilder sb = new StringBuilder();
		for (int b : by) {
			sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}
}
