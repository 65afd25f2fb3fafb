package gate.cow.gwt.server;

import static com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.json.JSONObject;

import com.google.gwt.user.server.rpc.jakarta.RemoteServiceServlet;

import gate.cow.gwt.client.PageService;

/**
 * The PageService servlet, at the module's "rpc" path. Both calls answer JSON text with a
 * "message" whose first words the client acts on.
 */
public class PageServiceImpl extends RemoteServiceServlet implements PageService {

	@Override
	public String checkName(String pageName, String id, String pathDir) {
		return answer(pageName, id, pathDir, false).toString();
	}

	@Override
	public String create(String pageName, String id, String pathDir) {
		return answer(pageName, id, pathDir, true).toString();
	}

	/**
	 * Checks the name in {root}/{id}/{pathDir}. A name ending in "/" asks for a directory, any
	 * other for an HTML page. With create, an accepted name is made.
	 */
	private static JSONObject answer(String pageName, String id, String pathDir, boolean create) {
		String name = pageName.trim();
		boolean directory = name.endsWith("/");
		String bare = directory ? name.substring(0, name.length() - 1) : name;
		if (name.isEmpty()) {
			return new JSONObject().put("message", "Type a page name, or a directory name ending with /.");
		}
		if (bare.isEmpty() || bare.equals(".") || bare.equals("..") || bare.contains("/") || bare.contains("\\")) {
			return new JSONObject().put("message", name + " is not a valid name.");
		}
		if (!directory && !bare.endsWith(".html")) {
			bare += ".html";
		}
		File file = new File(new File(new File(Pages.root(), id), pathDir), bare);
		if (file.exists()) {
			return new JSONObject().put("message", bare + " already exists.");
		}
		if (!create) {
			return new JSONObject().put("message",
					(directory ? "A new directory " : "A new HTML file ") + bare + " will be created.");
		}
		try {
			if (directory) {
				Files.createDirectory(file.toPath());
			} else {
				Files.writeString(file.toPath(), "<!DOCTYPE html>\n<html><head><title>" + htmlEscape(bare)
						+ "</title></head><body></body></html>\n");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new JSONObject().put("message", (directory ? "Directory " : "Page ") + bare + " created.")
				.put("pagename", bare);
	}
}
