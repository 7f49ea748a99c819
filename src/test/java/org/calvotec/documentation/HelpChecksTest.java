/*
 * Builds small help folders on disk and checks that HelpChecks.check reports each kind of problem.
 * folder writes a minimal book, a toc.md pointing at pages/a.md. Each case in faults adds one
 * fault through the body of page a or an Extra that writes further files. The tests ignore
 * MISSING_PAGE_FOR_VCELL, which every small book produces for the pages the application opens.
 * write, image and folder also serve HelpBookTest.
 */
package org.calvotec.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.calvotec.documentation.HelpProblem.Kind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each kind of problem HelpChecks reports, each found in a small help folder that differs from a
 * clean one by one fault.
 */
class HelpChecksTest {

	/** Adds a fault's extra files to a help folder. */
	private interface Extra {
		/**
		 * Declares IOException so the lambdas can write files or create links directly.
		 */
		void addTo(Path root) throws IOException;
	}

	@Test
	void cleanFolderLacksOnlyThePagesVCellOpens(@TempDir Path root) throws Exception {
		// The body holds a link to a heading and an autolink to an https address, both allowed, so
		// only the missing pages remain as problems.
		HelpBook book = HelpBook.fromDirectory(folder(root, "Text with a [link](a.md#a) and <https://example.org>.").toFile());
		List<HelpProblem> problems = HelpChecks.check(book);
		assertEquals(107, problems.size());
		assertTrue(problems.stream().allMatch(problem -> problem.kind() == Kind.MISSING_PAGE_FOR_VCELL), problems::toString);
		// The first problem names the expected page together with its HelpIds constant.
		assertTrue(problems.get(0).message().contains("GeneralOverview (HelpIds.INTRODUCTION)"), problems.get(0)::toString);
	}

	/**
	 * Each case gives the expected kind, a body for page a and an Extra. For example, TOO_LARGE
	 * writes 10,001 paragraphs and UNREADABLE a single line of 300,000 characters.
	 * NOT_A_PLAIN_FILE needs a file system that allows symbolic links.
	 */
	static Stream<Arguments> faults() {
		return Stream.of(
				fault(Kind.BROKEN_LINK, "[x](Missing.md)", root -> { }),
				fault(Kind.MISSING_HEADING, "[x](a.md#nowhere)", root -> { }),
				fault(Kind.LINK_NOT_ALLOWED, "[x](ftp://example.org/file)", root -> { }),
				fault(Kind.IMAGE, "![x](../images/none.png)", root -> { }),
				fault(Kind.HTML, "Some <b>bold</b> text.", root -> { }),
				fault(Kind.OBSIDIAN_SYNTAX, "A [[wikilink]].", root -> { }),
				fault(Kind.NO_TITLE, "[b](b.md)", root -> write(root, "pages/b.md", "No heading.\n")),
				fault(Kind.UNLINKED_PAGE, "", root -> write(root, "pages/orphan.md", "# Orphan\n")),
				fault(Kind.FILE_NAME, "", root -> write(root, "pages/bad name.md", "# Bad\n")),
				fault(Kind.NOT_A_PLAIN_FILE, "", root -> Files.createSymbolicLink(root.resolve("pages/alias.md"), root.resolve("pages/a.md"))),
				fault(Kind.DUPLICATE_NAME, "[again](sub/a.md)", root -> write(root, "pages/sub/a.md", "# A again\n")),
				fault(Kind.CONTENTS, "", root -> write(root, "toc.md", "# Help\n\n- [A](pages/a.md)\n- [Site](https://example.org)\n")),
				fault(Kind.TOO_LARGE, "[big](big.md)", root -> write(root, "pages/big.md", "# Big\n\n" + "x\n\n".repeat(10_001))),
				fault(Kind.UNREADABLE, "[huge](huge.md)", root -> write(root, "pages/huge.md", "# Huge\n\n" + "x".repeat(300_000))),
				fault(Kind.UNUSED_IMAGE, "", root -> image(root, "images/unused.png", 2)),
				fault(Kind.LARGE_IMAGE, "![noise](../images/noise.png)", root -> image(root, "images/noise.png", 500)));
	}

	private static Arguments fault(Kind kind, String aBody, Extra extra) {
		return Arguments.of(kind, aBody, extra);
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("faults")
	void eachFaultIsReportedAsItsKind(Kind kind, String aBody, Extra extra, @TempDir Path root) throws Exception {
		folder(root, aBody);
		extra.addTo(root);
		// The test asserts only that the expected kind is present, since one fault can bring other
		// kinds with it.
		List<Kind> kinds = HelpChecks.check(HelpBook.fromDirectory(root.toFile())).stream()
				.map(HelpProblem::kind).filter(found -> found != Kind.MISSING_PAGE_FOR_VCELL).toList();
		assertTrue(kinds.contains(kind), kinds::toString);
	}

	/** The kinds of the errors in a book, beside the pages VCell opens that a small book lacks. */
	static List<Kind> errorKindsBesideHelpIds(HelpBook book) {
		// HelpChecks.errors keeps the problems that count as errors, then the missing-page kind is
		// dropped.
		return HelpChecks.errors(HelpChecks.check(book)).stream()
				.map(HelpProblem::kind).filter(kind -> kind != Kind.MISSING_PAGE_FOR_VCELL).toList();
	}

	/** A help folder under {@code root}: a toc.md listing pages/a.md, which holds {@code aBody} below its title. */
	static Path folder(Path root, String aBody) throws IOException {
		write(root, "toc.md", "# Test Help\n\n- [A](pages/a.md)\n");
		write(root, "pages/a.md", "# A\n\n" + aBody + "\n");
		return root;
	}

	/**
	 * Creates the parent folders first, so paths such as pages/sub/a.md work in an empty root.
	 */
	static void write(Path root, String path, String text) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text, StandardCharsets.UTF_8);
	}

	/** A square PNG of random colours, which does not compress: 500 pixels a side is well over 500 KB. */
	static void image(Path root, String path, int side) throws IOException {
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		// The fixed seed makes the same pixels on each run.
		Random random = new Random(1);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		Files.createDirectories(root.resolve(path).getParent());
		ImageIO.write(image, "png", root.resolve(path).toFile());
	}
}
