package gate.cow.gwt.server;

import static com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

/**
 * POST /upload/{id}/{pathDir}: the target of the Upload form, with the fields "fileUpload",
 * "unpack" and "overwrite".
 */
public class UploadServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		File folder = Pages.file(request);
		Part part = request.getPart("fileUpload");
		// The browser may send a whole path: the file keeps its last segment.
		String name = part.getSubmittedFileName().replaceAll(".*[/\\\\]", "");
		boolean overwrite = request.getParameter("overwrite") != null;
		List<String> saved = new ArrayList<>();
		List<String> kept = new ArrayList<>();
		try (InputStream in = part.getInputStream()) {
			if (request.getParameter("unpack") == null || !unpack(name, in, folder, overwrite, saved, kept)) {
				save(in, new File(folder, name), name, overwrite, saved, kept);
			}
		}
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().append("<!DOCTYPE html>\n<html><body><p>Saved: ")
				.append(htmlEscape(String.join(", ", saved))).append("</p><p>Kept: ")
				.append(htmlEscape(String.join(", ", kept))).append("</p></body></html>\n");
	}

	/**
	 * Unpacks a .zip, .tar, .tar.gz (.tgz) or .tar.bz2 archive, by its name, into the folder.
	 * @return false, with nothing read, for any other name.
	 */
	static boolean unpack(String name, InputStream in, File folder, boolean overwrite, List<String> saved,
			List<String> kept) throws IOException {
		String lower = name.toLowerCase(Locale.ROOT);
		ArchiveInputStream<?> archive;
		if (lower.endsWith(".zip")) {
			archive = new ZipArchiveInputStream(in);
		} else if (lower.endsWith(".tar")) {
			archive = new TarArchiveInputStream(in);
		} else if (lower.endsWith(".tar.gz") || lower.endsWith(".tgz")) {
			archive = new TarArchiveInputStream(new GzipCompressorInputStream(in));
		} else if (lower.endsWith(".tar.bz2")) {
			archive = new TarArchiveInputStream(new BZip2CompressorInputStream(in));
		} else {
			return false;
		}
		ArchiveEntry entry;
		while ((entry = archive.getNextEntry()) != null) {
			File file = new File(folder, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				save(archive, file, entry.getName(), overwrite, saved, kept);
			}
		}
		return true;
	}

	/** Writes the file, unless it exists and overwrite is off, and notes its name in saved or kept. */
	private static void save(InputStream in, File file, String name, boolean overwrite, List<String> saved,
			List<String> kept) throws IOException {
		if (file.exists() && !overwrite) {
			kept.add(name);
		} else {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			saved.add(name);
		}
	}
}
