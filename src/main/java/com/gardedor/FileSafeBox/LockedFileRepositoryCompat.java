/*
 * Opens a repository directory read-only; the directory holds a Secret folder of encrypted files
 * and an encrypted FLR.config XML manifest. The constructor checks that layout, derives an AES key
 * and IV from the password through EncryptionManager, and parses the manifest into FileEntry
 * objects. Each FileEntry maps a virtual name to a stored file name and a decompression mode.
 * readFile looks up an entry, decrypts its stored file and unwraps it by mode, tracking each
 * stream so close can shut any left open. Every writing operation fails with
 * IllegalStateException.
 */
package com.gardedor.FileSafeBox;

import com.google.gson.Gson;
import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Compatibility with LockedFileRepository!
 */
class LockedFileRepositoryCompat implements SafeBox {
	/**
	 * Decompression modes parsed from the manifest's UsingZip text by parseModeIntoInt; an entry
	 * without that tag keeps 0, which reads back as plain decrypted data.
	 */
	private static final int MODE_INTERNAL_FALSE = 0;
	private static final int MODE_INTERNAL_TRUE = 1;
	private static final int MODE_INTERNAL_SUPER_COMPRESSION = 2;
	File baseDir, secret;
	String password;
	boolean closed;
	SafeBoxStructWrapper sbs;
	EncryptionManager em;
	Gson gson = new Gson();
	/**
	 * Holds the raw decrypted streams handed out by readFile that are still open.
	 * AutoRemoveInputStream removes each one when the caller closes it, and close() shuts whatever
	 * remains.
	 */
	Set<InputStream> streams = new HashSet<>();
	SecureRandom secr = new SecureRandom();
	LZ4Factory lz4;
	LZ4FastDecompressor lz4dcmp;

	/**
	 * Checks run in order: the path must exist, be a directory, and contain both Secret and
	 * FLR.config, and any failure is an IllegalArgumentException. em and the LZ4 decompressor are
	 * set before readManifest because the manifest is decrypted with em.
	 */
	public LockedFileRepositoryCompat(File prof, String pass) {
		super();

		if (!prof.exists()) {
			throw new IllegalArgumentException(prof + " not found.");
		}

		if (prof.isFile()) {
			throw new IllegalArgumentException(prof + " is a file, not a directory.");
		}

		baseDir = prof;
		password = pass;

		closed = false;

		if (!(secret = new File(prof, "Secret")).exists()) {
			throw new IllegalArgumentException("The directory is not a SafeBox directory.");
		}

		if (!new File(prof, "FLR.config").exists()) {
			throw new IllegalArgumentException("Config not found!");
		}

		em = new EncryptionManager(pass);

		lz4 = LZ4Factory.fastestInstance();
		lz4dcmp = lz4.fastDecompressor();
		readManifest();
	}

	@Override
	public void close() throws IOException {
		// A second close fails here with IllegalStateException rather than doing nothing.
		checkClosed();
		closed = true;
		closeAll(streams);
	}

