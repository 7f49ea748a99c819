package org.calvotec.documentation;

import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.ImageRef;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.LinkRef;
import com.vladsch.flexmark.ast.MailLink;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.Dimension;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders help pages into html bodies for the two places the help is shown: the swing help window ({@code Target#SWING})
 * and the html export ({@code Target#WEB}, links between exported pages).
 * <p>
 * Rendering happens in steps:
 * </p>
 * <ol>
 * <li>flexmark parses and renders the markdown with raw html turned off;</li>
 * <li>while rendering, every link target is checked against {@link HelpSource}'s rules (relative targets must resolve
 * inside the source, external targets only if allowed) and every image is checked to resolve to a known image, is
 * shown with its size, and is scaled down to {@link #maxImageWidth};</li>
 * <li>the rendered html gets a pass through {@link HelpHtmlPolicy}; any violation makes the whole page a small
 * replacement notice.</li>
 * </ol>
 */
public final class HelpRenderer {
    /** Where the rendered html will be shown. */
    public enum Target {SWING, WEB}

    private static final Logger LG = LogManager.getLogger(HelpRenderer.class);
    // for swing, heading ids are turned into <a name=".."> anchors
    private static final Pattern HEADING_WITH_ID = Pattern.compile("<h([1-6]) id=\"([^\"]*)\">");
    // for swing, table row grouping tags are removed
    private static final Pattern TABLE_SECTION_TAG = Pattern.compile("</?(thead|tbody)>");

    /** A page body together with the images it displays, so that they can be shown one by one. */
    public record RenderedPage(String html, Map<String, ShownImage> images) {}

    /** An image as it is shown: the stored resource path and its shown size. */
    public record ShownImage(String path, int width, int height) {}

    private final HelpBook book;
    private final Target target;
    private final int maxImageWidth;

    public HelpRenderer(HelpBook book, Target target, int maxImageWidth) {
        this.book = book;
        this.target = target;
        this.maxImageWidth = maxImageWidth;
    }

    /**
     * Renders the body for page display, or a replacement notice if the page can't be rendered
     * or contains something the help does not allow.
     */
    public String renderBody(HelpPage page) {
        return renderPage(page).html();
    }

    /** Like {@link #renderBody(HelpPage)}, but together with the page's images for zoomed display. */
    public RenderedPage renderPage(HelpPage page) {
        // Filled by the image handler while rendering; its keys are the only image sources the
        // policy check below treats as known.
        Map<String, ShownImage> images = new LinkedHashMap<>();
        String html;
        try {
            html = render(page, images);
        } catch (RuntimeException | StackOverflowError e) {
            // broken source yields a notice instead of an error
            LG.warn("help page " + page.path() + " could not be rendered", e);
            return new RenderedPage(notice(page, "it could not be rendered"), Map.of());
        }
        // Images are judged by whether this renderer recorded them, so an img src it did not emit
        // itself counts as unknown.
        String violation = HelpHtmlPolicy.findViolation(html, images::containsKey);
        if (violation != null) {
            LG.warn("help page " + page.path() + " was not shown: " + violation);
            return new RenderedPage(notice(page, "it contains something the help does not allow (" + violation + ")"), Map.of());
        }
        // An unmodifiable view in the order the images were recorded, so callers can't change it.
        return new RenderedPage(html, Collections.unmodifiableMap(images));
    }

    /** The html body of the contents page: the help title and the table of contents tree linking to the pages. */
    public String renderContents() {
        StringBuilder html = new StringBuilder("<h1>").append(escape(book.getTitle())).append("</h1>\n");
        appendContentsEntries(html, book.getTableOfContents());
        // The contents show no images, so no image source counts as known.
        String violation = HelpHtmlPolicy.findViolation(html.toString(), source -> false);
        if (violation == null) {
            return html.toString();
        }
        // generated html is checked by the same policy; a violation replaces the contents with a notice
        LG.warn("help contents were not shown: " + violation);
        return "<h1>Contents</h1>\n<p>The contents can't be shown: they contain something the help does not allow ("
                + escape(violation) + ").</p>\n";
    }

    /**
     * Recursive over the tree; an entry without children adds no empty <ul>.
     */
    private void appendContentsEntries(StringBuilder html, List<HelpTocEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        html.append("<ul>\n");
        for (HelpTocEntry entry : entries) {
            html.append("<li>");
            String title = escape(entry.title());
            // An entry without a page path, or whose path is not a page of the book, shows as
            // plain text rather than a dead link.
            if (entry.pagePath() != null && book.getPageByPath(entry.pagePath()) != null) {
                // For WEB the href points at the exported .html, and index.html sits at the output
                // root, so source-relative paths need no ../ prefix.
                String href = target == Target.WEB ? toHtmlHref(entry.pagePath()) : entry.pagePath();
                html.append("<a href=\"").append(escape(href)).append("\">").append(title).append("</a>");
            } else {
                html.append(title);
            }
            appendContentsEntries(html, entry.children());
            html.append("</li>\n");
        }
        html.append("</ul>\n");
    }

    private String render(HelpPage page, Map<String, ShownImage> images) {
        // A new renderer per page, because the node renderer factory captures this page and its
        // image map.
        MutableDataSet options = new MutableDataSet(HelpBook.markdownOptions())
                .set(HtmlRenderer.GENERATE_HEADER_ID, true)
                .set(HtmlRenderer.RENDER_HEADER_ID, true)
                // raw html in the source is not rendered
                .set(HtmlRenderer.SUPPRESS_HTML, true)
                .set(HtmlRenderer.SUPPRESS_HTML_BLOCKS, true)
                .set(HtmlRenderer.SUPPRESS_HTML_COMMENT_BLOCKS, true)
                .set(HtmlRenderer.SUPPRESS_INLINE_HTML, true)
                .set(HtmlRenderer.SUPPRESS_INLINE_HTML_COMMENTS, true);
        HtmlRenderer renderer = HtmlRenderer.builder(options)
                .nodeRendererFactory(dataHolder -> new LinkAndImageRenderer(page, images))
                .build();
        String html = renderer.render(page.document());
        if (target != Target.SWING) {
            return html;
        }
        // Example: <h2 id="setup"> becomes <h2><a name="setup"></a>, which gives swing a named
        // anchor to scroll to.
        html = HEADING_WITH_ID.matcher(html).replaceAll("<h$1><a name=\"$2\"></a>");
        return TABLE_SECTION_TAG.matcher(html).replaceAll("");
    }

    private static String notice(HelpPage page, String reason) {
        return "<h1>" + escape(page.title()) + "</h1>\n"
                + "<p>This help page can't be shown: " + escape(reason) + ".</p>\n";
    }

    /** Renders links and images under the explicit link policy instead of trusting anchors/images from the source. */
    private final class LinkAndImageRenderer implements NodeRenderer {
        private final HelpPage page;
        private final Map<String, ShownImage> images;

        private LinkAndImageRenderer(HelpPage page, Map<String, ShownImage> images) {
            this.page = page;
            this.images = images;
        }

        public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
            // One handler per node class; each link and image form takes the same checks.
            return Set.of(
                    new NodeRenderingHandler<>(Link.class, (Link node, NodeRendererContext context, HtmlWriter html) ->
                            link(node.getUrl().unescape(), node.getTitle().isNull() ? null : node.getTitle().unescape(), node, context, html)),
                    new NodeRenderingHandler<>(LinkRef.class, (LinkRef node, NodeRendererContext context, HtmlWriter html) -> {
                        // An undefined reference such as [text][missing] is written back as its
                        // source text, escaped, with no link.
                        Reference reference = node.isDefined()
                                ? node.getReferenceNode(Parser.REFERENCES.get(node.getDocument())) : null;
                        if (reference == null) {
                            html.text(node.getChars().unescape());
                            return;
                        }
                        link(reference.getUrl().unescape(),
                                reference.getTitle().isNull() ? null : reference.getTitle().unescape(),
                                node, context, html);
                    }),
                    // autolinks and mail links pass the same policy as explicit links
                    new NodeRenderingHandler<>(AutoLink.class, (AutoLink node, NodeRendererContext context, HtmlWriter html) -> {
                        String text = node.getText().toString();
                        // a bare "www." autolink gets an https scheme
                        String href = text.startsWith("www.") ? "https://" + text : text;
                        // No child nodes, so the autolink text is written escaped as the link
                        // text.
                        link(href, null, null, context, html, text);
                    }),
                    new NodeRenderingHandler<>(MailLink.class, (MailLink node, NodeRendererContext context, HtmlWriter html) -> {
                        String address = node.getText().unescape();
                        // The mailto: prefix makes mail addresses pass through the external link
                        // rules.
                        link("mailto:" + address, null, null, context, html, address);
                    }),
                    new NodeRenderingHandler<>(Image.class, (Image node, NodeRendererContext context, HtmlWriter html) ->
                            image(node.getUrl().unescape(), node, html)),
                    new NodeRenderingHandler<>(ImageRef.class, (ImageRef node, NodeRendererContext context, HtmlWriter html) -> {
                        Reference reference = node.isDefined()
                                ? node.getReferenceNode(Parser.REFERENCES.get(node.getDocument())) : null;
                        if (reference == null) {
                            html.text(node.getChars().unescape());
                            return;
                        }
                        image(reference.getUrl().unescape(), node, html);
                    }));
        }

        private void link(String href, String title, Node children, NodeRendererContext context, HtmlWriter html) {
            link(href, title, children, context, html, null);
        }

        /**
         * A rejected href keeps the link text visible but drops the <a>; the opening and closing
         * tags share one condition, so they stay balanced.
         */
        private void link(String href, String title, Node children, NodeRendererContext context, HtmlWriter html, String plainText) {
            String allowedHref = allowedHref(page, href);
            if (allowedHref != null) {
                html.attr("href", allowedHref);
                if (title != null && !title.isBlank()) {
                    html.attr("title", title);
                }
                // withAttr applies the pending href and title to this tag only.
                html.withAttr().tag("a");
            }
            if (children != null) {
                context.renderChildren(children);
            } else {
                html.text(plainText);
            }
            if (allowedHref != null) {
                html.tag("/a");
            }
        }

        private void image(String src, Node node, HtmlWriter html) {
            String altText = HelpBook.textOf(node);
            String imagePath = HelpBook.resolvePath(page.path(), src);
            // Shown only if the path resolves and the book knows the image size; otherwise the alt
            // text appears as "[alt]", or nothing if it is empty.
            Dimension size = imagePath == null ? null : book.getImageSize(imagePath);
            String imageSource = size == null ? null : imageSource(page, imagePath);
            if (imageSource == null) {
                if (!altText.isEmpty()) {
                    html.text("[" + altText + "]");
                }
                return;
            }
            // scaled down to maxImageWidth if needed, keeping the aspect ratio
            int width = Math.min(size.width, maxImageWidth);
            // Height is at least 1: 2000x1 scales to 900x0.45, which rounds to 0, so it becomes 1.
            int height = Math.max(1, (int) Math.round(size.height * (width / (double) size.width)));
            // keyed by the shown source, remembering the stored path for zooming
            images.putIfAbsent(imageSource, new ShownImage(imagePath, width, height));
            html.attr("src", imageSource)
                    .attr("alt", altText)
                    .attr("width", Integer.toString(width))
                    .attr("height", Integer.toString(height))
                    .withAttr()
                    .tagVoid("img");
        }
    }

    /**
     * The (relative) href a link may have in the html, or null if the link must not be made clickable: external targets
     * are allowed if {@link HelpBook#isAllowedExternalLink} says so, relative targets if they stay within the source
     * and the target is an existing page or known resource.
     */
    private String allowedHref(HelpPage page, String href) {
        // An empty target gives no clickable link.
        if (href == null || href.isEmpty()) {
            return null;
        }
        if (HelpBook.isExternal(href)) {
            // Allowed external targets are kept exactly as written.
            return HelpBook.isAllowedExternalLink(href) ? href : null;
        }
        String targetPath = HelpBook.resolvePath(page.path(), href);
        if (targetPath == null || !HelpSource.isAllowedPath(targetPath)) {
            return null;
        }
        HelpPage targetPage = book.getPageByPath(targetPath);
        // Only a target that is neither a page nor a resource is rejected here; the path checks
        // above have already passed.
        if (targetPage == null && book.getResourceUrl(targetPath) == null) {
            return null; // neither a page nor a known resource (image) -> don't make it clickable
        }
        // Always goes through the source root: from "a/b.md" to "a/c.md" this gives "../a/c.md".
        String relative = relativePath(page.path(), targetPath);
        String fragment = HelpBook.fragmentOf(href);
        if (fragment != null && targetPage != null) {
            // A fragment is swapped for the target page's heading id when the book resolves one;
            // otherwise it is kept as written.
            String headingId = book.resolveHeadingId(targetPage, fragment);
            if (headingId != null) {
                fragment = headingId;
            }
        }
        String hash = (fragment == null) ? "" : "#" + fragment;
        // A "#..." link on the same page keeps only the anchor; if no fragment is found, the link
        // is not clickable.
        if (targetPath.equals(page.path()) && href.startsWith("#")) {
            return hash.isEmpty() ? null : hash; // plain in-page anchor
        }
        if (target == Target.WEB) {
            // Example: "../guide/start.md#run" becomes "../guide/start.html#run".
            return toHtmlHref(relative + hash);
        }
        // swing: the source path with the anchor, as is
        return relative + hash;
    }

    /** The href/src an image may use in the html, or null if it must not be shown (no readable image resource). */
    private String imageSource(HelpPage page, String imagePath) {
        // WEB uses the same source-relative location that HelpSiteExporter copies images to; swing
        // uses the resource URL, or nothing if there is none.
        if (target == Target.WEB) {
            // the export copies the images to the same relative location
            return relativePath(page.path(), imagePath);
        }
        URL url = book.getResourceUrl(imagePath);
        return url == null ? null : url.toExternalForm();
    }

    /** The relative path from a file in the directory of fromPath to toPath, both source-relative ('/' separated). */
    static String relativePath(String fromPath, String toPath) {
        // Each '/' in fromPath is one directory level: "models/spatial/geometry.md" gives "../../"
        // + toPath.
        int depth = (int) fromPath.chars().filter(c -> c == '/').count();
        return "../".repeat(depth) + toPath;
    }

    /** Turns a ".md" link target into the ".html" of the exported page, keeping any fragment. */
    static String toHtmlHref(String href) {
        // Example: "page.md#top" becomes "page.html#top"; "image.png" or "page.md.txt" is returned
        // unchanged.
        int hash = href.indexOf('#');
        String target = (hash < 0) ? href : href.substring(0, hash);
        String fragment = (hash < 0) ? "" : href.substring(hash);
        if (!target.endsWith(".md")) {
            return href;
        }
        return target.substring(0, target.length() - ".md".length()) + ".html" + fragment;
    }

    static String escape(String text) {
        // '&' goes first so the entities added after it are not escaped again; quotes are escaped
        // so the result can go in double-quoted attribute values.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
