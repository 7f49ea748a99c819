package org.calvotec.documentation;

import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.LinkRef;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.renderer.HeaderIdGenerator;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.sequence.Escaping;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The whole help: the table of contents in toc.md, the pages it lists, and the pages
 * reachable from those by links.
 *
 * <p>Links between pages, repeated page names, names of files, and the size of the whole
 * help are all checked here; anything that fails is left out and reported as a problem.</p>
 *
 * <p>Names are case-sensitive.</p>
 */
public final class HelpBook {

	/** Where the built-in help lies on the classpath. */
	public static final String CLASSPATH_ROOT = "/vcellHelp/";
	/** The table of contents page. */
	public static final String TOC_PATH = "toc.md";

	private static final Logger LG = LogManager.getLogger(HelpBook.class);

	/** Limits above which content is left out and reported as a problem. */
	public static final int MAX_PAGES = 1000;
	public static final int MAX_TOC_DEPTH = 10;
	public static final int MAX_IMAGE_DIMENSION = 10000;
	public static final long MAX_IMAGE_PIXELS = 40_000_000L;
	public static final int MAX_PAGE_NODES = 20_000;
	public static final int MAX_BOOK_NODES = 200_000;

	/** A link that leaves the app for a browser: any URI scheme (https:, mailto:, ...). */
	private static final Pattern EXTERNAL_HREF = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*", Pattern.DOTALL);

	private static final DataHolder MARKDOWN_OPTIONS = new MutableDataSet()
			.set(Parser.EXTENSIONS, List.of(TablesExtension.create()))
			.toImmutable();
	/** The Markdown parser, built once. */
	private static final Parser PARSER = Parser.builder(MARKDOWN_OPTIONS).build();

	/** The built-in book, read once and shared. */
	private static HelpBook classpathBook;

	/** The heading anchors of one page, with ways to find them from a link fragment. */
	private record HeadingIndex(Set<String> ids,  // generated anchor ids
	                            Map<String, String> idByLowerText,  // trimmed, lowercased heading text -> id
	                            Map<String, String> idByLetters) {  // letters+digits only -> id
	}

	private final HelpSource source;
	private final String title;
	private final List<HelpTocEntry> tableOfContents;
	private final Map<String, HelpPage> pagesByPath = new LinkedHashMap<>();
	private final Map<String, HelpPage> pagesById = new HashMap<>();
	private final Map<String, List<String>> tocTrailsByPath = new HashMap<>();
	private final Map<String, Dimension> imageSizes = new ConcurrentHashMap<>();
	private final Map<String, String> imageProblems = new ConcurrentHashMap<>();
	private final Map<String, HeadingIndex> headingIndexByPath = new ConcurrentHashMap<>();
	private final List<HelpProblem> problems = new ArrayList<>();
	private int bookNodes = 0;

	/**
	 * Loads the book from a place that offers the files a help needs.
	 *
	 * @param source where the help is read from
	 * @throws IOException the table of contents cannot be read, or lists no page that could be read
	 */
	public HelpBook(HelpSource source) throws IOException {
		this.source = source;
		// The contents must be read before loadPages, which walks tableOfContents and relies on
		// the trails filled during readTocList.
		Document tocDocument = parse(readText(source, TOC_PATH));
		this.title = firstHeadingText(tocDocument, "VCell Help");
		this.tableOfContents = readTocList(tocDocument);
		loadPages();
		// This also throws when every contents entry failed its checks or could not be read.
		if (pagesByPath.isEmpty()) {
			throw new IOException(TOC_PATH + " lists no page that could be read");
		}
	}

	/**
	 * The app's own copy of the help, read once; every call returns the same instance.
	 */
	public static synchronized HelpBook fromClasspath() throws IOException {
		// If loading throws, nothing is cached and the next call tries again. Problems are logged
		// only on the first successful load.
		if (classpathBook == null) {
			classpathBook = new HelpBook(HelpSource.BuiltIn.INSTANCE);
			for (HelpProblem problem : classpathBook.problems) {
				LG.warn("help: " + problem);
			}
		}
		return classpathBook;
	}

	/**
	 * Reads a help book from a local folder.
	 */
	public static HelpBook fromDirectory(File rootDirectory) throws IOException {
		// Unlike fromClasspath, every call reads the folder afresh.
		return new HelpBook(HelpSource.Folder.open(rootDirectory));
	}

	public String getTitle() {
		return title;
	}

