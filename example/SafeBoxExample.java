/*
 * Command-line demo of the SafeBox API: with extra file arguments it creates a new box in the
 * folder, copies each file in under its bare name and commits; it then always reopens the folder
 * read-only and prints every stored name, its byte count and its SHA-256. Without extra files it
 * only lists a box that already exists.
 */
import com.gardedor.FileSafeBox.HashCaluclateOutputStream;
import com.gardedor.FileSafeBox.Hashes;
import com.gardedor.FileSafeBox.SafeBox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Example: stores the given files in a new SafeBox (the first as it is, the
 * others gzipped), then opens the folder read-only and prints each stored name
 * with its size and SHA-256.
 */
public class SafeBoxExample {
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: SafeBoxExample <folder> <password> [file...]");
			System.exit(2);
		}
		SafeBox.SafeBoxBuilder builder = new SafeBox.SafeBoxBuilder().profilePath(new File(args[0])).password(args[1]);
		if (args.length > 2) {
			try (SafeBox box = builder.makeNew(true).build()) {
				for (int i = 2; i < args.length; i++) {
					File f = new File(args[i]);
					// Index 2 is the first file argument, so only that file is stored with
					// MODE_NORMAL.
					try (OutputStream os = box.saveFile(f.getName(), i == 2 ? SafeBox.MODE_NORMAL : SafeBox.MODE_GZIP)) {
						Files.copy(f.toPath(), os);
					}
				}
				box.commitChanges();
			}
		}
		try (SafeBox box = builder.makeNew(false).readOnly(true).build()) {
			for (String name : box.listFiles()) {
				Hashes hashes = new Hashes();
				long size;
				try (InputStream is = box.readFile(name);
						OutputStream os = new HashCaluclateOutputStream(OutputStream.nullOutputStream(), hashes)) {
					// The bytes go to a null sink, so only the hashes and the returned count are
					// kept.
					size = is.transferTo(os);
				}
				System.out.println(name + "\t" + size + "\t" + hashes.sha256);
			}
		}
	}
}
