/*
 * Tests HelpSiteExporter.export on the shipped help folder and on temporary copies built with the
 * HelpChecksTest helpers. The checks cover four cases: the index and stylesheet are written with
 * one page file per help page, files a page links to are copied, a broken link stops the export
 * with its error listed, and main exits with status 1 after printing usage when given wrong
 * arguments.
 */
package org.calvotec.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help-site export: the shipped book, a book with an error, and the command line.
 */
class HelpSiteExporterTest {

	@Test
	void exportsShippedBookAsIndexStylesheetAndOnePagePerHelpPage(@TempDir Path out) throws Exception {
		// The shipped book, read straight from the source tree, so the test runs from the project
		// folder.
		File source = new File("src/main/resources/vcellHelp");
		HelpSiteExporter.export(source, out);
		assertTrue(Files.readString(out.resolve("index.html")).contains("<a href=\"pages/GeneralOverview.html\">"));
		assertTrue(Files.isRegularFile(out.resolve("help.css")));
		HelpBook book = HelpBook.fromDirectory(source);
		for (HelpPage page : book.getPages()) {
			// HelpRenderer.toHtmlHref turns a page's source path into its output path, resolved
			// here against the export folder.
			String html = Files.readString(out.resolve(HelpRenderer.toHtmlHref(page.path())));
			// Passing page.path() as the message names the page whose title is wrong.
			assertTrue(html.contains("<title>" + page.title() + " - VCell Help</title>"), page.path());
		}
		// Equal counts mean the pages folder holds one file per help page and nothing else.
		try (var written = Files.list(out.resolve("pages"))) {
			assertEquals(book.getPages().size(), written.count());
		}
	}

	@Test
	void filesAPageLinksToAreCopied(@TempDir Path root) throws Exception {
		Path source = root.resolve("src");
		// Every shipped file is copied into the temporary source, so appending to
		// GeneralOverview.md below leaves the shipped book untouched.
		Path shipped = Path.of("src/main/resources/vcellHelp");
		try (var files = Files.walk(shipped)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				HelpChecksTest.write(source, shipped.relativize(file).toString(), Files.readString(file));
			}
		}
		HelpChecksTest.image(source, "images/pic.png", 2);
		// a picture the book cannot draw is still a file the checks accept as a link's target
		HelpChecksTest.write(source, "images/plan.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
		// APPEND keeps the page's existing text and adds one line linking to both pictures.
		Files.writeString(source.resolve("pages/GeneralOverview.md"), "\n[A picture](../images/pic.png) [A plan](../images/plan.svg)\n",
				StandardOpenOption.APPEND);
		HelpSiteExporter.export(source.toFile(), root.resolve("out"));
		assertTrue(Files.isRegularFile(root.resolve("out/images/pic.png")));
		assertTrue(Files.isRegularFile(root.resolve("out/images/plan.svg")));
	}

	@Test
	void brokenLinkStopsExportWithTheErrorListed(@TempDir Path root) throws Exception {
		HelpChecksTest.folder(root.resolve("src"), "[gone](gone.md)");
		Path out = root.resolve("out");
		IOException stopped = assertThrows(IOException.class, () -> HelpSiteExporter.export(root.resolve("src").toFile(), out));
		assertTrue(stopped.getMessage().contains("pages/a.md:3: broken link 'gone.md'"), stopped.getMessage());
		// Export must check the book before it makes the output folder, since no folder may be
		// left behind after a failure.
		assertFalse(Files.exists(out));
	}

	@Test
	void wrongArgumentsPrintUsageAndExitWithOne() throws Exception {
		// main calls System.exit, so it runs in a JVM of its own
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), HelpSiteExporter.class.getName(), "only-one-argument")
				.redirectErrorStream(true).start();
		// The output is read before waitFor, so the child cannot block on a full pipe;
		// redirectErrorStream merges stderr into this stream, so the usage line is found on
		// either.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, process.waitFor());
		assertTrue(output.startsWith("Usage: java " + HelpSiteExporter.class.getName() + " <help source dir> <output dir>"), output);
	}
}
