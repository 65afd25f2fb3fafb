/*
 * Browser tests of the New page form. Each test starts in a fresh folder, types a name, and checks
 * that the message label and both buttons follow the server's answers. They then check what
 * Create, Create and Edit, Create and Go and Enter do to the folder and the URL. Messages are
 * matched in full, so they must equal the texts PageServiceImpl returns.
 */
package gate.cow.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.support.ui.ExpectedConditions;

class NewPageIT extends BrowserTestBase {

	/** Opens the New page form in a fresh folder {id} and types the name once the form is ready. */
	private static Path typeName(String id, CharSequence... keys) throws Exception {
		Path folder = open(id);
		click("New page (GWT)");
		// The empty-name message is awaited first, so the keys go into a form that is ready.
		waitForMessage("Type a page name, or a directory name ending with /.");
		debug("pageNameTextBox").sendKeys(keys);
		return folder;
	}

	private static void waitForMessage(String message) {
		wait.until(ExpectedConditions.textToBe(By.id("gwt-debug-messageLabel"), message));
	}

	@Test
	void checksTheNameAsItIsTyped() throws Exception {
		typeName("check", "page");
		// The server adds .html to a bare name, so page is offered as page.html.
		waitForMessage("A new HTML file page.html will be created.");
		assertTrue(debug("createButton").isEnabled());
		assertTrue(debug("create2Button").isEnabled());
		assertEquals("Create and Edit", debug("create2Button").getText());

		// Four backspaces erase page before sub/ is typed; the trailing slash asks for a
		// directory, and the second button turns to Create and Go.
		debug("pageNameTextBox").sendKeys(Keys.BACK_SPACE, Keys.BACK_SPACE, Keys.BACK_SPACE, Keys.BACK_SPACE, "sub/");
		waitForMessage("A new directory sub will be created.");
		assertTrue(debug("createButton").isEnabled());
		assertEquals("Create and Go", debug("create2Button").getText());

		// The file is made directly on disk, so the next check finds the name taken.
		Files.writeString(ROOT.resolve("check/old.html"), "");
		// Erasing sub/ and typing old gives old.html, which now exists, so both buttons are
		// disabled.
		debug("pageNameTextBox").sendKeys(Keys.BACK_SPACE, Keys.BACK_SPACE, Keys.BACK_SPACE, Keys.BACK_SPACE, "old");
		waitForMessage("old.html already exists.");
		assertFalse(debug("createButton").isEnabled());
		assertFalse(debug("create2Button").isEnabled());

		// Three backspaces clear old, and an empty name disables both buttons.
		debug("pageNameTextBox").sendKeys(Keys.BACK_SPACE, Keys.BACK_SPACE, Keys.BACK_SPACE);
		waitForMessage("Type a page name, or a directory name ending with /.");
		assertFalse(debug("createButton").isEnabled());
		assertFalse(debug("create2Button").isEnabled());
	}

	@Test
	void createReturnsToTheListing() throws Exception {
		Path folder = typeName("create", "first");
		wait.until(ExpectedConditions.elementToBeClickable(By.id("gwt-debug-createButton"))).click();
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/create/?type=dir"));
		click("first.html");
		assertTrue(Files.isRegularFile(folder.resolve("first.html")));
	}

	@Test
	void createAndEditOpensTheEditView() throws Exception {
		Path folder = typeName("edit", "my notes");
		wait.until(ExpectedConditions.elementToBeClickable(By.id("gwt-debug-create2Button"))).click();
		// The space in my notes comes back percent-encoded in the edit URL, and saving redirects
		// to the same path under /show.
		wait.until(ExpectedConditions.urlToBe(BASE + "/edit/edit/my%20notes.html"));
		driver.findElement(By.name("text")).clear();
		driver.findElement(By.name("text")).sendKeys("new text");
		driver.findElement(By.cssSelector("input[value=Save]")).click();
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/edit/my%20notes.html"));
		assertEquals("new text", Files.readString(folder.resolve("my notes.html")));
	}

	@Test
	void createAndGoOpensTheDirectory() throws Exception {
		Path folder = typeName("go", "sub/");
		// Waiting for Create and Go first ensures the server's answer for sub/ has arrived before
		// the click.
		wait.until(ExpectedConditions.textToBe(By.id("gwt-debug-create2Button"), "Create and Go"));
		wait.until(ExpectedConditions.elementToBeClickable(By.id("gwt-debug-create2Button"))).click();
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/go/sub/?type=dir"));
		assertTrue(Files.isDirectory(folder.resolve("sub")));
	}

	@Test
	void enterCreatesOnceTheNameIsAccepted() throws Exception {
		// Enter is sent right after the name, so the form must create the page once its check
		// accepts the name.
		Path folder = typeName("enter", "entered", Keys.ENTER);
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/enter/?type=dir"));
		assertTrue(Files.isRegularFile(folder.resolve("entered.html")));
	}
}
