package cbit.vcell.client.laf;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Scales component sizes, absolute bounds, table columns, split-pane dividers and window sizes by
 * the ratio of the current font size to DESIGN_SIZE. Each value keeps its design-scale original
 * beside the value last applied, so repeated passes never compound.
 */
final class LayoutScaler {

    /**
     * The font size at which layouts are designed; scale() is exactly 1 at this size.
     */
    static final float DESIGN_SIZE = 12f;

    private static final String FIXED = "VCellFonts.fixedSize";

    private static final String[] KINDS = {"preferred", "minimum", "maximum"};
    private static final String BOUNDS = "bounds"; // location and size, for components without a layout manager
    private static final int UNBOUNDED = 10000; // lengths at or above this are treated as unlimited and not scaled
    private static final Dimension NO_LIMIT = new Dimension(0, 0); // a fit() limit that caps neither dimension

    // each window's design-scale size and the size last set on it, so a resizing by the user is never scaled away.
    // Weak, so disposed windows are forgotten
    private static final Map<Window, WindowSize> windowSizes = new WeakHashMap<>();

    // per-column design widths (preferred, minimum, maximum) followed by the widths last applied
    private static final Map<TableColumn, int[]> columnWidths = new WeakHashMap<>();

    private static boolean installed = false;

    private LayoutScaler() {
    }

    static float scale() {
        // For example, a getSize() of 18 gives 1.5 and a getSize() of 9 gives 0.75.
        return VCellFonts.getSize() / DESIGN_SIZE;
    }


    // marks a component whose sizes are never scaled
    static void keepSize(JComponent component) {
        component.putClientProperty(FIXED, Boolean.TRUE);
    }

