/*
 * Unit test of PageServiceImpl's name rules, run against a temp folder set as pages.root. It
 * checks the messages for new, empty and invalid names, that create writes a page or a folder and
 * returns its name, and that an existing or invalid name makes nothing.
 */
package gate.cow.gwt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageServiceImplTest {

	@TempDir
	Path root;

	private final PageServiceImpl service = new PageServiceImpl();

	private String check(String name) {
		// Every check works in {root}/main/docs/ and compares only the message field.
		return new JSONObject(service.checkName(name, "main", "docs/")).getString("message");
	}

	@Test
	void nameRules() throws Exception {
		// Pages.root reads this property on each call, so setting it here points the service at
		// the temp folder.
		System.setProperty("pages.root", root.toString());
		Path docs = Files.createDirectories(root.resolve("main/docs"));
		// Names are trimmed and a missing .html is added, so both foo and foo.html give foo.html.
		assertEquals("A new HTML file foo.html will be created.", check("  foo "));
		assertEquals("A new HTML file foo.html will be created.", check("foo.html"));
		assertEquals("A new directory sub will be created.", check("sub/"));
		assertEquals("Type a page name, or a directory name ending with /.", check("   "));
		// Each is refused: a bare . or .., nothing before the slash, a slash or backslash inside,
		// and a// loses one trailing slash but keeps the other.
		for (String name : new String[] { ".", "..", "../", "/", "a/b", "a\\b", "a//" }) {
			assertEquals(name + " is not a valid name.", check(name));
		}

		JSONObject page = new JSONObject(service.create(" foo", "main", "docs/"));
		assertEquals("Page foo.html created.", page.getString("message"));
		assertEquals("foo.html", page.getString("pagename"));
		assertTrue(Files.readString(docs.resolve("foo.html")).contains("<title>foo.html</title>"));
		JSONObject directory = new JSONObject(service.create("sub/", "main", "docs/"));
		assertEquals("Directory sub created.", directory.getString("message"));
		// For a folder the returned name has no slash.
		assertEquals("sub", directory.getString("pagename"));
		assertTrue(Files.isDirectory(docs.resolve("sub")));

		assertEquals("foo.html already exists.", check("foo"));
		assertEquals("sub already exists.", check("sub/"));
		JSONObject refused = new JSONObject(service.create("foo", "main", "docs/"));
		assertEquals("foo.html already exists.", refused.getString("message"));
		// A refused create returns only a message, with no pagename.
		assertFalse(refused.has("pagename"));
		assertEquals("a/b is not a valid name.", new JSONObject(service.create("a/b", "main", "docs/")).getString("message"));
		// An invalid name creates nothing on disk.
		assertFalse(Files.exists(docs.resolve("a")));
	}
}
