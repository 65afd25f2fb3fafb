/*
 * Browser tests of the Upload form. Files are written into a JUnit temp folder, chosen in the form
 * by their path and posted to the server, after which the tests read the pages folder directly.
 * They cover a plain file, a .tar.gz unpacked with the unzip box, the overwrite box deciding
 * whether an existing file is replaced, and a submit without a file, which the browser refuses.
 */
package gate.cow.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;

import gate.cow.gwt.server.UploadServletTest;

class UploadIT extends BrowserTestBase {

	/**
	 * A fresh temp folder per test holds the files to send, apart from the pages root.
	 */
	@TempDir
	Path sent;

	/** Chooses the file in the Upload form of the listing of {id}, ticks the boxes and submits. */
	private static void upload(String id, Path file, String... boxes) {
		click("Upload");
		// Typing the path into the file input chooses the file without a dialog.
		driver.findElement(By.name("fileUpload")).sendKeys(file.toString());
		for (String box : boxes) {
			// GWT gives the checkbox inside a CheckBox widget the debug id with -input appended,
			// so that element is clicked.
			debug(box + "-input").click();
		}
		debug("submitButton").click();
		// After the post the browser ends up back on the folder's listing.
		wait.until(ExpectedConditions.urlToBe(BASE + "/show/" + id + "/"));
	}

	@Test
	void uploadsAFile() throws Exception {
		Path folder = open("plain");
		upload("plain", Files.writeString(sent.resolve("hello.txt"), "hello"));
		wait.until(ExpectedConditions.presenceOfElementLocated(By.linkText("hello.txt")));
		assertEquals("hello", Files.readString(folder.resolve("hello.txt")));
	}

	@Test
	void unpacksAnArchive() throws Exception {
		Path folder = open("unpack");
		// The archive comes from UploadServletTest, so it holds a.txt, dir/ and dir/b.txt, each
		// file holding its own name.
		upload("unpack", Files.write(sent.resolve("x.tar.gz"), UploadServletTest.archive("x.tar.gz")), "unzipCheckBox");
		wait.until(ExpectedConditions.presenceOfElementLocated(By.linkText("dir")));
		assertEquals("a.txt", Files.readString(folder.resolve("a.txt")));
		assertEquals("dir/b.txt", Files.readString(folder.resolve("dir/b.txt")));
		// When unpacked, the archive itself is not saved as a file.
		assertFalse(Files.exists(folder.resolve("x.tar.gz")));
	}

	@Test
	void replacesAFileOnlyWithOverwrite() throws Exception {
		Path folder = open("overwrite");
		Files.writeString(folder.resolve("same.txt"), "old");
		Path file = Files.writeString(sent.resolve("same.txt"), "new");
		upload("overwrite", file);
		// Without the box the existing file is kept, so the old text stays.
		assertEquals("old", Files.readString(folder.resolve("same.txt")));
		upload("overwrite", file, "overwriteCheckBox");
		assertEquals("new", Files.readString(folder.resolve("same.txt")));
	}

	@Test
	void submitWithoutAFileAlertsAndPostsNothing() throws Exception {
		Path folder = open("nofile");
		click("Upload");
		debug("submitButton").click();
		assertEquals("You must select a file.", wait.until(ExpectedConditions.alertIsPresent()).getText());
		driver.switchTo().alert().accept();
		// The URL still ends at the form's anchor, which shows the page never left for a post.
		assertTrue(driver.getCurrentUrl().endsWith("/show/nofile/#gwt-upload"));
		try (var files = Files.list(folder)) {
			// The folder stays empty because nothing was posted.
			assertEquals(0, files.count());
		}
	}
}