    static void install() {
        // Only one listener is ever added; later calls return here.
        if (installed) {
            return;
        }
        installed = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            // Only displayability changes matter; every other hierarchy event is ignored.
            if (!(event instanceof HierarchyEvent hierarchyEvent) || (hierarchyEvent.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0) {
                return;
            }
            Component component = hierarchyEvent.getComponent();
            // Components that just became undisplayable are skipped as well.
            if (!component.isDisplayable() || hierarchyEvent.getChanged() != component) {
                return; // a parent just flipped to displayable; the event belongs to it
            }
            scaleComponent(component);
            if (component instanceof Window window) {
                scaleShownWindow(window);
            }
        }, AWTEvent.HIERARCHY_EVENT_MASK);
    }

    static void scaleComponent(Component component) {
        if (component instanceof JComponent jComponent
                && !Boolean.TRUE.equals(jComponent.getClientProperty(FIXED))) {
            // Sizes not explicitly set are computed by the UI, so their records are cleared
            // instead of being scaled.
            scaleSize(jComponent, KINDS[0], jComponent.isPreferredSizeSet(), jComponent::getPreferredSize, size -> jComponent.setPreferredSize((Dimension) size));
            scaleSize(jComponent, KINDS[1], jComponent.isMinimumSizeSet(), jComponent::getMinimumSize, size -> jComponent.setMinimumSize((Dimension) size));
            scaleSize(jComponent, KINDS[2], jComponent.isMaximumSizeSet(), jComponent::getMaximumSize, size -> jComponent.setMaximumSize((Dimension) size));

            // components in a panel without a layout manager are placed by absolute bounds, which are scaled too
            Container parent = jComponent.getParent();
            // Only a JPanel with a null layout places its children by bounds.
            if (parent instanceof JPanel && null == parent.getLayout()) {
                scaleSize(jComponent, BOUNDS, true, jComponent::getBounds, bounds -> jComponent.setBounds((Rectangle) bounds));
            }
        }
        // Tables and split panes are scaled even when the component is marked with keepSize.
        if (component instanceof JTable table) {
            scaleColumns(table);
        }
        if (component instanceof JSplitPane splitPane) {
            scaleDivider(splitPane);
        }
    }

    // a window's design-scale size, the size last applied to it, and the limit it was fitted to, if any
    private record WindowSize(Dimension design, Dimension applied, Dimension fitLimit) {

        // a window sized without a fit limit is scaled rather than re-fitted
        WindowSize(Dimension design, Dimension applied) {
            this(design, applied, null);
        }

        boolean fits() {
            return null != fitLimit;
        }
    }

    // set a window to what its design-scale width and height become at the current scale, with no pack()
    static void sizeWindow(Window window, float widthEms, float heightEms) {
        // For example, 40 by 30 ems is 480 by 360 design pixels, which becomes 600 by 450 at scale
        // 1.25 before being limited to the screen.
        applyWindowSize(window, designPixels(widthEms, heightEms));
    }

    // pack a window, capped at the given design-scale size and kept on its screen
    static void fitWindow(Window window, float maxWidthEms, float maxHeightEms) {
        fit(window, designPixels(maxWidthEms, maxHeightEms));
    }

    private static Dimension designPixels(float widthEms, float heightEms) {
        // Ems times DESIGN_SIZE, rounded; 2.5 ems is 30.
        return new Dimension(Math.round(widthEms * DESIGN_SIZE), Math.round(heightEms * DESIGN_SIZE));
    }

    // the packed size at the current scale, at most the given design size scaled (a zero dimension is uncapped)
    private static void fit(Window window, Dimension limit) {
        // Packing first gives the preferred size, which is then capped.
        window.pack();
        // NO_LIMIT scales to 0 by 0, so neither dimension is capped.
        Dimension max = (Dimension) scaled(limit, scale());
        Dimension size = window.getSize();
        if (max.width > 0) {
            size.width = Math.min(size.width, max.width);
        }
        if (max.height > 0) {
            size.height = Math.min(size.height, max.height);
        }
        place(window, size);
        // The limit is kept so a later scale change re-fits this window rather than scaling it.
        // The design size is the size actually reached, unscaled.
        windowSizes.put(window, new WindowSize(unscaled(window.getSize(), scale()), window.getSize(), limit));
    }

    // must be called before the scale changes: records the current scale and which windows are fitted or packed,
    // and returns what re-fits or rescales every displayable window once the new scale is in force
    static Runnable prepareWindowsForScaleChange() {
        // This has to be read before the change, because the returned task unscales user-set sizes
        // by it.
        float previousScale = scale();
        Set<Window> packed = new HashSet<>();
        Map<Window, Dimension> fitting = new WeakHashMap<>();
        for (Window window : Window.getWindows()) {
            if (!window.isDisplayable() || isMaximized(window)) {
                continue;
            }
            WindowSize sizes = windowSizes.get(window);
            // A fitted window counts as fitted only while it still has the size it was fitted to.
            if (null != sizes && sizes.fits() && window.getSize().equals(sizes.applied())) {
                fitting.put(window, sizes.fitLimit());
            } else if (window.getSize().equals(withinScreen(window, window.getPreferredSize()))) {
                packed.add(window);
            }
        }
        return () -> {
            for (Window window : Window.getWindows()) {
                if (!window.isDisplayable()) {
                    continue;
                }
                if (fitting.containsKey(window)) {
                    fit(window, fitting.get(window));
                } else if (packed.contains(window)) {
                    fit(window, NO_LIMIT);
                } else {
                    // Every other window, maximized ones included, goes through scaleWindow, which
                    // leaves a maximized window alone unless it was sized here and not resized
                    // since.
                    scaleWindow(window, previousScale);
                }
                // The window is laid out again at its new size.
                window.validate();
            }
        };
    }

    // a window becoming displayable is scaled from its design-scale size
    private static void scaleShownWindow(Window window) {
        // A zero width means the window has no size yet, so there is nothing to scale.
        if (window.getWidth() <= 0) {
            return;
        }
        WindowSize sizes = windowSizes.get(window);
        if (null != sizes && sizes.fits() && window.getSize().equals(sizes.applied())) {
            return; // a fitted window still at its fitted size
        }
        // a window not sized here, or resized since, takes its current size as its design size
        if (null == sizes || !window.getSize().equals(sizes.applied())) {
            // The current size becomes the design size; at scale 1.5, a window 400 pixels wide
            // becomes 600.
            sizes = new WindowSize(window.getSize(), null);
        }
        applyWindowSize(window, sizes.design());
    }

    // a window already on screen: a size set since the last scaling is unscaled by the previous scale first,
    // otherwise the recorded design size is used
    private static void scaleWindow(Window window, float previousScale) {
        if (window.getWidth() <= 0) {
            return;
        }
        WindowSize sizes = windowSizes.get(window);
        // A window with no record also counts as resized.
        boolean resizedSince = null == sizes || !window.getSize().equals(sizes.applied());
        // a maximized window not sized here is left alone
        if (resizedSince && isMaximized(window)) {
            return;
        }
        // For example, a user width of 900 at a previous scale of 1.5 is a design width of 600,
        // which becomes 600 at a new scale of 1.0.
        applyWindowSize(window, resizedSince ? unscaled(window.getSize(), previousScale) : sizes.design());
    }

    private static void applyWindowSize(Window window, Dimension design) {
        Dimension target = (Dimension) scaled(design, scale());
        place(window, target);
        // The size recorded is the one place() actually set, which may be limited to the screen,
        // so later equality checks against it match.
        windowSizes.put(window, new WindowSize(design, window.getSize()));
    }

    // the size limited to the work area of the window's screen
    private static Dimension withinScreen(Window window, Dimension size) {
        GraphicsConfiguration screen = window.getGraphicsConfiguration();
        Rectangle bounds = screen.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screen);
        // The work area is the screen bounds less the insets; a 1080-pixel-high screen with a
        // 40-pixel bottom inset caps height at 1040.
        return new Dimension(Math.min(size.width, bounds.width - insets.left - insets.right),
                             Math.min(size.height, bounds.height - insets.top - insets.bottom));
    }

    // set the size within the screen, then move the window back inside its screen's work area if it overflows
    private static void place(Window window, Dimension size) {
        GraphicsConfiguration screen = window.getGraphicsConfiguration();
        Rectangle bounds = screen.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screen);
        Dimension limited = withinScreen(window, size);
        int width = limited.width;
        int height = limited.height;
        if (width != window.getWidth() || height != window.getHeight()) {
            window.setSize(width, height);
        }
        // The right edge is clamped first and the left edge last, so the left edge wins if the two
        // conflict.
        int x = Math.max(bounds.x + insets.left, Math.min(window.getX(), bounds.x + bounds.width - insets.right - width));
        int y = Math.max(bounds.y + insets.top, Math.min(window.getY(), bounds.y + bounds.height - insets.bottom - height));
        if (x != window.getX() || y != window.getY()) {
            window.setLocation(x, y);
        }
    }

    // the size a window has at the design scale, or null if it was never sized here
    static Dimension designSize(Window window) {
        WindowSize sizes = windowSizes.get(window);
        if (null == sizes) {
            return null;
        }
        // A window resized since it was last sized here has its design size derived from its
        // current size at the current scale.
        return window.getSize().equals(sizes.applied()) ? sizes.design() : unscaled(window.getSize(), scale());
    }

    // record a known design size for a window at its current size
    static void carryDesignSize(Dimension design, Window window) {
        if (null == design) {
            return;
        }
        // The window's current size is recorded as applied, so the next scaling uses this design
        // size instead of unscaling the current size.
        windowSizes.put(window, new WindowSize(design, window.getSize()));
    }

    private static boolean isMaximized(Window window) {
        // Being maximized along either axis counts.
        return window instanceof Frame frame && 0 != (frame.getExtendedState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT));
    }

    private static Dimension unscaled(Dimension size, float scale) {
        // This is the inverse of scaled(), with rounding; 601 at scale 1.5 gives 401.
        return new Dimension(Math.round(size.width / scale),
                             Math.round(size.height / scale));
    }

    // Scale a set size of the given kind from its design value. A size still equal to the one last applied keeps
    // its recorded design value; any other size is taken as the new design value. Sizes not set clear the record.
    private static void scaleSize(JComponent component, String kind, boolean set, Supplier<Object> getter, Consumer<Object> setter) {
        String designKey = "VCellFonts.design." + kind;
        String appliedKey = "VCellFonts.applied." + kind;
        if (!set) {
            component.putClientProperty(designKey, null);
            component.putClientProperty(appliedKey, null);
            return;
        }
        Object current = getter.get();
        // A missing applied record never equals the current size.
        boolean measured = current.equals(component.getClientProperty(appliedKey));
        // Reusing the recorded design keeps passes from compounding. A design of 100 at scale 1.5
        // becomes 150; the next pass at 1.5 sees 150 as applied and stays at 150 rather than going
        // to 225.
        Object design = measured ? component.getClientProperty(designKey) : current;
        // no design value recorded
        if (null == design) {
            // The applied value matched, but no design value was stored.
            design = current;
        }
        Object target = scaled(design, scale());
        if (!target.equals(current)) {
            setter.accept(target);
        }
        component.putClientProperty(designKey, design);
        component.putClientProperty(appliedKey, target);
    }

    private static Object scaled(Object size, float scale) {
        if (size instanceof Rectangle bounds) {
            // The origin is always scaled, while width and height go through the UNBOUNDED check.
            return new Rectangle(Math.round(bounds.x * scale),
                                 Math.round(bounds.y * scale),
                                 scaled(bounds.width, scale),
                                 scaled(bounds.height, scale));
        }
        // Anything other than a Rectangle must be a Dimension, or this cast throws
        // ClassCastException.
        Dimension dimension = (Dimension) size;
        return new Dimension(scaled(dimension.width, scale),
                             scaled(dimension.height, scale));
    }

    private static int scaled(int length, float scale) {
        // For example, a maximum of Short.MAX_VALUE stays as it is, while 9999 at scale 1.5
        // becomes 14999.
        return length >= UNBOUNDED ? length : Math.round(length * scale);
    }

    // a divider location is scaled like a size, against its own recorded design value
    private static void scaleDivider(JSplitPane splitPane) {
        int location = splitPane.getDividerLocation();
        // A location of zero or less means no position has been set.
        if (location <= 0) {
            return; // nothing positioned yet
        }
        float scale = scale();
        Object design = splitPane.getClientProperty("VCellFonts.design.divider");
        boolean unchanged = Integer.valueOf(location).equals(splitPane.getClientProperty("VCellFonts.applied.divider"));
        // There are three cases. A location unchanged since last applied uses the recorded design.
        // With no record, the location itself is the design. A location changed since is unscaled
        // at the current scale, so 300 at scale 1.5 gives a design of 200, whose target is 300
        // again.
        int designLocation = unchanged && design instanceof Integer d ? d : null == design ? location : Math.round(location / scale);
        int target = Math.round(designLocation * scale);
        if (target != location) {
            splitPane.setDividerLocation(target);
        }
        splitPane.putClientProperty("VCellFonts.design.divider", designLocation);
        splitPane.putClientProperty("VCellFonts.applied.divider", target);
    }

    // column widths scale against their own record: a width still as last applied is scaled from its design value,
    // a changed preferred width is unscaled first, and any other width is taken as it stands
    private static void scaleColumns(JTable table) {
        float scale = scale();
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            int[] widths = columnWidths.get(column);
            int[] current = {column.getPreferredWidth(), column.getMinWidth(), column.getMaxWidth()};
            int[] design = new int[3];
            int[] target = new int[3];
            for (int kind = 0; kind < 3; kind++) {
                boolean unchanged = null != widths && widths[3 + kind] == current[kind];
                // Only a changed preferred width is unscaled, by the current scale. A changed
                // minimum or maximum, or any width with no record, is taken as the new design.
                design[kind] = unchanged ? widths[kind] : 0 == kind && null != widths ? Math.round(current[kind] / scale) : current[kind];
                target[kind] = scaled(design[kind], scale);
            }
            // Maximum, then minimum, then maximum again, then preferred. TableColumn keeps the
            // maximum at or above the minimum, so a shrinking column takes its new maximum only
            // once its minimum has come down. The setters can also move the preferred width, so
            // the later steps compare against a fresh read.
            if (target[2] != current[2]) {
                column.setMaxWidth(target[2]);
            }
            if (target[1] != current[1]) {
                column.setMinWidth(target[1]);
            }
            if (target[2] != column.getMaxWidth()) {
                column.setMaxWidth(target[2]);
            }
            if (target[0] != column.getPreferredWidth()) {
                column.setPreferredWidth(target[0]);
            }
            // The record holds the design widths, then the applied widths, each in the order
            // preferred, minimum, maximum.
            columnWidths.put(column, new int[] {design[0], design[1], design[2], target[0], target[1], target[2]});
        }
    }
}
