/*
 * Answers GET /show requests. A folder under the pages root is rendered as an HTML listing that
 * links each entry and carries the mount points and a context script for the NewPage and Upload
 * GWT modules. A file is streamed back raw, with a MIME type from the servlet context. The first
 * path segment is the id and the rest is the folder path, and listing builds the whole page from
 * both as one string.
 */
package gate.cow.gwt.server;

import static com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * GET /show/{id}/{pathDir}: the listing page of a folder, which hosts the NewPage and Upload
 * modules, or the file itself.
 */
public class ShowServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File file = Pages.file(request);
		// For path info /main/docs the path becomes main/docs, the first slash gives id main and
		// pathDir docs; for /main there is no slash, so the id is main and pathDir is empty.
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		int slash = path.indexOf('/');
		String id = slash < 0 ? path : path.substring(0, slash);
		// An empty id, as for /show or /show/, gets 404 even though the root folder itself exists.
		if (id.isEmpty() || !file.exists()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else if (file.isDirectory()) {
			String pathDir = slash < 0 ? "" : path.substring(slash + 1);
			// Links and the upload URL are built by plain concatenation, so a non-empty pathDir
			// must end in a slash: docs becomes docs/.
			if (!pathDir.isEmpty() && !pathDir.endsWith("/")) {
				pathDir += "/";
			}
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().write(listing(request.getContextPath(), id, pathDir, file));
		} else {
			// A name the container has no mapping for is sent as generic binary data.
			String type = getServletContext().getMimeType(file.getName());
			response.setContentType(type == null ? "application/octet-stream" : type);
			response.setContentLengthLong(file.length());
			Files.copy(file.toPath(), response.getOutputStream());
		}
	}

	private static String listing(String contextPath, String id, String pathDir, File folder) {
		String show = contextPath + "/show/" + id + "/" + pathDir;
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(htmlEscape(id + "/" + pathDir)).append("</title></head><body>\n")
				.append("<span id=\"gwt-newpage\"></span> <span id=\"gwt-upload\"></span>\n")
				.append("<div id=\"topPageSpecific\"></div>\n<ul>\n");
		String[] names = folder.list();
		// File.list gives names in no set order, so they are sorted to keep the listing stable.
		Arrays.sort(names);
		for (String name : names) {
			// Folders link with /?type=dir appended, as in /show/main/docs/?type=dir, while files
			// link plainly.
			String query = new File(folder, name).isDirectory() ? "/?type=dir" : "";
			page.append("<li><a href=\"").append(htmlEscape(show + name)).append(query).append("\">")
					.append(htmlEscape(name)).append("</a></li>\n");
		}
		// The context values are written with JSONObject.quote so an id or path holding quotes
		// stays a valid script string, and the object is defined before the module script is
		// loaded.
		return page.append("</ul>\n<script>var context = {id: ").append(JSONObject.quote(id))
				.append(", pathDir: ").append(JSONObject.quote(pathDir))
				.append(", uploadLink: ").append(JSONObject.quote(contextPath + "/upload/" + id + "/" + pathDir))
				.append("};</script>\n<script src=\"").append(htmlEscape(contextPath))
				.append("/pages/pages.nocache.js\"></script>\n</body></html>\n").toString();
	}
}
