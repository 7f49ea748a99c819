package cbit.vcell.client.laf;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The single source of VCell's text fonts: one app-wide font
 * family and size applied on top of the installed theme. A family
 * is set only when the user chooses one; otherwise the theme's own
 * family is kept.
 *
 * Use getSize() and getFamily() for anything built by hand, and
 * setSize() and setFamily() to change them. The saved size and
 * family are read back by restore() and saved by chooseSize() and
 * chooseFamily().
 */
public final class VCellFonts {
	private static final Logger lg = LogManager.getLogger(VCellFonts.class);

	public static final float MIN_SIZE = 9f;
	public static final float MAX_SIZE = 28f;
	public static final float DEFAULT_SIZE = 13f;
	public static final int SIZE_STEP = 1;

	private static final String SAVED_SIZE_KEY = "vcell.client.fontSize";
	private static final String SAVED_FAMILY_KEY = "vcell.client.fontFamily";
	/**
	 * Characters a family must display, all of them, to be offered as a choice.
	 */
	private static final String NEEDED_CHARACTERS = "AZaz09µ²³×±°αβγΔ";
	// Java's logical font names, which map to other fonts and so
	// are not offered as families.
	private static final Set<String> LOGICAL_FAMILIES = Set.of("Dialog", "DialogInput", "SansSerif", "Serif",
		"Monospaced");
	// A glyph code at or above this comes from a composite font's
	// fallback slot rather than from the family itself.
	private static final int BORROWED_GLYPH = 0x01000000;
	// Bounds on how much a chosen family is scaled to match the
	// theme font's x-height.
	private static final float MIN_FAMILY_ADJUSTMENT = 0.8f;
	private static final float MAX_FAMILY_ADJUSTMENT = 1.25f;
	// The size assumed when the theme ships no label or default font.
	private static final float FALLBACK_THEME_SIZE = 13f;
	// The table row height assumed when the theme sets none.
	private static final int FALLBACK_TABLE_ROW_HEIGHT = 16;
	// A text row is the line's height plus some space.
	private static final float ROW_SPACING = 1.4f;
	/**
	 * Client property keys under which refresh() finds what to re-apply to a component.
	 */
	private static final String CATEGORY = "VCellFonts.category";
	private static final String STYLE = "VCellFonts.style";
	private static final String ROW_HEIGHT = "VCellFonts.rowHeight";

	/**The roles text plays, each with its size relative to body
	 * text, its style, and the theme key it is taken from where the
	 * theme ships one.*/
	public enum Category {
		/**The largest text.*/
		DISPLAY(1.9f, Font.BOLD, "h1.font"),
		/**A panel's title.*/
		TITLE(1.25f, Font.BOLD, "h2.font"),
		/**A section within it.*/
		SUBTITLE(1.15f, Font.BOLD, "h3.font"),
		/**Section heads, labels, warnings.*/
		HEADING(1f, Font.BOLD, "h4.font"),
		/**Ordinary prose.*/
		BODY(1f, Font.PLAIN, null),
		/**Units, footnotes, hints.*/
		CAPTION(0.85f, Font.PLAIN, "small.font"),
		/**Identifiers and literal expressions.*/
		MONOSPACED(1f, Font.PLAIN, "monospaced.font");

		/**
		 * Multiplies the theme's body size: a TITLE over a 13pt body comes to 13 × 1.25 = 16.25pt
		 * before scaling.
		 */
		private final float relativeSize;
		private final int style;
		private final String themeKey;
		Category(float relativeSize, int style, String themeKey) {
			this.relativeSize = relativeSize;
			this.style = style;
			this.themeKey = themeKey;
		}
	}

	// An antialiased, fractional-metrics context for measuring fonts.
	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