	/** The contents exactly as it reads in toc.md. */
	public List<HelpTocEntry> getTableOfContents() {
		return tableOfContents;
	}

	/** Every page loaded, in the order they were loaded. */
	public Collection<HelpPage> getPages() {
		return Collections.unmodifiableCollection(pagesByPath.values());
	}

	/** The page with this {@code id}, or null. */
	public HelpPage findPage(String pageId) {
		return pagesById.get(pageId);
	}

	/** The page at this book path, or null. */
	public HelpPage getPageByPath(String path) {
		return pagesByPath.get(path);
	}

	/** Where a file of the book reads from, or null. */
	public URL getResourceUrl(String path) {
		return source.locate(path);
	}

	/** The folder or the book the help reads from. */
	public HelpSource getSource() {
		return source;
	}

	/** The titles of the section headings above this page in the contents, outermost first. */
	public List<String> getTocTrail(String pagePath) {
		return tocTrailsByPath.getOrDefault(pagePath, List.of());
	}

	/** Every problem the load found, in the order found. */
	public List<HelpProblem> getProblems() {
		return Collections.unmodifiableList(problems);
	}

	/**
	 * The text of a page: headings, links, table cells and code, with no Markdown marks.
	 */
	public static String plainText(HelpPage page) {
		return textOf(page.document());
	}

	/**
	 * The anchor id of the heading in {@code page} that {@code fragment} names, or null when
	 * no heading matches.
	 */
	public String resolveHeadingId(HelpPage page, String fragment) {
		// The 500-character cap bounds the decoding and index work for one link.
		if (fragment == null || fragment.isEmpty() || fragment.length() > 500) {
			return null;
		}
		HeadingIndex index = headingIndexByPath.computeIfAbsent(page.path(), path -> headingIndex(page));
		if (index.ids().contains(fragment)) {
			return fragment;
		}
		// A link may escape characters the heading's own anchor does not, or match the
		// heading's words in different case.
		String decoded = percentDecode(fragment).trim();
		String byText = index.idByLowerText().get(decoded.toLowerCase(Locale.ROOT));
		if (byText != null) {
			return byText;
		}
		String wanted = lettersAndDigits(decoded);
		// A fragment with no letters or digits matches nothing rather than matching the empty key.
		return wanted.isEmpty() ? null : index.idByLetters().get(wanted);
	}

	/** Builds the anchor index of a page's headings. */
	private static HeadingIndex headingIndex(HelpPage page) {
		// The ids are generated with the same options the book is parsed with.
		HeaderIdGenerator idGenerator = new HeaderIdGenerator(MARKDOWN_OPTIONS);
		// This sets the anchor ids on the headings of the page's own document. It runs once per
		// path because the result is cached by computeIfAbsent.
		idGenerator.generateIds(page.document());
		Set<String> ids = new HashSet<>();
		Map<String, String> idByLowerText = new HashMap<>();
		Map<String, String> idByLetters = new HashMap<>();
		for (Node node : page.document().getDescendants()) {
			if (node instanceof Heading heading) {
				String id = heading.getAnchorRefId();
				String text = textOf(heading);
				ids.add(id);
				// When two headings share text, the first one keeps the entry. For example, "Model
				// Setup" is indexed as "model setup" and "modelsetup", so "#Model%20Setup" and
				// "#model-setup" both reach it.
				idByLowerText.putIfAbsent(text.toLowerCase(Locale.ROOT), id);
				String letters = lettersAndDigits(text);
				if (!letters.isEmpty()) {
					idByLetters.putIfAbsent(letters, id);
				}
			}
		}
		return new HeadingIndex(ids, idByLowerText, idByLetters);
	}

