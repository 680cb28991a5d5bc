/*
 * Keeps a password-protected file store in a directory: each stored file is a randomly named
 * encrypted body under Secret, and an encrypted JSON manifest (SafeBox.config) maps user names to
 * body names and compression modes. The constructor checks the directory, then either writes an
 * empty manifest or decrypts and parses the existing one into sbs, which all later calls read and
 * edit in memory. Streams handed out by readFile and saveFile are registered in streams so close()
 * can finish any still open; name changes reach disk only through commitChanges.
 */
package com.gardedor.FileSafeBox;

import static com.gardedor.FileSafeBox.LockedFileRepositoryCompat.closeAll;
import static com.gardedor.FileSafeBox.LockedFileRepositoryCompat.fixFilename;

import com.gardedor.FileSafeBox.LockedFileRepositoryCompat.EncryptionManager;
import com.gardedor.FileSafeBox.LockedFileRepositoryCompat.FileEntry;
import com.gardedor.FileSafeBox.LockedFileRepositoryCompat.SafeBoxStruct;
import com.gardedor.FileSafeBox.LockedFileRepositoryCompat.SafeBoxStructWrapper;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * SafeBox in a directory: encrypted files in "Secret", and an encrypted JSON
 * manifest that maps their names.
 */
class SafeBoxImpl implements SafeBox {
	File secret, manifest;
	boolean closed, readOnly;
	SafeBoxStructWrapper sbs;
	EncryptionManager em;
	Gson gson = new Gson();
	/**
	 * Holds the inner streams that are still open; the AutoRemove wrappers take themselves out on
	 * close, and close() shuts whatever remains.
	 */
	Set<Closeable> streams = new HashSet<>();
	SecureRandom secr = new SecureRandom();

	public SafeBoxImpl(File prof, String pass, boolean makeNew, boolean readOnly) {
		secret = new File(prof, "Secret");
		manifest = new File(prof, "SafeBox.config");
		this.readOnly = readOnly;
		em = new EncryptionManager(pass);

		// mkdirs also creates the profile folder and its parents, so a new box may point at a
		// missing folder; it runs before the checks below, which then fail only if creation
		// failed.
		if (makeNew) {
			secret.mkdirs();
		}

		if (!prof.exists()) {
			throw new IllegalArgumentException(prof + " not found.");
		}

		if (prof.isFile()) {
			throw new IllegalArgumentException(prof + " is a file, not a directory.");
		}

		if (!secret.exists()) {
			throw new IllegalArgumentException("The directory is not a SafeBox directory.");
		}

		if (!makeNew && !manifest.exists()) {
			throw new IllegalArgumentException("Config not found!");
		}

		try {
			if (makeNew) {
				SafeBoxStruct s = new SafeBoxStruct();
				s.entries = new FileEntry[0];
				sbs = new SafeBoxStructWrapper(s);
				// The manifest is written at once, so a fresh box can be reopened even without
				// commitChanges; an existing SafeBox.config is overwritten with an empty list.
				writeManifest();
			} else {
				try (Reader r = new InputStreamReader(
						new CipherInputStream(new FileInputStream(manifest), em.createBoxDecryptCipher()),
						StandardCharsets.UTF_8)) {
					sbs = new SafeBoxStructWrapper(gson.fromJson(r, SafeBoxStruct.class));
				}
			}
		} catch (IOException | RuntimeException e) {
			// Decryption and parse failures are not told apart, so any failure reading the
			// manifest ends in this one message.
			throw new IllegalArgumentException("Can't open the SafeBox: wrong password or broken config.", e);
		}
	}

