package org.calvotec.documentation;

import com.vladsch.flexmark.ast.InlineLinkNode;
import com.vladsch.flexmark.ast.RefNode;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Exports the help book to a static website directory: one html file per page (flexmark rendering, web target of the
 * {@link HelpRenderer}), the book table of contents as {@code index.html} and the shared stylesheet {@code help.css};
 * all files keep their source folder structure, images are copied to their source-relative paths. Relative links
 * between pages work in this layout.
 * <p>
 * The export fails before writing anything if the checks report errors; other problems are printed.
 * </p>
 */
public final class HelpSiteExporter {
    /** Maximum image width in the html, larger images are scaled down. */
    private static final int MAX_IMAGE_WIDTH = 900;
    private static final String STYLESHEET = "help.css";
    /**
     * Written once at the output root; every page reaches it through its toRoot prefix.
     */
    private static final String CSS = """
            body { font-family: -apple-system, "Segoe UI", Helvetica, Arial, sans-serif; line-height: 1.5;
                   max-width: 60em; margin: 0 auto; padding: 1em 1.5em 3em; color: #1f2328; background: #fff; }
            nav { font-size: 0.9em; margin-bottom: 1.5em; }
            a { color: #1a5fb4; }
            img { max-width: 100%; height: auto; }
            code, pre { background: #f2f3f5; }
            table { border-collapse: collapse; }
            th, td { border: 1px solid #d0d7de; padding: 0.25em 0.6em; }
            @media (prefers-color-scheme: dark) {
              body { color: #e6e6e6; background: #1e1f22; }
              a { color: #8cb4ff; }
              code, pre { background: #2b2d31; }
              th, td { border-color: #44474d; }
            }
            """;

    private HelpSiteExporter() {}

    /** {@code <help source dir> <output dir>}; / separated page paths are created below the output directory. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java " + HelpSiteExporter.class.getName() + " <help source dir> <output dir>");
            // Exits before export, which would otherwise index args that are not there.
            System.exit(1);
        }
        export(new File(args[0]), new File(args[1]).toPath());
    }

    /** Exports the book in the source directory to the output directory; throws if the book has problems. */
    public static void export(File sourceDirectory, Path outputDirectory) throws IOException {
        HelpBook book = HelpBook.fromDirectory(sourceDirectory);
        List<HelpProblem> problems = HelpChecks.check(book);
        List<HelpProblem> errors = HelpChecks.errors(problems);
        // Errors stop the export before anything is written; problems that are not errors are only
        // printed and the export continues.
        if (!errors.isEmpty()) {
            throw new IOException("help source has problems:\n"
                    + errors.stream().map(HelpProblem::toString).collect(Collectors.joining("\n")));
        }
        for (HelpProblem problem : problems) {
            System.err.println(problem);
        }
        HelpRenderer renderer = new HelpRenderer(book, HelpRenderer.Target.WEB, MAX_IMAGE_WIDTH);
        Files.createDirectories(outputDirectory);
        Files.writeString(outputDirectory.resolve(STYLESHEET), CSS, StandardCharsets.UTF_8);
        Files.writeString(outputDirectory.resolve("index.html"), indexHtml(book, renderer), StandardCharsets.UTF_8);
        for (HelpPage page : book.getPages()) {
            // The output mirrors the source path: "guide/start.md" is written to
            // "guide/start.html".
            Path pageFile = outputDirectory.resolve(HelpRenderer.toHtmlHref(page.path()));
            Files.createDirectories(pageFile.getParent());
            // Same depth count as HelpRenderer.relativePath: "guide/start.md" gets "../" to reach
            // help.css and index.html.
            String toRoot = "../".repeat((int) page.path().chars().filter(c -> c == '/').count());
            // renderBody gives a notice instead of throwing, so one broken page doesn't stop the
            // export.
            Files.writeString(pageFile, pageHtml(page.title(), toRoot, renderer.renderBody(page)), StandardCharsets.UTF_8);
        }
        int images = copyImages(book, outputDirectory);
        System.out.println("wrote " + book.getPages().size() + " help pages and " + images + " images to " + outputDirectory);
    }

    private static String pageHtml(String title, String toRoot, String body) {
        return "<!doctype html>\n<html lang=\"en\">\n<head>\n"
                + "<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + escape(title) + " - VCell Help</title>\n"
                + "<link rel=\"stylesheet\" href=\"" + toRoot + STYLESHEET + "\">\n"
                + "</head>\n<body>\n"
                + "<nav><a href=\"" + toRoot + "index.html\">VCell Help contents</a></nav>\n"
                + body
                + "</body>\n</html>\n";
    }

    private static String indexHtml(HelpBook book, HelpRenderer renderer) {
        // the contents page gets no nav link to itself
        return pageHtml(book.getTitle(), "", renderer.renderContents())
                .replace("<nav><a href=\"index.html\">VCell Help contents</a></nav>\n", "");
    }

    private static int copyImages(HelpBook book, Path outputDirectory) throws IOException {
        // The same image used on several pages is copied once, in sorted order.
        Set<String> imagePaths = new TreeSet<>(); // deduplicated, deterministic
        for (HelpPage page : book.getPages()) {
            for (Node node : page.document().getDescendants()) {
                String src = null;
                // Uses the same image nodes and path resolution as the renderer (a shown image it
                // cannot draw stops the export at the checks), so every img src the WEB target
                // emits has a copied file. Links are taken too, so any file a page links to that the
                // checks accept, a plain file that is not a page, is copied as well.
                if (node instanceof InlineLinkNode link) {
                    src = link.getUrl().unescape();
                } else if (node instanceof RefNode ref && ref.isDefined()) {
                    Reference reference = ref.getReferenceNode(Parser.REFERENCES.get(ref.getDocument()));
                    if (reference != null) {
                        src = reference.getUrl().unescape();
                    }
                }
                if (src == null) {
                    continue;
                }
                String imagePath = HelpBook.resolvePath(page.path(), src);
                if (imagePath != null && book.getPageByPath(imagePath) == null && book.getSource().locate(imagePath) != null) {
                    imagePaths.add(imagePath);
                }
            }
        }
        for (String imagePath : imagePaths) {
            // Stored at its source-relative path, which is where HelpRenderer's relative image
            // sources point.
            Path target = outputDirectory.resolve(imagePath);
            Files.createDirectories(target.getParent());
            Files.write(target, book.getSource().read(imagePath, HelpSource.MAX_IMAGE_BYTES));
        }
        return imagePaths.size();
    }

    /**
     * Only used for the title element text, so quotes are left as they are.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