	/** Visible text of {@code root}, with code and marks read as the words they are. */
	static String textOf(Node root) {
		StringBuilder text = new StringBuilder();
		for (Node node : root.getDescendants()) {
			if (node instanceof Code code) {
				text.append(code.getText());
			} else if (node instanceof Text && !(node.getParent() instanceof Code)) {
				text.append(Escaping.unescapeString(node.getChars()));   // turns \* into *
			} else if (node instanceof SoftLineBreak || node instanceof HardLineBreak || node instanceof Block) {
				text.append(' ');
			}
		}
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	private static String percentDecode(String text) {
		try {
			// URLDecoder would turn '+' into a space, so it is escaped as %2B first and survives
			// as a literal plus. A malformed escape such as "%zz" throws, and the fragment is then
			// matched as written.
			return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private static String lettersAndDigits(String text) {
		StringBuilder kept = new StringBuilder();
		text.codePoints().filter(Character::isLetterOrDigit).map(Character::toLowerCase)
				.forEach(kept::appendCodePoint);
		return kept.toString();
	}

	/** Pixel size of an image in the book, read from its header, or null when it cannot be shown. */
	public Dimension getImageSize(String imagePath) {
		// imageProblem runs first so that the size is computed and cached before it is looked up.
		return imageProblem(imagePath) == null ? imageSizes.get(imagePath) : null;
	}

	/**
	 * Why an image in the book cannot be shown here, or null when it can: it is missing,
	 * too large to fetch, in a format that cannot be shown, or too large to draw.
	 * The bytes are fetched and the header read only the first time; the answer stays cached.
	 */
	public String imageProblem(String imagePath) {
		// A cached size means the image passed every check. Only failures are stored in
		// imageProblems.
		if (imageSizes.containsKey(imagePath)) {
			return null;
		}
		String known = imageProblems.get(imagePath);
		if (known != null) {
			return known;
		}
		String problem = findImageProblem(imagePath);
		if (problem != null) {
			imageProblems.put(imagePath, problem);
		}
		return problem;
	}

	private String findImageProblem(String imagePath) {
		long bytes = source.size(imagePath);
		if (bytes < 0) {
			return "is missing (names are case-sensitive, and links and odd names are not allowed)";
		}
		if (bytes > HelpSource.MAX_IMAGE_BYTES) {
			return "is larger than 8 MB";
		}
		Dimension size;
		try {
			size = readImageSize(source.read(imagePath, HelpSource.MAX_IMAGE_BYTES));
		} catch (IOException | RuntimeException e) {
			return "could not be read: " + e.getMessage();
		}
		if (size == null) {
			return "is not an image VCell can show (use PNG, JPEG or GIF)";
		}
		if (size.width <= 0 || size.height <= 0) {
			return "has no size";
		}
		// The side limits alone allow 10000 x 10000. An 8000 x 6000 image has 48,000,000 pixels,
		// over the pixel limit even though each side is allowed.
		if (size.width > MAX_IMAGE_DIMENSION || size.height > MAX_IMAGE_DIMENSION
				|| (long) size.width * size.height > MAX_IMAGE_PIXELS) {
			return "is too large to show (" + size.width + " x " + size.height + " pixels)";
		}
		imageSizes.put(imagePath, size);
		return null;
	}

	/**
	 * Decodes the image at {@code imagePath}, scaled down while reading so the decoder holds
	 * about {@code width} x {@code height} pixels rather than the full image. Null on
	 * anything unreadable.
	 */
	public BufferedImage readDisplayImage(String imagePath, int width, int height) {
		Dimension size = getImageSize(imagePath);
		if (size == null || width <= 0 || height <= 0) {
			return null;
		}
		try (ImageInputStream imageIn = ImageIO.createImageInputStream(
				new ByteArrayInputStream(source.read(imagePath, HelpSource.MAX_IMAGE_BYTES)))) {
			if (imageIn == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(imageIn);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(imageIn, true, true);
				ImageReadParam param = reader.getDefaultReadParam();
				// Integer division picks the step, so the result can be up to nearly twice the
				// requested size. A 4000-pixel width read into 1000 gives step 4 and 1000 pixels;
				// 1500 into 1000 gives step 1 and the full 1500. An image smaller than the request
				// is read whole.
				int stepX = Math.max(1, reader.getWidth(0) / width);
				int stepY = Math.max(1, reader.getHeight(0) / height);
				param.setSourceSubsampling(stepX, stepY, 0, 0);
				return reader.read(0, param);
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			LG.warn("help image " + imagePath + " could not be decoded: " + e);
			return null;
		}
	}

	/**
	 * The options the book is parsed with: CommonMark plus tables.
	 */
	static DataHolder markdownOptions() {
		return MARKDOWN_OPTIONS;
	}

	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Za-z0-9._%+-]{1,64}@[A-Za-z0-9.-]{1,255}");
	private static final Set<String> MAILTO_FIELDS = Set.of("subject", "body", "cc");

	/**
	 * Whether {@code href} starts with a URI scheme, and so points outside the book.
	 */
	public static boolean isExternal(String href) {
		// The pattern also matches a drive path such as "C:/x", which is treated as external.
		return EXTERNAL_HREF.matcher(href).matches();
	}

	/**
	 * Whether {@code href} is an address VCell offers to open outside: <ul>
	 *   <li>{@code http:} or {@code https:} with a host and no username or password;</li>
	 *   <li>{@code mailto:} to plain addresses, with optional subject, body and cc.</li>
	 * </ul>
	 * Control characters, backslashes, non-ASCII characters, addresses over 2000 characters
	 * and every other scheme are refused.
	 */
	public static boolean isAllowedExternalLink(String href) {
		if (href == null || href.length() > 2000) {
			return false;
		}

		for (int i = 0; i < href.length(); i++) {
			char c = href.charAt(i);
			// This refuses space, control characters, DEL, every non-ASCII character and
			// backslash.
			if (c <= 0x20 || c >= 0x7f || c == '\\') {
				return false;
			}
		}

		URI uri;
		try {
			uri = new URI(href);   // parsed strictly: a malformed address opens nothing
		} catch (URISyntaxException e) {
			return false;
		}

		String scheme = uri.getScheme();
		if (scheme == null) {
			return false;
		}
		scheme = scheme.toLowerCase(Locale.ROOT);
		if (scheme.equals("mailto")) {
			// The scheme-specific part is the decoded form, so percent-escapes are checked as the
			// characters they stand for.
			return isAllowedMailto(uri.getSchemeSpecificPart());
		}
		if (!scheme.equals("http") && !scheme.equals("https")) {
			return false;
		}
		// The host is null when the authority is not a plain server host. Non-null user info means
		// a "user:password@" part.
		return uri.getHost() != null && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null;
	}

	/** Whether a mailto: address lists only plain addresses and allowed fields. */
	private static boolean isAllowedMailto(String schemeSpecificPart) {
		if (schemeSpecificPart == null) {
			return false;
		}
		int question = schemeSpecificPart.indexOf('?');
		String addresses = question < 0 ? schemeSpecificPart : schemeSpecificPart.substring(0, question);
		// The -1 limit keeps empty parts, so a trailing comma or a mailto with no address fails
		// the pattern.
		for (String address : addresses.split(",", -1)) {
			if (!EMAIL_ADDRESS.matcher(address).matches()) {
				return false;
			}
		}
		if (question < 0) {
			return true;
		}
		for (String field : schemeSpecificPart.substring(question + 1).split("&", -1)) {
			int equals = field.indexOf('=');
			// Field names match in any case. A field without '=' is taken whole as its name, so an
			// empty field such as the one in "a&&b" is refused.
			String name = (equals < 0 ? field : field.substring(0, equals)).toLowerCase(Locale.ROOT);
			if (!MAILTO_FIELDS.contains(name)) {
				return false;
			}
		}
		return true;
	}

	/** The fragment of a link, or null when it has none. */
	public static String fragmentOf(String href) {
		int hash = href.indexOf('#');
		// A trailing '#' with nothing after it counts as no fragment.
		return hash < 0 || hash == href.length() - 1 ? null : href.substring(hash + 1);
	}

	/**
	 * The book path a relative link names, or null when it is absolute or escapes the book.
	 */
	public static String resolvePath(String fromPath, String href) {
		// A leading "//" names a host, not a path in the book.
		if (href == null || isExternal(href) || href.startsWith("//") || href.contains("\\")) {
			return null;
		}
		int hash = href.indexOf('#');
		String target = hash < 0 ? href : href.substring(0, hash);
		// A link that is only a fragment, such as "#intro", stays on the same page.
		if (target.isEmpty()) {
			return fromPath;
		}
		try {
			// The base is rooted at "/" so that a climb above the book stays visible after
			// normalize(). From "a/b.md", "../c.md" gives "/c.md" and so "c.md", while
			// "../../c.md" gives "/../c.md" and is refused.
			URI base = new URI(null, null, "/" + fromPath, null);   // rooted, so a climb above the book shows as /..
			String resolved = base.resolve(new URI(target)).normalize().getPath();
			if (resolved == null || !resolved.startsWith("/") || resolved.startsWith("/..")) {
				return null;
			}
			return resolved.substring(1);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	private List<HelpTocEntry> readTocList(Document tocDocument) {
		for (Node child : tocDocument.getChildren()) {
			if (child instanceof BulletList bulletList) {
				// Only the first top-level bullet list is read; later lists are ignored.
				return readTocItems(bulletList, new ArrayList<>());
			}
		}
		problems.add(HelpProblem.of(HelpProblem.Kind.CONTENTS, TOC_PATH, "no list of pages"));
		return List.of();
	}

	private List<HelpTocEntry> readTocItems(BulletList bulletList, List<String> trail) {
		// The trail length is the nesting depth. At MAX_TOC_DEPTH the nested list is dropped, but
		// its parent entry is kept with no children.
		if (trail.size() >= MAX_TOC_DEPTH) {
			problems.add(new HelpProblem(HelpProblem.Kind.CONTENTS, TOC_PATH, bulletList.getLineNumber() + 1,
					"the contents nest deeper than " + MAX_TOC_DEPTH + " levels; deeper entries are left out"));
			return List.of();
		}
		List<HelpTocEntry> entries = new ArrayList<>();
		for (Node itemNode : bulletList.getChildren()) {
			if (!(itemNode instanceof ListItem listItem)) {
				continue;
			}
			// If an item has several paragraphs, the last one sets the title, and the last one
			// with a link sets the path. A nested list takes the title read before it.
			String entryTitle = "";
			String pagePath = null;
			List<HelpTocEntry> children = List.of();
			for (Node part : listItem.getChildren()) {
				if (part instanceof Paragraph paragraph) {
					entryTitle = textOf(paragraph);
					Link link = firstLink(paragraph);
					if (link == null) {
						continue;
					}
					pagePath = resolvePath(TOC_PATH, link.getUrl().unescape());
					checkTocTarget(link, pagePath);
					// first position wins if a page is listed twice
					if (pagePath != null && !tocTrailsByPath.containsKey(pagePath)) {
						// The trail is copied because it keeps changing as the walk goes on.
						tocTrailsByPath.put(pagePath, List.copyOf(trail));
					}
				} else if (part instanceof BulletList nested) {
					trail.add(entryTitle);
					children = readTocItems(nested, trail);
					trail.remove(trail.size() - 1);
				}
			}
			entries.add(new HelpTocEntry(entryTitle, pagePath, children));
		}
		return List.copyOf(entries);
	}

	private void checkTocTarget(Link link, String pagePath) {
		int line = link.getLineNumber() + 1;
		String href = link.getUrl().unescape();
		// Only the first failed check is reported for an entry.
		if (pagePath == null || !pagePath.endsWith(".md")) {
			problems.add(new HelpProblem(HelpProblem.Kind.CONTENTS, TOC_PATH, line,
					"entry '" + href + "' is not a page in the help"));
		} else if (!HelpSource.isAllowedPath(pagePath)) {
			problems.add(new HelpProblem(HelpProblem.Kind.FILE_NAME, TOC_PATH, line,
					"entry '" + href + "': page names may only use letters, digits, '_' and '-'"));
		} else if (source.locate(pagePath) == null) {
			problems.add(new HelpProblem(HelpProblem.Kind.BROKEN_LINK, TOC_PATH, line,
					"entry '" + href + "' names a page that does not exist "
							+ "(names are case-sensitive; links are not followed)"));
		}
	}

	/** Fetches the pages the contents names, then every page reachable from them by links. */
	private void loadPages() {
		Deque<String> queue = new ArrayDeque<>();
		Set<String> queued = new HashSet<>();
		enqueueTocPages(tableOfContents, queue, queued);
		while (!queue.isEmpty()) {
			String path = queue.removeFirst();
			// The limit is checked before each load, so at most MAX_PAGES pages are kept, and the
			// problem is reported once because the walk ends here.
			if (pagesByPath.size() >= MAX_PAGES) {
				problems.add(HelpProblem.of(HelpProblem.Kind.TOO_LARGE, "",
						"more than " + MAX_PAGES + " pages; the rest are left out"));
				return;
			}
			HelpPage page = loadPage(path);
			if (page == null) {
				continue;
			}
			for (String linkedPath : linkedPagePaths(page)) {
				// The queued set is shared with the contents walk, so each path is loaded at most
				// once and link cycles end. Pages load breadth-first: contents pages in contents
				// order, then pages they link to.
				if (queued.add(linkedPath)) {
					queue.addLast(linkedPath);
				}
			}
		}
	}

	private void enqueueTocPages(List<HelpTocEntry> entries, Deque<String> queue, Set<String> queued) {
		for (HelpTocEntry entry : entries) {
			if (entry.pagePath() != null && queued.add(entry.pagePath())) {
				queue.addLast(entry.pagePath());
			}
			enqueueTocPages(entry.children(), queue, queued);
		}
	}

	private HelpPage loadPage(String path) {
		if (!path.endsWith(".md") || !HelpSource.isAllowedPath(path)
				|| source.locate(path) == null) {
			return null;
		}
		Document document;
		try {
			document = parse(readText(source, path));
		} catch (IOException e) {
			problems.add(HelpProblem.of(HelpProblem.Kind.UNREADABLE, path, "this page could not be read: " + e.getMessage()));
			return null;
		}
		int nodes = 0;
		// Counting stops one past the limit, so a huge page costs at most MAX_PAGE_NODES + 1
		// steps; nodes then exceeds the limit only when the page is too large.
		for (Iterator<Node> i = document.getDescendants().iterator(); i.hasNext() && nodes <= MAX_PAGE_NODES; ) {
			nodes++;
			i.next();
		}
		if (nodes > MAX_PAGE_NODES) {
			problems.add(HelpProblem.of(HelpProblem.Kind.TOO_LARGE, path,
					"this page has too much markup for one page (over " + MAX_PAGE_NODES + " elements); split it up"));
			return null;
		}
		if (bookNodes + nodes > MAX_BOOK_NODES) {
			problems.add(HelpProblem.of(HelpProblem.Kind.TOO_LARGE, path,
					"this page was left out: the help as a whole is over " + MAX_BOOK_NODES + " Markdown elements"));
			return null;
		}
		bookNodes += nodes;
		// The id is the bare file name without ".md", so "a/x.md" and "b/x.md" share the id "x"
		// even though they lie in different folders.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		String id = fileName.substring(0, fileName.length() - ".md".length());
		HelpPage page = new HelpPage(id, path, firstHeadingText(document, id), document);
		// On a repeated id the page loaded first keeps the id, but the repeat is still stored by
		// path below, so it stays reachable through getPageByPath and getPages.
		HelpPage existing = pagesById.putIfAbsent(id, page);
		if (existing != null) {
			problems.add(HelpProblem.of(HelpProblem.Kind.DUPLICATE_NAME, path,
					"this page has the same file name as " + existing.path() + "; page names must be unique"));
		}
		pagesByPath.put(path, page);
		return page;
	}

	private static List<String> linkedPagePaths(HelpPage page) {
		List<String> paths = new ArrayList<>();
		for (Node node : page.document().getDescendants()) {
			Reference reference = node instanceof LinkRef linkRef ? linkRef.getReferenceNode(page.document()) : null;
			String href = node instanceof Link link ? link.getUrl().unescape() : reference == null ? null : reference.getUrl().unescape();
			if (href != null) {
				String resolved = resolvePath(page.path(), href);
				// Self-links and links to anything other than .md are not queued. Disallowed or
				// missing paths are dropped silently by loadPage; only contents entries get a
				// problem.
				if (resolved != null && !resolved.equals(page.path()) && resolved.endsWith(".md")) {
					paths.add(resolved);
				}
			}
		}
		return paths;
	}

	private static Link firstLink(Node parent) {
		for (Node node : parent.getDescendants()) {
			if (node instanceof Link link) {
				return link;
			}
		}
		return null;
	}

	private static String firstHeadingText(Document document, String fallback) {
		for (Node node : document.getDescendants()) {
			// Only a level-1 heading counts; otherwise the fallback is used.
			if (node instanceof Heading heading && heading.getLevel() == 1) {
				return textOf(heading);
			}
		}
		return fallback;
	}

	private static Document parse(String markdown) throws IOException {
		try {
			return PARSER.parse(markdown);
		} catch (RuntimeException | StackOverflowError e) {
			throw new IOException("its Markdown could not be parsed (" + e.getClass().getSimpleName() + ")", e);
		}
	}

	private static String readText(HelpSource source, String path) throws IOException {
		return new String(source.read(path, HelpSource.MAX_PAGE_BYTES), StandardCharsets.UTF_8);
	}

	/** Pixel size from the image header, or null when the image is not a PNG, JPEG or GIF any reader knows. */
	private static Dimension readImageSize(byte[] imageBytes) throws IOException {
		try (InputStream in = new ByteArrayInputStream(imageBytes);
				ImageInputStream imageIn = ImageIO.createImageInputStream(in)) {
			if (imageIn == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(imageIn);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				// Formats other than PNG, JPEG and GIF are refused before any input is handed to
				// the reader.
				String format = reader.getFormatName().toLowerCase(Locale.ROOT);
				if (!format.equals("png") && !format.equals("jpeg") && !format.equals("gif")) {
					return null;
				}
				reader.setInput(imageIn);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));   // header only, never the pixels
			} finally {
				reader.dispose();
			}
		}
	}
}
