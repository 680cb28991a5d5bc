package com.gardedor.FileSafeBox;

/**
 * Struct class that wraps SHA-256, SHA-1 and MD5 hashes.
 */
public class Hashes {
	/**
	 * SHA-256 hash
	 */
	public String sha256;
	/**
	 * SHA-1 hash
	 */
	public String sha1;
	/**
	 * MD5 hash
	 */
	public String md5;
}
