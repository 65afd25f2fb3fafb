package gate.cow.gwt.server;

import java.io.File;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The root folder of the pages, which the servlets share.
 */
final class Pages {

	private Pages() {
	}

	/**
	 * The root folder: the system property "pages.root", by default the folder "pages" in the
	 * working folder. Each id is a folder directly under it.
	 */
	static File root() {
		return new File(System.getProperty("pages.root", "pages"));
	}

	/**
	 * The file or folder that the rest of the request's path, "/{id}/{pathDir}{name}", names
	 * under the root.
	 */
	static File file(HttpServletRequest request) {
		String path = request.getPathInfo();
		return new File(root(), path == null ? "" : path);
	}
}
