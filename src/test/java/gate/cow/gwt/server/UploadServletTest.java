/*
 * Unit test of UploadServlet.unpack for each archive format it knows, plus a static archive
 * builder that UploadIT reuses for its upload. archive picks the compressor and the zip or tar
 * writer from the name's ending and writes three entries into memory. The test unpacks each format
 * into its own folder, checks the saved names and file texts, then checks that an unknown ending
 * is refused.
 */
package gate.cow.gwt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UploadServletTest {

	/**
	 * An archive of the format that the name ends with, holding "a.txt", the folder "dir/" and
	 * "dir/b.txt", each file's text being its name.
	 */
	public static byte[] archive(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Both .tar.gz and .tgz end in gz and get gzip, .bz2 gets bzip2, and .zip and .tar write
		// straight into bytes.
		OutputStream out = name.endsWith("gz") ? new GzipCompressorOutputStream(bytes)
				: name.endsWith(".bz2") ? new BZip2CompressorOutputStream(bytes) : bytes;
		String[] entries = { "a.txt", "dir/", "dir/b.txt" };
		if (name.endsWith(".zip")) {
			try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
				for (String entry : entries) {
					zip.putArchiveEntry(new ZipArchiveEntry(entry));
					// Folder entries have no data; a file's bytes are its own name, which the test
					// later reads back.
					zip.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
					zip.closeArchiveEntry();
				}
			}
		} else {
			try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
				for (String entry : entries) {
					TarArchiveEntry tarEntry = new TarArchiveEntry(entry);
					// Tar needs each entry's size before its data; the name's length equals its
					// byte count because the names are ASCII.
					tarEntry.setSize(entry.endsWith("/") ? 0 : entry.length());
					tar.putArchiveEntry(tarEntry);
					tar.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
					tar.closeArchiveEntry();
				}
			}
		}
		// The try block has already closed the archive stream and with it any compressor, so the
		// bytes are complete when read here.
		return bytes.toByteArray();
	}

	@TempDir
	Path folder;

	@Test
	void unpacksEachArchiveFormat() throws Exception {
		for (String name : new String[] { "x.zip", "x.tar", "x.tar.gz", "x.tgz", "x.tar.bz2" }) {
			// Each format unpacks into its own folder, since with overwrite off files left by an
			// earlier format would be kept instead of saved.
			Path into = Files.createDirectory(folder.resolve(name + ".d"));
			List<String> saved = new ArrayList<>();
			assertTrue(UploadServlet.unpack(name, new ByteArrayInputStream(archive(name)), into.toFile(), false,
					saved, new ArrayList<>()), name);
			// Only files are reported as saved; the dir/ entry is made as a folder and not listed.
			assertEquals(List.of("a.txt", "dir/b.txt"), saved, name);
			assertEquals("a.txt", Files.readString(into.resolve("a.txt")), name);
			assertEquals("dir/b.txt", Files.readString(into.resolve("dir/b.txt")), name);
		}
		// An unrecognized ending gives false, which makes the servlet store the upload as a single
		// file instead.
		assertFalse(UploadServlet.unpack("x.txt", new ByteArrayInputStream(new byte[0]), folder.toFile(), false,
				new ArrayList<>(), new ArrayList<>()));
	}
}
