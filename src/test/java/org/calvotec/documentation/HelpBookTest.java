/*
 * Tests HelpBook loading, HelpSearch and HelpRenderer. It runs them against the help book on the
 * classpath and against small folders built in a temporary directory with the helpers of
 * HelpChecksTest.
 */
package org.calvotec.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped help book loads clean, is searched and is rendered; links reach their pages.
 */
class HelpBookTest {

	@Test
	void shippedBookLoadsWithOnePagePerHelpIdAndNoProblem() throws Exception {
		HelpBook book = HelpBook.fromClasspath();
		assertEquals(List.of(), HelpChecks.check(book));
		assertEquals("VCell Help", book.getTitle());
		// The shipped book has exactly 107 pages, the same count as the missing-page problems that
		// HelpChecksTest expects from a nearly empty folder. Adding a help id or a page means
		// changing both numbers.
		assertEquals(107, book.getPages().size());
		assertEquals("Model Units", book.findPage(HelpIds.MODEL_UNITS).title());
	}

	@Test
	void searchRanksTitleHitsFirstAndNeedsEveryTerm() throws Exception {
		HelpSearch search = new HelpSearch(HelpBook.fromClasspath());
		// The page titled Model Units must rank first; a query with a term found nowhere must
		// return nothing.
		assertEquals(HelpIds.MODEL_UNITS, search.search("unit SYSTEM").get(0).page().id());
		assertEquals(List.of(), search.search("unit nosuchword"));
	}

	@Test
	void rendersPagesAndContentsWithWorkingLinks() throws Exception {
		HelpBook book = HelpBook.fromClasspath();
		HelpRenderer swing = new HelpRenderer(book, HelpRenderer.Target.SWING, 600);
		String page = swing.renderBody(book.findPage(HelpIds.STRUCTURE_MAPPING));
		// The Swing target keeps links as relative .md paths and puts an anchor named after the
		// title; the web target links to .html pages.
		assertTrue(page.startsWith("<h1><a name=\"structure-mapping\"></a>Structure Mapping</h1>"), page);
		assertTrue(page.contains("<a href=\"../pages/geom_spatial_mapping.md\">spatial mapping</a>"), page);
		String contents = new HelpRenderer(book, HelpRenderer.Target.WEB, 600).renderContents();
		assertTrue(contents.contains("<a href=\"pages/ModelUnits.html\">Model Units</a>"), contents);
	}

	@Test
	void aPagesImagesComeInTheOrderItShowsThem(@TempDir Path root) throws Exception {
		List<String> names = List.of("e", "b", "d", "a", "c", "f");
		StringBuilder body = new StringBuilder();
		for (String name : names) {
			// Six images are written and referenced in a shuffled order, so a sorted or hashed
			// image list would fail. The images map must keep the order in which the page shows
			// them.
			HelpChecksTest.image(root, "images/" + name + ".png", 2);
			body.append("![").append(name).append("](../images/").append(name).append(".png)\n\n");
		}
		HelpChecksTest.folder(root, body.toString());
		HelpBook book = HelpBook.fromDirectory(root.toFile());
		HelpRenderer.RenderedPage page = new HelpRenderer(book, HelpRenderer.Target.SWING, 600)
				.renderPage(book.getPageByPath("pages/a.md"));
		assertEquals(names, page.images().values().stream()
				.map(image -> image.path().replaceAll(".*/|\\.png", "")).toList());
	}

	@Test
	void pageReachedOnlyByReferenceLinkOrEscapedNameIsLoaded(@TempDir Path root) throws Exception {
		// Page b is reached only through a reference-style link and c_d only through a link with
		// an escaped underscore. Both must still load and raise no errors besides missing help
		// ids.
		HelpChecksTest.folder(root, "See [B][ref] and [C](c\\_d.md).\n\n[ref]: b.md");
		HelpChecksTest.write(root, "pages/b.md", "# B\n");
		HelpChecksTest.write(root, "pages/c_d.md", "# C\n");
		HelpBook book = HelpBook.fromDirectory(root.toFile());
		assertNotNull(book.getPageByPath("pages/b.md"));
		assertNotNull(book.getPageByPath("pages/c_d.md"));
		assertEquals(List.of(), HelpChecksTest.errorKindsBesideHelpIds(book));
	}
}
