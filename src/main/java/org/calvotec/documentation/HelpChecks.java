/*
 * Checks a help book and returns its problems, starting from those the book itself recorded. Every
 * parsed page is walked node by node for a title, HTML, images, links and syntax the help viewer
 * does not understand; then every source file is checked, then each page name in HelpIds.
 * checkPage fills a shared set of shown image paths that checkFiles reads, so all pages must be
 * checked before the files. The result lists errors first, then warnings, each group in the order
 * found.
 */
package org.calvotec.documentation;

import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.ImageRef;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.LinkRef;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks the help book for problems.
 */
public final class HelpChecks {

    /** A syntax only Obsidian understands, and what to write instead. */
    private record ObsidianSyntax(Pattern pattern, String instead) {
    }

    /**
     * Syntax that Obsidian understands and the help viewer does not.
     */
    private static final List<ObsidianSyntax> OBSIDIAN_ONLY_SYNTAX = List.of(
            new ObsidianSyntax(Pattern.compile("(?<!\\\\)!?\\[\\["), "a [[wikilink]] or ![[embed]]: use [text](page.md) or ![](../../images/name.png)"),
            new ObsidianSyntax(Pattern.compile("(?<![\\\\=])==(?=\\S)[^=\\n]*\\S=="), "an ==highlight==: use **bold**"),
            new ObsidianSyntax(Pattern.compile("(?<!\\\\)%%"), "a %%comment%%: use <!-- comment -->"),
            new ObsidianSyntax(Pattern.compile("(?m)\\s\\^[A-Za-z0-9-]+$"), "a ^block-reference: link to a heading instead"));

    /** Images ship in VCell, so they are kept small. */
    public static final long LARGE_IMAGE_BYTES = 500_000;

    /**
     * Only static methods, so no instance is ever made.
     */
    private HelpChecks() {
    }

    /** Every problem in the book, warnings last. */
    public static List<HelpProblem> check(HelpBook book) {
        // The book's own problems are copied into a new list, so appending here leaves the book's
        // list as it was.
        List<HelpProblem> problems = new ArrayList<>(book.getProblems());
        // The images the book actually shows: an image nothing shows still ships in VCell.
        Set<String> shownImages = new HashSet<>();
        for (HelpPage page : book.getPages()) {
            // Each page adds the resolved path of every image it shows to shownImages.
            checkPage(book, page, shownImages, problems);
        }
        // Runs after every page is checked, because an image missing from shownImages is reported
        // as unused.
        checkFiles(book, shownImages, problems);
        checkHelpIds(book, problems);
        // Errors first, then warnings.
        List<HelpProblem> ordered = new ArrayList<>(problems.size());
        // Two passes keep the found order inside each group, e.g. [W1, E1, W2, E2] becomes [E1,
        // E2, W1, W2].
        for (HelpProblem problem : problems) {
            if (!problem.isWarning()) ordered.add(problem);
        }
        for (HelpProblem problem : problems) {
            if (problem.isWarning()) ordered.add(problem);
        }
        return ordered;
    }

    /**
     * Keeps only the non-warning problems, in their given order.
     */
    public static List<HelpProblem> errors(List<HelpProblem> problems) {
        return problems.stream().filter(problem -> !problem.isWarning()).toList();
    }

    /**
     * Checks every file of the help source: its name, that it is a plain file, and that a page
     * is linked and an image is shown.
     */
    private static void checkFiles(HelpBook book, Set<String> shownImages, List<HelpProblem> problems) {
        List<String> files;
        try {
            files = book.getSource().listFiles();
        } catch (IOException e) {
            // When listing fails, a single UNREADABLE problem with an empty path is reported and
            // no file is checked.
            problems.add(HelpProblem.of(HelpProblem.Kind.UNREADABLE, "", e.getMessage()));
            return;
        }
        // A Markdown file under pages/ whose path is not among the book's pages is reported as
        // unlinked.
        Set<String> pagePaths = new HashSet<>();
        for (HelpPage page : book.getPages()) {
            pagePaths.add(page.path());
        }
        for (String path : files) {
            // The checks form one else-if chain, so each file gets at most one problem and the
            // first failing check wins; a badly named unused image is reported only for its name.
            if (!HelpSource.isAllowedPath(path)) {
                problems.add(HelpProblem.of(HelpProblem.Kind.FILE_NAME, path,
                        "rename it using only letters, digits, '_' and '-' (no spaces), with one extension"));
            } else if (book.getSource().locate(path) == null) {
                problems.add(HelpProblem.of(HelpProblem.Kind.NOT_A_PLAIN_FILE, path,
                        "this file is a link (shortcut) or not a plain file; the help only reads plain files"));
            } else if (path.startsWith("pages/") && path.endsWith(".md") && !pagePaths.contains(path)) {
                problems.add(HelpProblem.of(HelpProblem.Kind.UNLINKED_PAGE, path,
                        "nothing links to this page; add it to toc.md or link it from a page"));
            } else if (path.startsWith("images/") && !shownImages.contains(path)) {
                problems.add(HelpProblem.of(HelpProblem.Kind.UNUSED_IMAGE, path,
                        "no page shows this image, but it still ships in VCell; delete it if it is no longer needed"));
            }
        }
    }

