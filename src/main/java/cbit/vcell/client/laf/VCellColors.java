package cbit.vcell.client.laf;

import java.awt.Color;
import java.util.function.Supplier;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * The colors VCell's components share. Most are derived from the
 * active theme's own colors, so they follow theme switches by
 * themselves.
 */
public final class VCellColors {

	/**
	 * Colors laid out for a light theme; on a dark theme most are blended toward the theme
	 * background or lightened before use.
	 */
	private static final Color LIGHT_TABLE_HEADER = new Color(0xB9C9FE);
	private static final Color LIGHT_LAVENDER = new Color(0xA6A6FF);
	private static final Color LIGHT_SOFT_SELECTION = new Color(0xD6EAF8);
	private static final Color LIGHT_UNEDITABLE = new Color(0x964B00);
	private static final Color LIGHT_VALUE_TEXT = Color.blue;
	private static final Color LIGHT_TITLE_TEXT = new Color(0x000080);
	/**
	 * The contrast ratio a readable foreground must reach against each background it is checked
	 * against.
	 */
	private static final double MIN_TEXT_CONTRAST = 4.5;

	private static final Color LIGHT_WARNING_TEXT = new Color(0x8B0000);
	private static final Color LIGHT_ERROR_BACKGROUND = new Color(0xFFAAAA);

	// Fixed colors, the same whatever theme is active.
	private static final Color SHAPE_CANVAS = Color.white;
	private static final Color VIEW_ONLY_SHAPE_CANVAS = new Color(0xE0E0E0);

	private VCellColors() {
	}

	/**The background of a table header.*/
	public static Color getTableHeaderBackground() {
		return themeColor(() -> tint(LIGHT_TABLE_HEADER, 0.25f));
	}

	/**A lavender tint, toned down on a dark theme.*/
	public static Color getLavender() {
		return themeColor(() -> tint(LIGHT_LAVENDER, 0.35f));
	}

	/**A quiet selection background, toned down on a dark theme.*/
	public static Color getSoftSelectionBackground() {
		return themeColor(() -> tint(LIGHT_SOFT_SELECTION, 0.2f));
	}

	/**The background that highlights a match: yellow, toned down
	 * on a dark theme.*/
	public static Color getMatchHighlightBackground() {
		return themeColor(() -> tint(Color.yellow, 0.3f));
	}

	/**Text the user cannot change; lightened on a dark theme.*/
	public static Color getUneditableForeground() {
		// Lightened 35% of the way toward white on a dark theme; unchanged on a light one.
		return themeColor(() -> isDarkTheme() ? blend(LIGHT_UNEDITABLE, Color.white, 0.35f) : LIGHT_UNEDITABLE);
	}

	/**The background a diagram canvas paints before its shapes.*/
	public static Color getShapeCanvasBackground() {
		return SHAPE_CANVAS;
	}

	/**The background a view-only diagram canvas paints.*/
	public static Color getViewOnlyShapeCanvasBackground() {
		return VIEW_ONLY_SHAPE_CANVAS;
	}

	/**A light gray background, toned down on a dark theme.*/
	public static Color getSubtleBackground() {
		return getThemedBackground(Color.lightGray);
	}

	/**The given background color, blended toward the theme's own
	 * background on a dark theme so it is not too vivid there.*/
	public static Color getThemedBackground(Color lightThemeColor) {
		return themeColor(() -> tint(lightThemeColor, 0.15f));
	}

	/**The color of a piece of data, such as a number.*/
	public static Color getValueForeground() {
		return getReadableForeground(LIGHT_VALUE_TEXT);
	}

	/**The color of a window or pane title.*/
	public static Color getTitleForeground() {
		return getReadableForeground(LIGHT_TITLE_TEXT);
	}

	/**An error's color: red, lightened as needed to stay readable
	 * on a dark theme.*/
	public static Color getErrorForeground() {
		return getReadableForeground(Color.red);
	}

	/**A warning's color: a dark red on a light theme that brightens
	 * to stay readable on a dark theme.*/
	public static Color getWarningForeground() {
		return getReadableForeground(LIGHT_WARNING_TEXT);
	}

	/**Dimmed text, such as a hint.*/
	public static Color getDimForeground() {
		return getReadableForeground(Color.gray);
	}

	/**The pale red behind an error, toned down on a dark theme.*/
	public static Color getErrorBackground() {
		return getThemedBackground(LIGHT_ERROR_BACKGROUND);
	}

	/**The color as an HTML color string; its alpha is dropped,
	 * since HTML colors have none.*/
	public static String toHtmlColor(Color color) {
		// Masking keeps only the red, green and blue bytes: an opaque Color.blue, whose getRGB()
		// is 0xFF0000FF, gives "#0000FF".
		return String.format("#%06X", color.getRGB() & 0xFFFFFF);
	}

	/**The light-theme color bleached toward white enough to stay
	 * readable on the current theme. It is returned unchanged on a
	 * light theme.*/
	public static Color getReadableForeground(Color lightThemeColor) {
		return themeColor(() -> computeReadableForeground(lightThemeColor));
	}