	@Override
	public void close() throws IOException {
		// A second close throws here, because closed is already set.
		checkClosed();
		closed = true;
		closeAll(streams);
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean rename(String frm, String dst) throws IOException {
		checkClosed();
		checkReadOnly();
		FileEntry fe = getFileEntry(fixFilename(frm));
		dst = fixFilename(dst);
		// Renaming to the same name also fails, because dst then finds the source entry itself;
		// only the in-memory entry changes, and the body file keeps its name.
		if (fe == null || getFileEntry(dst) != null) {
			return false;
		}
		fe.filename = dst;
		return true;
	}

	@Override
	public InputStream readFile(String filename) throws IOException {
		checkClosed();
		filename = fixFilename(filename);
		FileEntry fe = getFileEntry(filename);
		if (fe == null) {
			throw new IllegalArgumentException(filename + " not exists.");
		}
		// The chain is file, then decryption, then gunzip for MODE_GZIP, the reverse of the chain
		// in saveFile.
		InputStream data = new FileInputStream(new File(secret, fe.actualFilename));
		data = new CipherInputStream(data, em.createBoxDecryptCipher());
		if (fe.mode == MODE_GZIP) {
			data = new GZIPInputStream(data);
		}
		// The inner stream is registered, and the wrapper's close removes that same object.
		streams.add(data);
		return new AutoRemoveInputStream(data);
	}

	@Override
	public OutputStream saveFile(String filename) throws IOException {
		return saveFile(filename, MODE_NORMAL);
	}

	@Override
	public OutputStream saveFile(String filename, int mode) throws IOException {
		checkClosed();
		checkReadOnly();
		if (mode != MODE_NORMAL && mode != MODE_GZIP) {
			throw new IllegalArgumentException("Unknown compression mode: " + mode);
		}
		filename = fixFilename(filename);
		FileEntry fe = getFileEntry(filename);
		// An existing name keeps its body file, which FileOutputStream truncates, so re-saving
		// overwrites instead of adding a second body; the mode is updated either way.
		if (fe == null) {
			fe = new FileEntry();
			fe.filename = filename;
			// 128 random bits in hex give a body name of at most 32 characters, because leading
			// zeros are dropped.
			fe.actualFilename = new BigInteger(128, secr).toString(16);
			sbs.getEntries().add(fe);
		}
		fe.mode = mode;
		OutputStream data = new FileOutputStream(new File(secret, fe.actualFilename));
		data = new CipherOutputStream(data, em.createBoxEncryptCipher());
		if (mode == MODE_GZIP) {
			data = new GZIPOutputStream(data);
		}
		streams.add(data);
		return new AutoRemoveOutputStream(data);
	}

	@Override
	public boolean deleteFile(String filename) throws IOException {
		checkClosed();
		checkReadOnly();
		FileEntry fe = getFileEntry(fixFilename(filename));
		if (fe == null) {
			return false;
		}
		sbs.getEntries().remove(fe);
		// The entry is already gone from memory even when this returns false because the body
		// could not be deleted.
		return new File(secret, fe.actualFilename).delete();
	}

	@Override
	public boolean fileExists(String filename) throws IOException {
		checkClosed();
		return getFileEntry(fixFilename(filename)) != null;
	}

	@Override
	public String[] listFiles() throws IOException {
		checkClosed();
		List<String> files = new ArrayList<>();
		for (FileEntry fe : sbs.getEntries()) {
			files.add(fe.filename);
		}
		return files.toArray(new String[files.size()]);
	}

	@Override
	public void commitChanges() throws IOException {
		checkClosed();
		// On a read-only box this is a silent no-op, and the manifest bytes stay untouched.
		if (!readOnly) {
			writeManifest();
		}
	}

	private void writeManifest() throws IOException {
		try (Writer w = new OutputStreamWriter(
				new CipherOutputStream(new FileOutputStream(manifest), em.createBoxEncryptCipher()),
				StandardCharsets.UTF_8)) {
			// Closing the writer finishes the cipher stream, so the manifest is complete only
			// after this try block.
			gson.toJson(sbs.rebuild(), w);
		}
	}

	/**
	 * Linear search by exact name; callers pass names through fixFilename first so that lookups
	 * match the stored forms.
	 */
	private FileEntry getFileEntry(String fn) {
		for (FileEntry fe : sbs.getEntries()) {
			if (fe.filename.equals(fn)) {
				return fe;
			}
		}
		return null;
	}

	private void checkReadOnly() {
		if (readOnly) {
			throw new IllegalStateException("This SafeBox is read-only.");
		}
	}

	private void checkClosed() {
		if (closed) {
			throw new IllegalStateException("This SafeBox was closed.");
		}
	}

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

	class AutoRemoveOutputStream extends FilterOutputStream {
		public AutoRemoveOutputStream(OutputStream os) {
			super(os);
		}

		@Override
		public void close() throws IOException {
			super.close();
			streams.remove(out);
		}
	}
}