    private static void checkPage(HelpBook book, HelpPage page, Set<String> shownImages, List<HelpProblem> problems) {
        boolean hasTitle = false;
        // HTML is reported once per line.
        Set<Integer> htmlLines = new HashSet<>();
        for (Node node : page.document().getDescendants()) {
            // The parser's line numbers start at 0; problems use lines that start at 1.
            int line = node.getLineNumber() + 1;
            if (node instanceof Heading heading && heading.getLevel() == 1) {
                hasTitle = true;
            }
            if (node instanceof HtmlBlock || node instanceof HtmlInline) {
                if (htmlLines.add(line)) {
                    problems.add(new HelpProblem(HelpProblem.Kind.HTML, page.path(), line, "HTML is not shown in the help; use Markdown instead"));
                }
                // HTML nodes skip the image, link and syntax checks.
                continue;
            }
            if (node instanceof Image image) {
                checkImage(book, page, line, image.getUrl().unescape(), shownImages, problems);
            } else if (node instanceof ImageRef imageRef) {
                // A reference image whose label is not defined yields no reference and is not
                // checked.
                Reference reference = reference(imageRef.isDefined(), imageRef);
                if (reference != null) {
                    checkImage(book, page, line, reference.getUrl().unescape(), shownImages, problems);
                }
            } else if (node instanceof Link link) {
                checkLink(book, page, line, link.getUrl().unescape(), problems);
            } else if (node instanceof LinkRef linkRef) {
                Reference reference = reference(linkRef.isDefined(), linkRef);
                if (reference != null) {
                    checkLink(book, page, line, reference.getUrl().unescape(), problems);
                }
            } else if (node instanceof AutoLink autoLink) {
                String text = autoLink.getText().toString();
                checkLink(book, page, line, text.startsWith("www.") ? "https://" + text : text, problems);
            }
            // Only paragraphs and headings are scanned for the unsupported syntax.
            if (node instanceof Paragraph || node instanceof Heading) {
                checkObsidianSyntax(page, node, problems);
            }
        }
        if (!hasTitle) {
            problems.add(new HelpProblem(HelpProblem.Kind.NO_TITLE, page.path(), 1, "this page has no title; start it with '# Title'"));
        }
    }

    /** The reference a link with a reference label points to, if its label exists. */
    private static Reference reference(boolean defined, Node refNode) {
        if (!defined) return null;
        if (refNode instanceof LinkRef linkRef) {
            // The reference is looked up in the references repository stored on the node's
            // document.
            return linkRef.getReferenceNode(Parser.REFERENCES.get(refNode.getDocument()));
        }
        if (refNode instanceof ImageRef imageRef) {
            return imageRef.getReferenceNode(Parser.REFERENCES.get(refNode.getDocument()));
        }
        return null;
    }

    private static void checkImage(HelpBook book, HelpPage page, int line, String src, Set<String> shownImages, List<HelpProblem> problems) {
        // Images from outside the help are reported and not resolved further.
        if (HelpBook.isExternal(src)) {
            problems.add(new HelpProblem(HelpProblem.Kind.IMAGE, page.path(), line, "image " + quoted(src) + " must be a file in the images folder"));
            return;
        }
        // A null path means the source resolves outside the help folder.
        String imagePath = HelpBook.resolvePath(page.path(), src);
        if (imagePath == null) {
            problems.add(new HelpProblem(HelpProblem.Kind.IMAGE, page.path(), line, "image " + quoted(src) + " is outside the help folder"));
            return;
        }
        // Recorded as shown before the image's own problem is checked, so a faulty image is not
        // also reported as unused.
        boolean firstTimeShown = shownImages.add(imagePath);
        String imageProblem = book.imageProblem(imagePath);
        if (imageProblem != null) {
            problems.add(new HelpProblem(HelpProblem.Kind.IMAGE, page.path(), line, "image " + quoted(src) + " " + imageProblem));
            return;
        }
        // The size is checked only on the first showing, so a large image shown on several pages
        // is reported once, at the first place it appears.
        if (!firstTimeShown) {
            return;
        }
        long bytes = book.getSource().size(imagePath);
        if (bytes > LARGE_IMAGE_BYTES) {
            problems.add(new HelpProblem(HelpProblem.Kind.LARGE_IMAGE, page.path(), line, "image " + quoted(src)
                    + " is " + kilobytes(bytes) + ", and every image ships in VCell; keep images under "
                    + kilobytes(LARGE_IMAGE_BYTES) + " (crop it, make it smaller, or save it with fewer colours)"));
        }
    }

