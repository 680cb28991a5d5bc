/*
 * Declares the operations of an encrypted file box (reading, saving with a compression mode,
 * deleting, listing, renaming and committing), plus a builder that picks the implementation. build
 * opens a directory that already has FLR.config with the read-only LockedFileRepositoryCompat.
 * Otherwise it hands the path, password and both flags to SafeBoxImpl. The setters only store
 * values, so they must all be called before build.
 */
package com.gardedor.FileSafeBox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A SafeBox interface, that wraps all operations.
 *
 */
public interface SafeBox extends Closeable {
	/**
	 * Default mode
	 */
	final static int MODE_NORMAL = 0;
	/**
	 * Using GZIP
	 */
	final static int MODE_GZIP = 1;

	/**
	 * Open file as InputStream.
	 * 
	 * @param filename
	 *            Encrypted file path
	 * @return Input stream of file.
	 * @throws IOException
	 *             Bad.
	 */
	public InputStream readFile(String filename) throws IOException;

	/**
	 * Save file as OutputStream.
	 * 
	 * @param filename
	 *            Filename
	 * @return OutputStream
	 * @throws IOException
	 *             Can't open file
	 */
	public OutputStream saveFile(String filename) throws IOException;

	/**
	 * Save file as OutputStream.
	 * 
	 * @param filename
	 *            Filename
	 * @param compressionMode
	 *            Compression mode
	 * @return OutputStream
	 * @throws IOException
	 *             Can't open file
	 */
	public OutputStream saveFile(String filename, int compressionMode) throws IOException;

	/**
	 * Removes file
	 * 
	 * @param filename
	 *            Filename to remove
	 * @return true if file was removed successfully, false otherwise
	 * @throws IOException
	 *             Bad.
	 */
	public boolean deleteFile(String filename) throws IOException;

	/**
	 * Check file existence
	 * 
	 * @param filename
	 *            Filename to check
	 * @return true if file exists, false otherwise
	 * @throws IOException
	 *             Bad.
	 */
	public boolean fileExists(String filename) throws IOException;

	/**
	 * List files
	 * 
	 * @return list of files
	 * @throws IOException
	 *             Bad.
	 */
	public String[] listFiles() throws IOException;

	/**
	 * Is read only?
	 * 
	 * @return Is read only
	 */
	public boolean isReadOnly();

	/**
	 * rename file
	 * 
	 * @param frm
	 *            the original filename
	 * @param dst
	 *            new filename
	 * @return true if succeeded rename, false otherwise
	 * @throws IOException
	 *             Bad.
	 */
	public boolean rename(String frm, String dst) throws IOException;

	/**
	 * Commit all changes
	 * 
	 * @throws IOException
	 *             Bad.
	 */
	public void commitChanges() throws IOException;

	/**
	 * SafeBoxBuilder.<br>
	 * This builder class is not thread-safe.
	 */
	public final static class SafeBoxBuilder {
		/**
		 * Fields never set stay null or false, and build passes them on without checking.
		 */
		File prof;
		String password;
		boolean readOnly, makeNew;

		public SafeBoxBuilder() {
		}

		public SafeBoxBuilder profilePath(File f) {
			prof = f;
			return this;
		}

		public SafeBoxBuilder password(String s) {
			password = s;
			return this;
		}

		public SafeBoxBuilder readOnly(boolean b) {
			readOnly = b;
			return this;
		}

		public SafeBoxBuilder makeNew(boolean b) {
			makeNew = b;
			return this;
		}

		/**
		 * Builds
		 * 
		 * @return SafeBox
		 */
		public SafeBox build() {
			// An existing FLR.config is used only when makeNew is false, and this branch ignores
			// readOnly because the compat box is always read-only.
			if (!makeNew && new File(prof, "FLR.config").exists()) {
				return new LockedFileRepositoryCompat(prof, password);
			}
			// Every other case, including a new box or a directory without FLR.config, goes to
			// SafeBoxImpl with all four settings.
			return new SafeBoxImpl(prof, password, makeNew, readOnly);
		}
	}
}