	/**
	 * Null until a size is set; getSize() then reports the theme's size.
	 */
	private static Float size = null;
	private static String family = null;
	// Built on first request.
	private static List<String> availableFamilies = null;
	/**
	 * Looked up by reflection once and reused.
	 */
	private static Method compositeFontMethod = null;
	/**
	 * A failed fallback is logged only the first time.
	 */
	private static boolean fallbackUnavailableLogged = false;
	// Whether a theme's fonts have been read; until then a change
	// only records the new size or family.
	private static boolean themeRead = false;
	private static boolean followingThemes = false;
	private static final Map<String, Font> themeFonts = new HashMap<>();
	private static float themeSize = FALLBACK_THEME_SIZE;
	// The row heights the theme set, before scaling.
	private static int themeTableRowHeight = FALLBACK_TABLE_ROW_HEIGHT;
	/**
	 * 0 means the theme sets no tree row height; Tree.rowHeight is then never written.
	 */
	private static int themeTreeRowHeight = 0;
	private static final Map<Category, Font> categoryFonts = new EnumMap<>(Category.class);
	private static int tableRowHeight = FALLBACK_TABLE_ROW_HEIGHT;
	private static int treeRowHeight = FALLBACK_TABLE_ROW_HEIGHT;

	private VCellFonts() {
	}

	/**The base point size in effect; the theme's size when none
	 * has been set.*/
	public static float getSize() {
		return null == size ? themeSize : size;
	}

	/**The given number of ems at the current size, rounded.*/
	public static int ems(float ems) {
		return Math.round(getSize() * ems);
	}

	/**Sizes the window to the given number of ems.*/
	public static void sizeWindow(Window window, float widthEms, float heightEms) {
		LayoutScaler.sizeWindow(window, widthEms, heightEms);
	}

	/**Sizes the window to at most the given number of ems.*/
	public static void fitWindow(Window window, float maxWidthEms, float maxHeightEms) {
		LayoutScaler.fitWindow(window, maxWidthEms, maxHeightEms);
	}

	/**Sets the base point size from which every font derives,
	 * clamped to MIN_SIZE..MAX_SIZE.*/
	public static void setSize(float points) {
		// A value out of range is brought in range with a warning: 40 becomes 28, 5 becomes 9.
		float clamped = Math.max(MIN_SIZE, Math.min(MAX_SIZE, points));
		if (clamped != points) {
			lg.warn("Font size {} is outside {}..{}; using {}", points, MIN_SIZE, MAX_SIZE, clamped);
		}
		change(() -> size = clamped);
	}

	/**The family override, or null should it follow the theme.*/
	public static String getFamily() {
		return family;
	}

	/**Sets the family override (null to follow the theme) for the
	 * next installed theme, and right away in a live session.*/
	public static void setFamily(String family) {
		change(() -> VCellFonts.family = family);
	}

