/*
 * Shared setup for the browser tests: one headless Chromium per test class is started before its
 * tests and quit after them, and helpers reset a page folder, open its listing and wait for GWT
 * widgets by debug id. BASE and ROOT come from the it.port and it.root system properties, so tests
 * write straight into the folder the running server serves from.
 */
package gate.cow.gwt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Drives headless Chromium through /usr/bin/chromedriver against the server that the build
 * starts on the root folder "it.root".
 */
abstract class BrowserTestBase {

	static final String BASE = "http://localhost:" + System.getProperty("it.port", "8080");
	static final Path ROOT = Path.of(System.getProperty("it.root", "pages"));

	/**
	 * Static, so all tests of a class share one browser and one wait.
	 */
	static ChromeDriver driver;
	static WebDriverWait wait;

	@BeforeAll
	static void startBrowser() {
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		driver = new ChromeDriver(new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless",
				"--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync"));
		// Every helper waits up to 15 seconds for its condition before failing.
		wait = new WebDriverWait(driver, Duration.ofSeconds(15));
	}

	@AfterAll
	static void quitBrowser() {
		driver.quit();
	}

	/** Makes the folder {root}/{id} anew and opens its listing. */
	static Path open(String id) throws IOException {
		Path folder = ROOT.resolve(id);
		if (Files.exists(folder)) {
			try (var paths = Files.walk(folder)) {
				// Paths are deleted in reverse order so every file and subfolder goes before the
				// folder holding it, since a folder's delete fails while it still has entries.
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(folder);
		// With the trailing slash the id is the whole first segment and pathDir is empty.
		driver.get(BASE + "/show/" + id + "/");
		return folder;
	}

	/** Waits for the element with the GWT debug id "gwt-debug-{debugId}" to be shown. */
	static WebElement debug(String debugId) {
		return wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("gwt-debug-" + debugId)));
	}

	static void click(String linkText) {
		// Waits until a link with exactly this text is clickable, since links like "New page
		// (GWT)" are not in the served HTML and appear only once the module has run.
		wait.until(ExpectedConditions.elementToBeClickable(By.linkText(linkText))).click();
	}
}