	// Blends the color toward white in steps until it reaches the
	// minimum contrast against both the theme background and the
	// list background; white if no step does.
	private static Color computeReadableForeground(Color lightThemeColor) {
		// A null background, where the theme sets neither key, counts as light, so the color comes
		// back unchanged.
		Color background = getThemeBackground();
		if (!isDark(background)) {
			return lightThemeColor;
		}
		// May be null; the color is then checked against the theme background only.
		Color contentBackground = UIManager.getColor("List.background");
		// Twenty-one tries, 5% apart: step 0 is the color itself and step 20 is pure white.
		for (int step = 0; step <= 20; step++) {
			Color candidate = blend(lightThemeColor, Color.white, step / 20f);
			if (getContrastRatio(candidate, background) >= MIN_TEXT_CONTRAST
					&& (null == contentBackground || getContrastRatio(candidate, contentBackground) >= MIN_TEXT_CONTRAST)) {
				return candidate;
			}
		}
		return Color.white;
	}

	/**Whether the current theme is a dark theme.*/
	public static boolean isDarkTheme() {
		return isDark(getThemeBackground());
	}

	/**Whether the color is a dark color. A null color counts as
	 * light.*/
	public static boolean isDark(Color color) {
		// Weighted brightness on the 0..255 scale: a gray of 127 is dark, a gray of 128 is light.
		return null != color
				&& 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue() < 128;
	}

	/**The color the given fraction of the way from one color to
	 * the other, channel by channel.*/
	public static Color blend(Color from, Color to, float fraction) {
		// Fraction 0 gives from and 1 gives to. Black toward white at 0.5 gives 127.5 per channel,
		// rounded to 128. The result is always opaque.
		return new Color(Math.round(from.getRed() + (to.getRed() - from.getRed()) * fraction),
			Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * fraction),
			Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * fraction));
	}

	/**The WCAG contrast ratio between the two colors: from 1, for
	 * two the same, to 21 for black and white. Text wants 4.5 and
	 * more against the ground it is laid on.*/
	public static double getContrastRatio(Color a, Color b) {
		double lighter = Math.max(getRelativeLuminance(a), getRelativeLuminance(b));
		double darker = Math.min(getRelativeLuminance(a), getRelativeLuminance(b));
		// The 0.05 offset keeps black from dividing by zero. Black against white gives 1.05 / 0.05
		// = 21.
		return (lighter + 0.05) / (darker + 0.05);
	}

	// A Color that re-evaluates its supplier whenever the look and
	// feel changes.
	static Color themeColor(Supplier<Color> supplier) {
		// The supplier runs once now, and again each time a different look and feel is installed.
		return new ThemeColor(supplier);
	}

	// The WCAG relative luminance of the color.
	private static double getRelativeLuminance(Color color) {
		return 0.2126 * linearize(color.getRed())
				+ 0.7152 * linearize(color.getGreen())
				+ 0.0722 * linearize(color.getBlue());
	}

	private static double linearize(int channel) {
		double c = channel / 255.0;
		// Maps a 0..255 channel to linear light: 255 gives 1.0 and 0 gives 0. At or below the
		// 0.03928 knee the curve is a straight line.
		return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	/**
	 * On a dark theme, amount is how far to go from the theme background toward the light color. A
	 * background of (60,60,60) and yellow at 0.3 give (119,119,42). A light or unknown theme keeps
	 * the color.
	 */
	private static Color tint(Color lightThemeColor, float amount) {
		Color background = getThemeBackground();
		return isDark(background) ? blend(background, lightThemeColor, amount) : lightThemeColor;
	}

	// The table background, or the panel background where the
	// theme sets none.
	private static Color getThemeBackground() {
		Color tableBackground = UIManager.getColor("Table.background");
		// Null where the theme sets neither; isDark() then treats it as light.
		return null != tableBackground ? tableBackground : UIManager.getColor("Panel.background");
	}

	/**A color its supplier resolves again whenever the installed
	 * look and feel changes, so a component holding it follows
	 * theme switches.*/
	private static final class ThemeColor extends Color {
		private final transient Supplier<Color> supplier;
		/**
		 * Compared by identity, so a new look and feel instance triggers re-evaluation even if it
		 * is of the same class.
		 */
		private transient LookAndFeel evaluatedFor;
		private transient int rgb;

		ThemeColor(Supplier<Color> supplier) {
			// The supplier is evaluated once here, and true keeps its alpha.
			super(supplier.get().getRGB(), true);
			this.supplier = supplier;
			evaluatedFor = UIManager.getLookAndFeel();
			rgb = super.getRGB();
		}

		@Override
		public int getRGB() {
			LookAndFeel current = UIManager.getLookAndFeel();
			// Re-evaluated lazily on the first read after a switch, so anything reading the color
			// through getRGB() gets the current theme's value.
			if (current != evaluatedFor) {
				evaluatedFor = current;
				rgb = supplier.get().getRGB();
			}
			return rgb;
		}
	}
}
