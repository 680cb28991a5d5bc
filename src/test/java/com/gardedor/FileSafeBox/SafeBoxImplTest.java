/*
 * Exercises SafeBoxImpl through the builder in temporary folders. It covers round trips in both
 * modes, name normalisation, listing, renaming and deleting, persistence through commitChanges,
 * read-only refusal, closing with streams left open, and each constructor and argument error with
 * its exact message. write and read are shared helpers, also used by
 * LockedFileRepositoryCompatTest, and DATA repeats the word secret so that plain text leaking into
 * a body file can be detected.
 */
package com.gardedor.FileSafeBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class SafeBoxImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] DATA = "secret text, secret text, secret text".getBytes(StandardCharsets.UTF_8);

	SafeBox open(File dir, String password, boolean makeNew, boolean readOnly) {
		return new SafeBox.SafeBoxBuilder().profilePath(dir).password(password).makeNew(makeNew).readOnly(readOnly)
				.build();
	}

	static void write(SafeBox box, String name, int mode, byte[] data) throws IOException {
		try (OutputStream os = box.saveFile(name, mode)) {
			os.write(data);
		}
	}

	static byte[] read(SafeBox box, String name) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream is = box.readFile(name)) {
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) != -1;) {
				bos.write(buf, 0, n);
			}
		}
		return bos.toByteArray();
	}

	@Test
	public void savesEncryptedAndReadsBackInBothModes() throws IOException {
		// The box folder does not exist yet; makeNew creates it.
		File dir = new File(tmp.getRoot(), "box");
		try (SafeBox box = open(dir, "pw", true, false)) {
			write(box, "plain.txt", SafeBox.MODE_NORMAL, DATA);
			// The string holds outer slashes and two backslashes, yet it reads back as
			// dir/zipped.txt, so the slashes are trimmed and the backslash run becomes one
			// separator.
			write(box, "/dir\\\\zipped.txt/", SafeBox.MODE_GZIP, DATA);
			write(box, "replaced.txt", SafeBox.MODE_GZIP, DATA);
			// Re-saving replaced.txt in normal mode reuses its body, so only three bodies exist,
			// and its gzip mode is replaced too.
			try (OutputStream os = box.saveFile("replaced.txt")) {
				os.write('x');
			}
			assertArrayEquals(DATA, read(box, "plain.txt"));
			assertArrayEquals(DATA, read(box, "dir/zipped.txt"));
			assertArrayEquals(new byte[] { 'x' }, read(box, "replaced.txt"));
		}
		File[] bodies = new File(dir, "Secret").listFiles();
		assertEquals(3, bodies.length);
		for (File f : bodies) {
			// ISO-8859-1 maps each byte to one char, so any plain run of "secret" in a body would
			// be found.
			assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));
		}
	}

	@Test
	public void listsExistsRenamesAndDeletes() throws IOException {
		try (SafeBox box = open(tmp.getRoot(), "pw", true, false)) {
			write(box, "a", SafeBox.MODE_NORMAL, DATA);
			write(box, "b", SafeBox.MODE_GZIP, DATA);
			assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(box.listFiles())));
			assertTrue(box.fileExists("/a"));
			assertFalse(box.fileExists("c"));

			// The first call fails because the source is missing, the second because the
			// destination is taken.
			assertFalse(box.rename("c", "d"));
			assertFalse(box.rename("a", "b"));
			assertTrue(box.rename("a", "c"));
			assertFalse(box.fileExists("a"));
			assertArrayEquals(DATA, read(box, "c"));

			assertTrue(box.deleteFile("c"));
			assertFalse(box.deleteFile("c"));
			assertEquals(Arrays.asList("b"), Arrays.asList(box.listFiles()));
			// Deleting also removes the body, leaving only b's file in Secret.
			assertEquals(1, new File(tmp.getRoot(), "Secret").list().length);
		}
	}

	@Test
	public void onlyCommittedChangesAreReopened() throws IOException {
		try (SafeBox box = open(tmp.getRoot(), "pw", true, false)) {
			write(box, "kept", SafeBox.MODE_GZIP, DATA);
			box.commitChanges();
			// Saved after the last commit and never committed, so the reopened box lists only
			// kept; close does not write the manifest.
			write(box, "lost", SafeBox.MODE_NORMAL, DATA);
		}
		try (SafeBox box = open(tmp.getRoot(), "pw", false, false)) {
			assertEquals(Arrays.asList("kept"), Arrays.asList(box.listFiles()));
			assertArrayEquals(DATA, read(box, "kept"));
		}
	}

	@Test
	public void readOnlyBoxReadsAndRefusesWrites() throws IOException {
		try (SafeBox box = open(tmp.getRoot(), "pw", true, false)) {
			write(box, "a", SafeBox.MODE_NORMAL, DATA);
			box.commitChanges();
		}
		File manifest = new File(tmp.getRoot(), "SafeBox.config");
		byte[] before = Files.readAllBytes(manifest.toPath());
		try (SafeBox box = open(tmp.getRoot(), "pw", false, true)) {
			assertTrue(box.isReadOnly());
			assertArrayEquals(DATA, read(box, "a"));
			assertReadOnly(assertThrows(IllegalStateException.class, () -> box.saveFile("b")));
			assertReadOnly(assertThrows(IllegalStateException.class, () -> box.deleteFile("a")));
			assertReadOnly(assertThrows(IllegalStateException.class, () -> box.rename("a", "b")));
			// Allowed on a read-only box, and the byte comparison below shows it wrote nothing.
			box.commitChanges();
		}
		assertArrayEquals(before, Files.readAllBytes(manifest.toPath()));
	}

	@Test
	public void closeFinishesOpenStreamsThenRefusesCalls() throws IOException {
		SafeBox box = open(tmp.getRoot(), "pw", true, false);
		// The test never closes this gzip stream; box.close() finishes it, which is why the
		// reopened box reads the full DATA.
		box.saveFile("open", SafeBox.MODE_GZIP).write(DATA);
		box.commitChanges();
		box.close();
		assertEquals("This SafeBox was closed.",
				assertThrows(IllegalStateException.class, () -> box.listFiles()).getMessage());
		try (SafeBox reopened = open(tmp.getRoot(), "pw", false, false)) {
			assertArrayEquals(DATA, read(reopened, "open"));
		}
	}

	@Test
	public void refusesUnknownNamesModesWrongPasswordAndNonBoxes() throws IOException {
		try (SafeBox box = open(tmp.getRoot(), "pw", true, false)) {
			expectIllegalArgument(() -> box.readFile("missing"), "missing not exists.");
			expectIllegalArgument(() -> box.saveFile("a", 7), "Unknown compression mode: 7");
		}
		// The manifest written by the first box cannot be read with another password.
		expectIllegalArgument(() -> open(tmp.getRoot(), "wrong", false, false),
				"Can't open the SafeBox: wrong password or broken config.");

		File missing = new File(tmp.getRoot(), "missing");
		expectIllegalArgument(() -> open(missing, "pw", false, false), missing + " not found.");
		File file = tmp.newFile();
		// With makeNew, mkdirs fails without an exception on a path under a file, so the isFile
		// check reports the error.
		expectIllegalArgument(() -> open(file, "pw", true, false), file + " is a file, not a directory.");
		File empty = tmp.newFolder();
		expectIllegalArgument(() -> open(empty, "pw", false, false), "The directory is not a SafeBox directory.");
		new File(empty, "Secret").mkdir();
		// Once Secret exists, the manifest is the only thing missing.
		expectIllegalArgument(() -> open(empty, "pw", false, false), "Config not found!");
	}

	static void assertReadOnly(IllegalStateException e) {
		assertEquals("This SafeBox is read-only.", e.getMessage());
	}

	static void expectIllegalArgument(ThrowingRunnable r, String message) {
		assertEquals(message, assertThrows(IllegalArgumentException.class, r).getMessage());
	}
}
