/*
 * Browser tests of the /show listing. One checks that entries link to the right URLs and that the
 * New page and Upload forms open, replace each other and cancel back to the folder; the other
 * checks that a file is served as its content and a missing folder answers 404.
 */
package gate.cow.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;

class ListingIT extends BrowserTestBase {

	@Test
	void listsTheFolderAndHostsBothModules() throws Exception {
		Path folder = open("listing");
		Files.createDirectory(folder.resolve("docs"));
		Files.writeString(folder.resolve("a & b.txt"), "text");
		// The folder was listed before these entries were made, so the page is reloaded to show
		// them.
		driver.navigate().refresh();
		// The href is only HTML-escaped in the page; the browser resolves it and turns the spaces
		// into %20, while the & stays as is.
		assertEquals(BASE + "/show/listing/a%20&%20b.txt",
				driver.findElement(By.linkText("a & b.txt")).getAttribute("href"));
		assertEquals(BASE + "/show/listing/docs/?type=dir", driver.findElement(By.linkText("docs")).getAttribute("href"));
		click("New page (GWT)");
		debug("pageNameTextBox");
		assertEquals("Create", debug("createButton").getText());
		assertEquals("Create and Edit", debug("create2Button").getText());
		click("Upload");
		debug("unzipCheckBox");
		// Opening Upload replaces the New page form, so its text box is gone.
		assertTrue(driver.findElements(By.id("gwt-debug-pageNameTextBox")).isEmpty());
		click("New page (GWT)");
		debug("pageNameTextBox");
		click("Upload");
		debug("unzipCheckBox");
		debug("cancelButton").click();
		// Cancel leads back to the folder's own listing, with ?type=dir added.
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/listing/?type=dir"));
		click("New page (GWT)");
		debug("cancelButton").click();
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/listing/?type=dir"));
	}

	@Test
	void showsAFileAndAnswers404ForAnythingElse() throws Exception {
		Files.writeString(open("file").resolve("a.txt"), "hello");
		driver.get(BASE + "/show/file/a.txt");
		assertEquals("hello", driver.findElement(By.tagName("body")).getText());
		driver.get(BASE + "/show/file/missing/");
		assertTrue(driver.getPageSource().contains("404"));
	}
}
