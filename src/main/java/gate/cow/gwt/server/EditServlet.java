/*
 * Serves an editor for one existing page file: GET returns an HTML form whose textarea holds the
 * file's escaped text, and POST writes the submitted "text" field over the file and redirects the
 * browser to the matching /show URL. service runs first for every request and answers 404 unless
 * Pages.file resolves the path info to a regular file, so doGet and doPost read and write without
 * checking again.
 */
package gate.cow.gwt.server;

import static com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * /edit/{id}/{pathDir}{name}: GET shows the page's text in a form; POST saves it and redirects to
 * the page's /show URL.
 */
public class EditServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// A folder or a missing path fails isFile, so directories and unknown names get 404 before
		// any handler touches the file.
		if (Pages.file(request).isFile()) {
			super.service(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File file = Pages.file(request);
		response.setContentType("text/html;charset=utf-8");
		// The name and the text are both HTML-escaped, so markup in the page, such as a closing
		// textarea tag, shows as text inside the textarea instead of ending the form.
		response.getWriter().append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Edit ")
				.append(htmlEscape(file.getName())).append("</title></head><body>\n<form method=\"post\">")
				.append("<textarea name=\"text\" rows=\"25\" cols=\"100\">")
				.append(htmlEscape(Files.readString(file.toPath())))
				.append("</textarea><br>\n<input type=\"submit\" value=\"Save\"></form>\n</body></html>\n");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// This must come before getParameter first reads the body; otherwise the container decodes
		// the form with its own default charset.
		request.setCharacterEncoding("UTF-8");
		Files.writeString(Pages.file(request).toPath(), request.getParameter("text"));
		// The request's own URI keeps the path encoded, as a redirect needs it.
		String contextPath = request.getContextPath();
		// For context /app and request URI /app/edit/main/my%20notes.html, cutting off the context
		// and the servlet path /edit leaves /main/my%20notes.html, so the redirect goes to
		// /app/show/main/my%20notes.html.
		response.sendRedirect(contextPath + "/show"
				+ request.getRequestURI().substring(contextPath.length() + request.getServletPath().length()));
	}
}
