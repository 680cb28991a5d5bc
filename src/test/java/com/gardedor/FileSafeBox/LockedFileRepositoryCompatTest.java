/*
 * Builds a folder in another repository layout by hand, with a Secret folder of encrypted bodies
 * and an encrypted XML FLR.config, and checks that the builder opens it read-only even though
 * readOnly was never requested. Its three entries cover plain, zip and SuperCompression bodies,
 * and each must read back as DATA. It also checks that a wrong password is rejected, backslash
 * names are mapped, writes are refused, close ends open read streams, and makeNew on the same
 * folder gives a writable box.
 */
package com.gardedor.FileSafeBox;

import static com.gardedor.FileSafeBox.SafeBoxImplTest.DATA;
import static com.gardedor.FileSafeBox.SafeBoxImplTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import net.jpountz.lz4.LZ4BlockOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockedFileRepositoryCompatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encrypts with the same EncryptionManager cipher the box uses for password "pw", so the
	 * bodies and the config match what the box decrypts.
	 */
	OutputStream encrypted(File f) throws IOException {
		return new CipherOutputStream(new FileOutputStream(f),
				new LockedFileRepositoryCompat.EncryptionManager("pw").createBoxEncryptCipher());
	}

	@Test
	public void readsAllModesOfALockedFileRepositoryReadOnly() throws IOException {
		File dir = tmp.getRoot(), secret = new File(dir, "Secret");
		secret.mkdir();
		try (OutputStream os = encrypted(new File(secret, "f"))) {
			os.write(DATA);
		}
		try (ZipOutputStream os = new ZipOutputStream(encrypted(new File(secret, "t")))) {
			os.putNextEntry(new ZipEntry("zipped"));
			os.write(DATA);
		}
		// DATA passes through LZ4, then gzip, then deflate, then the cipher.
		try (OutputStream os = new LZ4BlockOutputStream(
				new GZIPOutputStream(new DeflaterOutputStream(encrypted(new File(secret, "s")))))) {
			os.write(DATA);
		}
		try (OutputStream os = encrypted(new File(dir, "FLR.config"))) {
			os.write(("<LockedFileRepository>"
					+ "<FileEntry><VirtualFile>dir\\plain</VirtualFile><UsingZip>False</UsingZip><RealFile>f</RealFile></FileEntry>"
					+ "<FileEntry><VirtualFile>zip</VirtualFile><UsingZip>True</UsingZip><RealFile>t</RealFile></FileEntry>"
					+ "<FileEntry><VirtualFile>super</VirtualFile><UsingZip>SuperCompression</UsingZip><RealFile>s</RealFile></FileEntry>"
					+ "</LockedFileRepository>").getBytes(StandardCharsets.UTF_8));
		}

		SafeBox.SafeBoxBuilder builder = new SafeBox.SafeBoxBuilder().profilePath(dir).password("pw");
		assertThrows(IllegalArgumentException.class,
				() -> new SafeBox.SafeBoxBuilder().profilePath(dir).password("wrong").build());
		SafeBox box = builder.build();
		assertTrue(box.isReadOnly());
		// The stored "dir\plain" is listed as "dir/plain", so backslashes become slashes.
		assertEquals(new HashSet<>(Arrays.asList("dir/plain", "zip", "super")), new HashSet<>(Arrays.asList(box.listFiles())));
		assertTrue(box.fileExists("/zip"));
		assertFalse(box.fileExists("other"));
		for (String name : box.listFiles()) {
			assertArrayEquals(name, DATA, read(box, name));
		}
		assertThrows(IllegalStateException.class, () -> box.saveFile("new"));

		InputStream left = box.readFile("dir/plain");
		box.close();
		// close() shut the inner stream through the registered set, so a read on the still-held
		// wrapper fails.
		assertThrows(IOException.class, () -> left.read());

		try (SafeBox made = builder.makeNew(true).build()) {
			assertFalse(made.isReadOnly());
		}
	}
}