    /** The size in kilobytes of 1000 bytes, rounded. */
    private static String kilobytes(long bytes) {
        // Rounds half up: 499,500 bytes gives (499,500 + 500) / 1000 = 1,000, shown as "1,000 KB";
        // the grouping separator follows the default locale.
        return String.format("%,d KB", (bytes + 500) / 1000);
    }

    private static void checkLink(HelpBook book, HelpPage page, int line, String href, List<HelpProblem> problems) {
        // External links are checked only for their scheme; nothing else about them is checked.
        if (HelpBook.isExternal(href)) {
            if (!HelpBook.isAllowedExternalLink(href)) {
                problems.add(new HelpProblem(HelpProblem.Kind.LINK_NOT_ALLOWED, page.path(), line,
                        "link " + quoted(href) + " is not shown; links outside the help must start with https://, http:// or mailto:"));
            }
            return;
        }
        String targetPath = HelpBook.resolvePath(page.path(), href);
        // An unresolvable path and a path the source cannot locate both count as broken.
        if (targetPath == null || book.getSource().locate(targetPath) == null) {
            problems.add(new HelpProblem(HelpProblem.Kind.BROKEN_LINK, page.path(), line, "broken link " + quoted(href) + " (names are case-sensitive)"));
            return;
        }
        String fragment = HelpBook.fragmentOf(href);
        // The fragment is checked only when the target is a Markdown page; a link without a
        // fragment, or to an image, stops here.
        if (fragment == null || !targetPath.endsWith(".md")) {
            return;
        }
        HelpPage targetPage = book.getPageByPath(targetPath);
        // A target that is not loaded as a page is reported the same way as a fragment that names
        // no heading.
        if (targetPage == null || book.resolveHeadingId(targetPage, fragment) == null) {
            problems.add(new HelpProblem(HelpProblem.Kind.MISSING_HEADING, page.path(), line, "link " + quoted(href) + " names no heading in " + targetPath));
        }
    }

    private static void checkObsidianSyntax(HelpPage page, Node node, List<HelpProblem> problems) {
        int line = node.getLineNumber() + 1;
        // Text inside backticks is not checked.
        String text = withoutInlineCode(node);
        // A block quote whose first child begins with "[!" is reported as a callout.
        if (node.getParent() instanceof BlockQuote quote && quote.getFirstChild() == node && text.startsWith("[!")) {
            problems.add(new HelpProblem(HelpProblem.Kind.OBSIDIAN_SYNTAX, page.path(), line, "a > [!callout]: use a plain > quote or **Note:**"));
        }
        // Each pattern adds at most one problem per block, but several patterns can each add one.
        for (ObsidianSyntax syntax : OBSIDIAN_ONLY_SYNTAX) {
            if (syntax.pattern().matcher(text).find()) {
                problems.add(new HelpProblem(HelpProblem.Kind.OBSIDIAN_SYNTAX, page.path(), line, syntax.instead()));
            }
        }
    }

    /**
     * The block's text as it appears in the file, with the text inside backticks replaced by spaces,
     * so the other characters keep their places.
     */
    private static String withoutInlineCode(Node block) {
        // The block's raw source characters; a child's file offset minus the block's start offset
        // gives its index here.
        StringBuilder text = new StringBuilder(block.getChars());
        int start = block.getStartOffset();
        for (Node node : block.getDescendants()) {
            if (node instanceof Code) {
                for (int offset = node.getStartOffset(); offset < node.getEndOffset(); offset++) {
                    int index = offset - start;
                    // Newlines are kept, so line-anchored patterns such as the block-reference one
                    // still see line ends; indexes outside the block are skipped.
                    if (index >= 0 && index < text.length() && text.charAt(index) != '\n') {
                        text.setCharAt(index, ' ');
                    }
                }
            }
        }
        return text.toString();
    }

    private static String quoted(String text) {
        // Text over 120 characters is cut to 117 plus "...", so the quoted part is at most 120
        // characters, e.g. a 200-character link shows its first 117.
        return "'" + (text.length() <= 120 ? text : text.substring(0, 117) + "...") + "'";
    }

    /** Every page name VCell opens (the String constants of HelpIds) must exist in the help. */
    private static void checkHelpIds(HelpBook book, List<HelpProblem> problems) {
        // Declared fields are read by reflection; only static String fields count as page names.
        for (Field field : HelpIds.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
                continue;
            }
            String pageId;
            try {
                // A static field is read with a null target; a field that cannot be accessed is
                // passed over.
                pageId = (String) field.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            // A page name the book cannot find is reported with an empty path, naming the constant
            // that holds it.
            if (book.findPage(pageId) == null) {
                problems.add(HelpProblem.of(HelpProblem.Kind.MISSING_PAGE_FOR_VCELL, "",
                        "VCell opens a page named " + pageId + " (HelpIds." + field.getName() + "), and the help has none"));
            }
        }
    }
}