	/**The installed families that show every character VCell
	 * writes with glyphs of their own and look like text faces;
	 * logical and monospaced families are left out.*/
	public static List<String> getAvailableFamilies() {
		// Computed on the first call and then cached, so families installed later are not picked
		// up. The list is unmodifiable.
		if (null == availableFamilies) {
			List<String> families = new ArrayList<>();
			for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
				// Names starting with a dot are skipped as well as logical names.
				if (name.startsWith(".") || LOGICAL_FAMILIES.contains(name)) {
					continue;
				}
				Font font = new Font(name, Font.PLAIN, 12);
				if (!name.equals(font.getFamily())) {
					// The name resolved to some other family.
					continue;
				}
				// canDisplayUpTo() returns -1 only when every character can be shown.
				if (font.canDisplayUpTo(NEEDED_CHARACTERS) != -1) {
					continue;
				}
				if (!hasOwnLetters(font)) {
					continue;
				}
				if (isMonospaced(font)) {
					continue;
				}
				if (!looksLikeText(font)) {
					continue;
				}
				families.add(name);
			}
			availableFamilies = List.copyOf(families);
		}
		return availableFamilies;
	}

	// Whether the font draws basic letters and digits itself rather
	// than borrowing them from a fallback font.
	private static boolean hasOwnLetters(Font font) {
		GlyphVector glyphs = font.createGlyphVector(RENDER_CONTEXT, "AZaz09");
		for (int i = 0; i < glyphs.getNumGlyphs(); i++) {
			// Codes at or above BORROWED_GLYPH come from a fallback slot, so the family is
			// rejected.
			if (glyphs.getGlyphCode(i) >= BORROWED_GLYPH) {
				return false;
			}
		}
		return true;
	}

	// Text faces have an x-height between 35% and 90% of the cap
	// height, a descender below the baseline, and an i narrower than
	// an m; symbol and notation fonts fail this.
	private static boolean looksLikeText(Font font) {
		// Measured at 100pt to keep rounding error small.
		Font large = font.deriveFont(100f);
		double xHeight = xHeight(large);
		double capHeight = large.createGlyphVector(RENDER_CONTEXT, "H").getVisualBounds().getHeight();
		double descent = large.createGlyphVector(RENDER_CONTEXT, "p").getVisualBounds().getMaxY();
		double iWidth = large.getStringBounds("i", RENDER_CONTEXT).getWidth();
		double mWidth = large.getStringBounds("m", RENDER_CONTEXT).getWidth();
		// With an x-height of 50 and a cap height of 70, for example, the x-height lies inside the
		// 24.5..63 window.
		return xHeight > 0.35 * capHeight
			&& xHeight < 0.9 * capHeight
			&& descent > 0.1 * xHeight
			&& iWidth < 0.75 * mWidth;
	}

	/**The family at the given size, as it would show once chosen;
	 * null gives the theme's body font at that size.*/
	public static Font getPreviewFont(String family, float points) {
		Font body = getThemeBodyFont();
		// Rounded to whole points by the int-size constructor: 13pt with an adjustment of 1.1
		// gives 14.
		return null == family
			? body.deriveFont(points)
			: withFallback(new FontUIResource(family, Font.PLAIN, Math.round(points * familyAdjustment(family, body))));
	}

	// Runs a size or family change, applying it live once a theme
	// has been read and keeping open windows' layout in step.
	private static void change(Runnable change) {
		// Windows are prepared before the change runs so they are measured at the old size;
		// resizeWindows is non-null exactly when windowsOpen is true.
		boolean windowsOpen = themeRead && Window.getWindows().length > 0;
		Runnable resizeWindows = windowsOpen ? LayoutScaler.prepareWindowsForScaleChange() : null;
		change.run();
		// Before any theme has been read, only the new value is recorded; the first themeChanged()
		// applies it.
		if (!themeRead) {
			return;
		}
		// A Synth look and feel is reinstalled; others get their
		// defaults rescaled in place.
		if (UIManager.getLookAndFeel() instanceof SynthLookAndFeel) {
			VCellLookAndFeel.reinstallLookAndFeel();
		} else {
			applySize();
		}
		if (!windowsOpen) {
			return;
		}
		VCellLookAndFeel.refreshAllWindows();
		// Runs after the refresh, so windows are resized against the new fonts.
		resizeWindows.run();
	}

	/**The base sizes offered, from MIN_SIZE to MAX_SIZE.*/
	public static List<Float> getSizeChoices() {
		List<Float> sizes = new ArrayList<>();
		// Integer steps in float are exact, so this gives 9, 10 ... 28: twenty entries.
		for (float points = MIN_SIZE; points <= MAX_SIZE; points += SIZE_STEP) {
			sizes.add(points);
		}
		return sizes;
	}

	/**Restores the saved size, the default where none, and the
	 * saved family if there is one.*/
	public static void restore() {
		String saved = VCellLookAndFeel.getSavedValue(SAVED_SIZE_KEY);
		float points = DEFAULT_SIZE;
		if (null != saved) {
			try {
				points = Float.parseFloat(saved);
			} catch (NumberFormatException e) {
				lg.warn("Ignoring the saved font size {}: not a number", saved);
			}
		}
		// Always sets an explicit size, even with nothing saved; from then on the size no longer
		// follows the theme's.
		setSize(points);

		String savedFamily = VCellLookAndFeel.getSavedValue(SAVED_FAMILY_KEY);
		if (null == savedFamily) {
			return;
		}
		// A family that is not installed resolves to Dialog.
		if (Font.DIALOG.equals(new Font(savedFamily, Font.PLAIN, 12).getFamily()) && !Font.DIALOG.equals(savedFamily)) {
			lg.warn("The saved font family {} is not installed; using the theme's", savedFamily);
		} else {
			setFamily(savedFamily);
		}
	}

	/**Sets the base size and saves it for the next session.*/
	public static void chooseSize(float points) {
		setSize(points);
		// Saves the clamped value, not the one passed in.
		VCellLookAndFeel.saveValue(SAVED_SIZE_KEY, Float.toString(getSize()));
	}

	/**Sets the family override (null to follow the theme) and
	 * saves it for the next session.*/
	public static void chooseFamily(String family) {
		setFamily(family);
		VCellLookAndFeel.saveValue(SAVED_FAMILY_KEY, family);
	}

	/**The font of the category at the current size and family.*/
	public static Font getFont(Category category) {
		// A copy that is no UIResource, so a look and feel does not
		// replace it on a component.
		Font font = categoryFonts.get(category);
		// Before the first theme is read, categoryFonts is empty and a plain label's font is
		// returned.
		return null == font ? new JLabel().getFont() : new PlainFont(font);
	}

	/**The category's size relative to body text, from the current
	 * fonts, or the category's default ratio before they are built.*/
	public static float relativeSize(Category category) {
		Font font = categoryFonts.get(category);
		Font body = categoryFonts.get(Category.BODY);
		// The default ratio applies only until applySize() has built the fonts.
		return null != font && null != body ? font.getSize2D() / body.getSize2D() : category.relativeSize;
	}

	/**The category's font in the given style (Font.BOLD,
	 * Font.ITALIC ...).*/
	public static Font getFont(Category category, int style) {
		Font font = getFont(category);
		return font.getStyle() == style ? font : font.deriveFont(style);
	}

	/**Sets the component's font to the category's and keeps it so
	 * across theme and size changes.*/
	public static void setCategory(JComponent component, Category category) {
		// No style is recorded, so refresh() takes the category's style from the theme in use.
		component.putClientProperty(CATEGORY, category);
		component.putClientProperty(STYLE, null);
		component.setFont(getFont(category));
	}

	/**As setCategory(), in the given style.*/
	public static void setCategory(JComponent component, Category category, int style) {
		// Recorded so refresh() re-applies the font after a theme or size change.
		component.putClientProperty(CATEGORY, category);
		component.putClientProperty(STYLE, style);
		component.setFont(getFont(category, style));
	}

	/**Sets the component's font style and keeps it across theme
	 * and size changes.*/
	public static void setStyle(JComponent component, int style) {
		// The category is cleared, so refresh() re-derives only the style from whatever font the
		// component then has.
		component.putClientProperty(CATEGORY, null);
		component.putClientProperty(STYLE, style);
		component.setFont(new FontUIResource(component.getFont().deriveFont(style)));
	}

	/**Keeps component's on-screen metrics across font size steps.*/
	public static void keepSize(JComponent component) {
		LayoutScaler.keepSize(component);
	}

	/**The window's design size, for carryDesignSize().*/
	public static Dimension designSize(Window window) {
		return LayoutScaler.designSize(window);
	}

	/**Sizes window from the given design size.*/
	public static void carryDesignSize(Dimension design, Window window) {
		LayoutScaler.carryDesignSize(design, window);
	}

	/**Keeps table's row height following the font size.*/
	public static void followRowHeight(JTable table) {
		setRowHeight(table, tableRowHeight);
	}

	/**Keeps tree's row height following the font size.*/
	public static void followRowHeight(JTree tree) {
		setRowHeight(tree, treeRowHeight);
	}

	// Starts following look and feel changes; only once.
	static void followThemes() {
		if (followingThemes) {
			return;
		}
		followingThemes = true;
		LayoutScaler.install();
		// Registered once, guarded by followingThemes; only a change of the lookAndFeel property
		// triggers it.
		UIManager.addPropertyChangeListener(event -> {
			if ("lookAndFeel".equals(event.getPropertyName())) {
				themeChanged();
			}
		});
	}

	// Captures the new theme's fonts and row heights, then applies
	// the chosen size and family to them.
	private static void themeChanged() {
		themeRead = true;
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		themeFonts.clear();
		// Iterates over a copy of the keys, so the table can change while it is read.
		for (Object key : new ArrayList<>(defaults.keySet())) {
			if (key instanceof String name && (name.endsWith("font") || name.endsWith("Font"))
				&& defaults.get(name) instanceof Font font) {
				themeFonts.put(name, font);
			}
		}
		Font themeFont = themeFonts.getOrDefault("Label.font", themeFonts.get("defaultFont"));
		themeSize = null == themeFont ? FALLBACK_THEME_SIZE : themeFont.getSize2D();
		// getInt() gives 0 where the key is missing or is not an Integer; 0 or less falls back to
		// 16.
		int tableRowHeight = defaults.getInt("Table.rowHeight");
		themeTableRowHeight = tableRowHeight > 0 ? tableRowHeight : FALLBACK_TABLE_ROW_HEIGHT;
		themeTreeRowHeight = Math.max(0, defaults.getInt("Tree.rowHeight"));
		// Applied last, once theme size and row heights are known.
		applySize();
	}

	/**Re-applies the categories, styles and row heights set
	 * through this class to every component under root.
	 **/
	static void refresh(Component root) {
		VCellLookAndFeel.forEachComponent(root, c -> {
			LayoutScaler.scaleComponent(c);
			if (c instanceof JComponent component) {
				// A category takes its style along; a style alone
				// is applied to the component's current font.
				Object categoryProperty = component.getClientProperty(CATEGORY);
				if (categoryProperty instanceof Category category) {
					Object styleProperty = component.getClientProperty(STYLE);
					component.setFont(styleProperty instanceof Integer style
						? getFont(category, style)
						: getFont(category));
				} else {
					Object styleValue = component.getClientProperty(STYLE);
					if (styleValue instanceof Integer style) {
						component.setFont(new FontUIResource(component.getFont().deriveFont(style)));
					}
				}
				Object rowHeightValue = component.getClientProperty(ROW_HEIGHT);
				if (rowHeightValue instanceof Integer lastSet) {
					int rowHeight = component instanceof JTable table
						? table.getRowHeight()
						: component instanceof JTree tree ? tree.getRowHeight() : -1;
					// Height changed elsewhere since it was last set. For a component that is
					// neither table nor tree, -1 never matches, so it is dropped too.
					if (rowHeight != lastSet) {
						// Someone else has set the row height since;
						// stop following.
						component.putClientProperty(ROW_HEIGHT, null);
						// Returning from the lambda ends only this component's visit; the walk
						// continues.
						return;
					}
					setRowHeight(component, component instanceof JTable
						? tableRowHeight
						: treeRowHeight);
					return;
				}
			}
		});
	}

	// Sets the row height and records it, so refresh() can tell
	// whether it has been changed elsewhere since.
	private static void setRowHeight(JComponent component, int rowHeight) {
		if (component instanceof JTable table) {
			table.setRowHeight(rowHeight);
		} else if (component instanceof JTree tree) {
			tree.setRowHeight(rowHeight);
		}
		component.putClientProperty(ROW_HEIGHT, rowHeight);
	}

	private static void applySize() {
		// A chosen 16pt over a 13pt theme gives a scale of about 1.23, so a 12pt theme font
		// becomes 14.77, rounded to 15.
		float scale = getSize() / themeSize;
		Font body = getThemeBodyFont();
		// Adjustment applies only with a family override; the theme's own family keeps its
		// metrics.
		float adjustment = null == family ? 1f : familyAdjustment(family, body);
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		themeFonts.forEach((key, font) ->
			defaults.put(key, scaled(font, scale, adjustment)));
		categoryFonts.clear();
		for (Category category : Category.values()) {
			// A category the theme ships no font for is derived from
			// the body font, or Java's monospaced font.
			Font themeFont = null == category.themeKey ? null : themeFonts.get(category.themeKey);
			// MONOSPACED without a theme font uses Java's logical Monospaced font at the base size
			// and never the family override.
			Font font = null != themeFont
				? scaled(themeFont, scale, adjustment)
				: category == Category.MONOSPACED
					? new FontUIResource(Font.MONOSPACED, category.style, Math.round(getSize()))
					: scaled(
						body.deriveFont(category.style, themeSize * category.relativeSize),
						scale,
						adjustment);
			categoryFonts.put(category, font);
		}
		float lineHeight = categoryFonts.get(Category.BODY)
			.getLineMetrics("Xg", RENDER_CONTEXT)
			.getHeight();
		// A body line 17 high gives a row of 17 × 1.4 = 23.8, rounded to 24.
		int rowHeight = Math.round(lineHeight * ROW_SPACING);
		// At least the body line with spacing, and at least the
		// theme's own height scaled.
		tableRowHeight = Math.max(rowHeight, Math.round(themeTableRowHeight * scale));
		// With no theme tree height (0), the body row alone decides; followRowHeight(JTree) still
		// uses it.
		treeRowHeight = Math.max(rowHeight, Math.round(themeTreeRowHeight * scale));
		// FlatLaf's row-height defaults are left alone.
		if (UIManager.getLookAndFeel() instanceof FlatLaf) {
			return;
		}
		defaults.put("Table.rowHeight", tableRowHeight);
		if (themeTreeRowHeight > 0) {
			defaults.put("Tree.rowHeight", treeRowHeight);
		}
	}

	// The font scaled to the chosen size, and in the chosen family
	// unless it is monospaced.
	private static FontUIResource scaled(Font font, float scale, float familyAdjustment) {
		// Scales fractionally; the value is rounded to whole points only when the font is built.
		float points = font.getSize2D() * scale;
		if (null != family && !isMonospaced(font)) {
			return withFallback(new FontUIResource(family, font.getStyle(), Math.round(points * familyAdjustment)));
		}
		// The theme's own font, rounded to whole points.
		return new FontUIResource(font.deriveFont((float) Math.round(points)));
	}

	// Wraps the font in a composite that falls back to other fonts
	// for characters it lacks, through JDK internals looked up by
	// reflection; on macOS the font is returned as it is.
	private static FontUIResource withFallback(FontUIResource font) {
		if (System.getProperty("os.name", "").startsWith("Mac")) {
			return font;
		}
		try {
			// Looked up on the first call and kept for later ones.
			if (null == compositeFontMethod) {
				compositeFontMethod = Class.forName("sun.font.FontUtilities")
					.getMethod("getCompositeFontUIResource", Font.class);
			}
			return (FontUIResource) compositeFontMethod.invoke(null, font);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Logged once; each failure still returns the unwrapped font.
			if (!fallbackUnavailableLogged) {
				lg.info("Font fallback unavailable; {} shows only its own characters: {}",
					font.getFamily(), e.toString());
			}
			fallbackUnavailableLogged = true;
			return font;
		}
	}

	// A plain Font copy, not a UIResource.
	private static final class PlainFont extends Font {
		PlainFont(Font font) {
			super(font);
		}
	}

	// The theme's body font, or Dialog at the fallback size.
	private static Font getThemeBodyFont() {
		Font body = themeFonts.getOrDefault("Label.font", themeFonts.get("defaultFont"));
		// Before any theme has been read, this is Dialog at 13pt.
		return null == body ? new Font(Font.DIALOG, Font.PLAIN, Math.round(FALLBACK_THEME_SIZE)) : body;
	}

	// The factor that brings the family's x-height to the theme
	// font's, within MIN_FAMILY_ADJUSTMENT..MAX_FAMILY_ADJUSTMENT;
	// 1 where either cannot be measured.
	private static float familyAdjustment(String family, Font themeFont) {
		float themeHeight = xHeight(themeFont.deriveFont(Font.PLAIN, 100f));
		float familyHeight = xHeight(new Font(family, Font.PLAIN, 100));
		if (themeHeight <= 0 || familyHeight <= 0) {
			return 1f;
		}
		// Themes with an x-height of 52 and a family of 47 give 1.106. A family of 30 would give
		// 1.73, which is clamped to 1.25.
		return Math.max(MIN_FAMILY_ADJUSTMENT, Math.min(MAX_FAMILY_ADJUSTMENT, themeHeight / familyHeight));
	}

	private static float xHeight(Font font) {
		// The visual height of an x, in the font's own point units.
		return (float) font.createGlyphVector(RENDER_CONTEXT, "x").getVisualBounds().getHeight();
	}

	// Monospaced when an i is as wide as a W.
	private static boolean isMonospaced(Font font) {
		// Measured at the font's own size; a difference under 0.01 counts as equal widths.
		return Math.abs(font.getStringBounds("i", RENDER_CONTEXT).getWidth()
			- font.getStringBounds("W", RENDER_CONTEXT).getWidth()) < 0.01;
	}

}