	/**
	 * Closes all streams, throwing the first failure with the others suppressed.
	 */
	static void closeAll(Set<? extends Closeable> streams) throws IOException {
		// Every stream is tried even after a failure, and which failure is thrown first follows
		// the set's iteration order, which a HashSet does not fix.
		List<IOException> ts = new ArrayList<>();
		for (Closeable c : streams) {
			try {
				c.close();
			} catch (IOException e) {
				ts.add(e);
			}
		}
		if (!ts.isEmpty()) {
			IOException e = ts.remove(0);
			for (IOException er : ts) {
				e.addSuppressed(er);
			}
			throw e;
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean rename(String frm, String dst) throws IOException {
		// checkReadOnly always throws, so on an open box this and every other writing method ends
		// in IllegalStateException.
		checkClosed();
		checkReadOnly();
		return false;
	}

	@Override
	public InputStream readFile(String filename) throws IOException {
		checkClosed();
		// The name is normalized the same way manifest names were, so "/docs//x.txt" finds the
		// entry stored as "docs/x.txt".
		filename = fixFilename(filename);
		if (!fileExists(filename)) {
			throw new IllegalArgumentException(filename + " not exists.");
		}
		FileEntry fe = getFileEntry(filename);
		InputStream data = new FileInputStream(new File(secret, fe.actualFilename));
		// Decryption always wraps the raw file; the mode only decides what is unwrapped on top of
		// it.
		data = new CipherInputStream(data, em.createBoxDecryptCipher());
		switch (fe.mode) {
		case MODE_INTERNAL_FALSE:
			break;
		case MODE_INTERNAL_TRUE:
			// Only the first zip entry is read: getNextEntry positions the stream at that entry's
			// data, and nothing here moves past it.
			data = new ZipInputStream(data);
			((ZipInputStream) data).getNextEntry();
			break;
		case MODE_INTERNAL_SUPER_COMPRESSION:
			// Three layers are undone outermost first (deflate, then gzip, then LZ4 blocks), so
			// the stored data must have been built in the reverse order.
			data = new InflaterInputStream(data);
			data = new GZIPInputStream(data);
			data = new LZ4BlockInputStream(data, lz4dcmp);
			break;
		default:
			// An unrecognized mode closes the decrypting stream before failing, so the file handle
			// is not left open.
			data.close();
			throw new IllegalArgumentException();
		}
		// The inner stream is tracked rather than the wrapper. close() can then shut it directly
		// without going through AutoRemoveInputStream, which would remove it from the set while
		// closeAll iterates that set.
		streams.add(data);
		return new AutoRemoveInputStream(data);
	}

	@Override
	public OutputStream saveFile(String filename) throws IOException {
		checkClosed();
		checkReadOnly();
		return null;
	}

	@Override
	public OutputStream saveFile(String filename, int mode) throws IOException {
		checkClosed();
		checkReadOnly();
		return null;
	}

	@Override
	public boolean deleteFile(String filename) throws IOException {
		checkClosed();
		checkReadOnly();
		return false;
	}

	@Override
	public boolean fileExists(String filename) throws IOException {
		checkClosed();
		filename = fixFilename(filename);
		// Linear scan over all entries; the comparison is case-sensitive and relies on names
		// having been normalized during parsing.
		for (FileEntry fe : sbs.getEntries()) {
			if (fe.filename.equals(filename)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String[] listFiles() throws IOException {
		checkClosed();
		// Collecting names into a set drops duplicates, because the entry set keys on FileEntry
		// identity and can hold two entries with the same filename. The order of the returned
		// array is unspecified.
		Set<String> files = new HashSet<>();
		for (FileEntry fe : sbs.getEntries()) {
			files.add(fe.filename);
		}
		return files.toArray(new String[files.size()]);
	}

	@Override
	public void commitChanges() throws IOException {
		checkClosed();
	}

	private String getActualFilename(String fn) {
		for (FileEntry fe : sbs.getEntries()) {
			if (fe.filename.equals(fn)) {
				return fe.actualFilename;
			}
		}
		return null;
	}

	private FileEntry getFileEntry(String fn) {
		// Returns the first match in the set's iteration order, or null when nothing matches.
		for (FileEntry fe : sbs.getEntries()) {
			if (fe.filename.equals(fn)) {
				return fe;
			}
		}
		return null;
	}

	private FileEntry newFileEntry() {
		FileEntry fe = new FileEntry();
		fe.actualFilename = "";
		return fe;
	}

	/**
	 * Turns backslashes into slashes, collapses repeated slashes, and strips leading and trailing
	 * ones; for example "\a//b/" becomes "a/b". The collapse loops because one replace pass turns
	 * "////" only into "//".
	 */
	static String fixFilename(String s) {
		s = s.replace('\\', '/');
		while (s.indexOf("//") != -1) {
			s = s.replace("//", "/");
		}
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private void checkReadOnly() {
		throw new IllegalStateException("This SafeBox is read-only.");
	}

	private void checkClosed() {
		if (closed) {
			throw new IllegalStateException("This SafeBox was closed.");
		}
	}

	static class SafeBoxStruct {
		/**
		 * Entries
		 */
		public FileEntry[] entries;
		/**
		 * Class version
		 */
		public int version;
	}

	/**
	 * Holds a SafeBoxStruct in mutable form: entries move from the array into a HashSet so the
	 * parser can add to them. rebuild turns them back into an array whose order is unspecified.
	 */
	static class SafeBoxStructWrapper {
		int version;
		Set<FileEntry> entries;

		public SafeBoxStructWrapper(SafeBoxStruct sbs) {
			version = sbs.version;
			entries = new HashSet<>();
			entries.addAll(Arrays.asList(sbs.entries));
		}

		/**
		 * @return the version
		 */
		public int getVersion() {
			return version;
		}

		/**
		 * @return the entries
		 */
		public Set<FileEntry> getEntries() {
			return entries;
		}

		public SafeBoxStruct rebuild() {
			SafeBoxStruct sbs = new SafeBoxStruct();
			sbs.entries = entries.toArray(new FileEntry[entries.size()]);
			sbs.version = version;
			return sbs;
		}
	}

	/**
	 * Matching ignores case, so "true" and "TRUE" both give MODE_INTERNAL_TRUE. Any other text
	 * throws, and readManifest reports that as a broken config.
	 */
	private int parseModeIntoInt(String value) {
		if ("True".equalsIgnoreCase(value)) {
			return MODE_INTERNAL_TRUE;
		}
		if ("False".equalsIgnoreCase(value)) {
			return MODE_INTERNAL_FALSE;
		}
		if ("SuperCompression".equalsIgnoreCase(value)) {
			return MODE_INTERNAL_SUPER_COMPRESSION;
		}
		throw new IllegalArgumentException("This LockedFileRepository is invalid, or created by modified version.");
	}

	/**
	 * Streams the decrypted manifest through an XML pull parser. stack holds the names of the five
	 * known tags currently open, and objStack holds the FileEntry being built. Text goes to
	 * whichever of VirtualFile, UsingZip or RealFile is innermost, and a closing FileEntry moves
	 * the finished entry into sbs. Text directly under FileEntry or LockedFileRepository, such as
	 * indentation, matches none of these tags and is ignored.
	 */
	private void readManifest() {
		InputStream data = null;
		Reader r = null;
		try {
			data = new FileInputStream(new File(baseDir, "FLR.config"));
			data = new CipherInputStream(data, em.createBoxDecryptCipher());
			r = new InputStreamReader(data);
			r = new BufferedReader(r);
			SafeBoxStruct s = new SafeBoxStruct();
			s.entries = new FileEntry[0];
			s.version = 0;
			// Starting from an empty wrapper gives the parser a mutable set to add entries to;
			// version stays 0.
			sbs = new SafeBoxStructWrapper(s);
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = xppf.newPullParser();
			xpp.setInput(r);
			int eventType = xpp.getEventType();
			Stack<String> stack = new Stack<>();
			Stack<Object> objStack = new Stack<>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// Do nothing
				} else if (eventType == XmlPullParser.START_TAG) {
					String elementName = xpp.getName();

					if (elementName.equals("LockedFileRepository")) {
						stack.push(elementName);
					}
					if (elementName.equals("FileEntry")) {
						stack.push(elementName);
						objStack.push(newFileEntry());
					}
					if (elementName.equals("VirtualFile")) {
						stack.push(elementName);
					}
					if (elementName.equals("UsingZip")) {
						stack.push(elementName);
					}
					if (elementName.equals("RealFile")) {
						stack.push(elementName);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String elementName = xpp.getName();

					// Only the tags that were pushed are popped, which keeps stack in step with
					// the known elements still open; unknown tags touch neither stack.
					if (elementName.equals("LockedFileRepository")
							| elementName.equals("FileEntry")
							| elementName.equals("VirtualFile")
							| elementName.equals("UsingZip")
							| elementName.equals("RealFile")
							) {
						stack.pop();
					}
					if (elementName.equals("FileEntry")) {
						FileEntry fe = (FileEntry) objStack.pop();
						sbs.entries.add(fe);
					}
				} else if (eventType == XmlPullParser.TEXT) {
					String text = xpp.getText();
					// Text outside every known tag makes peek throw on an empty stack, and so does
					// a value tag outside FileEntry when objStack is peeked; either ends parsing
					// as a broken config.
					String latestTag = stack.peek();
					if (latestTag.equals("VirtualFile")) {
						FileEntry fe = (FileEntry) objStack.peek();
						fe.filename = fixFilename(text);
					}
					if (latestTag.equals("UsingZip")) {
						FileEntry fe = (FileEntry) objStack.peek();
						fe.mode = parseModeIntoInt(text);
					}
					if (latestTag.equals("RealFile")) {
						FileEntry fe = (FileEntry) objStack.peek();
						fe.actualFilename = text;
					}
				}
				eventType = xpp.next();
			}
		} catch (Throwable e) {
			try {
				r.close();
			} catch (Throwable ee) {
			}
			try {
				data.close();
			} catch (Throwable ee) {
			}
			throw new IllegalArgumentException("Can't open the SafeBox: wrong password or broken config.", e);
		}
		try {
			r.close();
		} catch (Throwable e) {
		}
		try {
			data.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * Entry
	 */
	static class FileEntry {
		String filename;
		String actualFilename;
		/**
		 * Compression mode
		 *
		 */
		int mode;

		public FileEntry() {
		}
	}

	/**
	 * Derives the AES key and IV once, from the password alone, and builds a fresh Cipher on every
	 * call because each stream needs its own cipher state.
	 */
	static class EncryptionManager {
		byte[] boxKeyCache, boxIVCache;
		String password;

		public EncryptionManager(String password) {
			this.password = password;
			boxKeyCache = createBoxKey();
			boxIVCache = createBoxIv();
		}

		public Cipher createBaseCipher() {
			try {
				return Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				throw new RuntimeException("AES not implemented", e);
			}
		}

		/**
		 * create Box key from key
		 * 
		 * @return Box key
		 */
		private byte[] createBoxKey() {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("SHA-256 not implemented", e);
			}
			// The key is the SHA-256 digest of the UTF-8 password, 32 bytes long, so the cipher
			// runs AES-256.
			return md.digest(password.getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * create Box IV from key
		 * 
		 * @return Box IV
		 */
		private byte[] createBoxIv() {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("SHA-256 not implemented", e);
			}
			byte[] dig;
			try {
				// The IV is SHA-256 applied twice to the reversed password (for example, "abc" is
				// hashed as "cba"), then cut to its first 16 bytes, the AES block size.
				dig = md.digest(md.digest(reverseString(password).getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 not implemented", e);
			}
			byte[] result = new byte[16];
			for (int i = 0; i < result.length; i++) {
				result[i] = dig[i];
			}
			return result;
		}

		private String reverseString(String s) {
			char[] buf = new char[s.length()];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = s.charAt(s.length() - i - 1);
			}
			return new String(buf);
		}

		/**
		 * @return Box encryption Cipher
		 */
		public Cipher createBoxEncryptCipher() {
			Cipher c = createBaseCipher();
			try {
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(boxKeyCache, "AES"), new IvParameterSpec(boxIVCache));
			} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
				throw new RuntimeException("Bug in library", e);
			}
			return c;
		}

		/**
		 * @return Box decryption Cipher
		 */
		public Cipher createBoxDecryptCipher() {
			Cipher c = createBaseCipher();
			try {
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(boxKeyCache, "AES"), new IvParameterSpec(boxIVCache));
			} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
				throw new RuntimeException("Bug in library", e);
			}
			return c;
		}
	}

	/**
	 * Closing the wrapper closes the decrypting stream and removes it from streams, so the set
	 * only ever holds streams the caller has not yet closed.
	 */
	class AutoRemoveInputStream extends FilterInputStream {
		public AutoRemoveInputStream(InputStream is) {
			super(is);
		}

		@Override
		public void close() throws IOException {
			super.close();
			streams.remove(in);
		}
	}
}
