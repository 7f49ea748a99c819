package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.client.laf.VCellFonts;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Gives the navigation tree its look by retrofitting an existing {@link JTree} rather than recreating it. Three changes:
 *
 * <ul>
 *   <li><b>Indent.</b> The guide lines (legs) and platform expand handles are not drawn; each level is indented by the
 *       row renderer's own border instead.</li>
 *   <li><b>Expand/collapse.</b> Each section row (one that has children) draws a chevron at its right edge; a click on the
 *       chevron toggles the section, and a plain click elsewhere on the row selects it and expands it (or toggles it when
 *       it was already selected). Any other row selects normally.</li>
 *   <li><b>Full-width rows.</b> Each row's bounds are stretched to the tree viewport's width rather than being sized to
 *       the row's own text, so the painted row, its trailing buttons and its tooltip zone reach the right edge.</li>
 * </ul>
 *
 * Guide-line suppression and the wider row bounds live in {@link NavigationTreeUI}; the chevron and an optional
 * {@link RowAction} button are a trailing column drawn by a wrapper around whatever renderer the tree already has.
 */
public final class NavigationTreeStyle {

    /**
     * Client-property key for the hovered row's index, stored as an Integer; -1 means no row is
     * hovered. The renderer reads it to shade that row more strongly.
     */
    private static final String HOVER_ROW = "NavigationTreeStyle.hoverRow";

    private NavigationTreeStyle() { }

    /** Fully transparent: what the renderer backs its row with, since the row paints its own highlight. */
    private static final Color CLEAR = new Color(0, 0, 0, 0);

    /** The trailing column the row reserves for the section chevron. */
    static final int CHEVRON_WIDTH = 22;

    /** The trailing column a {@link RowAction} paints its button into, immediately left of {@link #CHEVRON_WIDTH}. */
    static final int ACTION_WIDTH = 22;

    /**
     * Client-property key for the tree's List of RowAction. The list is kept mutable so
     * addRowAction can append to it in place.
     */
    private static final String ROW_ACTION = "NavigationTreeStyle.rowAction";

    /**
     * A small action button drawn at a row's right edge (just left of the section chevron) on the rows that {@link #appliesTo}
     * matches, and dispatched on a single left-click over it.
     *
     * @param appliesTo matches the row's user object, so an action can target some rows and not others
     * @param tooltip shown when hovering the button
     * @param perform receives the matched row's path and its bounds, so it can anchor UI
     */
    public record RowAction(Predicate<Object> appliesTo, String tooltip, BiConsumer<TreePath, Rectangle> perform) { }

    /** Makes {@code action} the tree's one trailing button (replacing any). */
    public static void setRowAction(JTree tree, RowAction action) {
        // A mutable copy, so a later addRowAction can append to it. List.of rejects a null action.
        tree.putClientProperty(ROW_ACTION, new ArrayList<>(List.of(action)));
        tree.repaint();
    }

    /** Adds {@code action} alongside any already set; for each row the first applicable action is the one shown and fired. */
    public static void addRowAction(JTree tree, RowAction action) {
        @SuppressWarnings("unchecked")
        List<RowAction> actions = tree.getClientProperty(ROW_ACTION) instanceof List<?> l
                ? (List<RowAction>) l : new ArrayList<>();
        // The list already stored is appended in place, so the repaint below is what makes the new
        // button appear.
        actions.add(action);
        tree.putClientProperty(ROW_ACTION, actions);
        tree.repaint();
    }

    /** The first action applying to {@code node}, or {@code null}. */
    static RowAction rowAction(JTree tree, Object node) {
        // No actions set, or something other than a List under the key: no row gets a button.
        if (!(tree.getClientProperty(ROW_ACTION) instanceof List<?> actions)) {
            return null;
        }
        for (Object a : actions) {
            // Order decides: when several actions match a node, the earliest added wins.
            if (a instanceof RowAction ra && ra.appliesTo().test(node)) {
                return ra;
            }
        }
        return null;
    }

    /** Gives {@code tree} the navigation-tree interaction and layout. */
    public static void install(JTree tree) {
        // The UI goes in first, so the settings below apply to the layout cache it creates.
        tree.setUI(new NavigationTreeUI());
        // A theme switch (updateComponentTreeUI) installs the look and feel's tree UI: put this one back.
        tree.addPropertyChangeListener("UI", e -> {
            if (!(tree.getUI() instanceof NavigationTreeUI)) {
                tree.setUI(new NavigationTreeUI());
            }
        });
        // The row buttons' tooltips come from the renderer, which the tooltip manager asks only for registered trees.
        ToolTipManager.sharedInstance().registerComponent(tree);
        // The root shows as a regular row, with no root handles; sections carry their own chevrons instead.
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        // Expand/collapse is driven by the UI's single-click handling, not by multi-click toggling.
        tree.setToggleClickCount(0);
        // Rows are measured per node, so each one can be stretched to the viewport's width.
        tree.setLargeModel(false);
        // Variable (content-sized) row height, so each row sizes to its wrapper and its per-level padding.
        tree.setRowHeight(0);
    }

    /**
     * Wraps {@code delegate} so its row carries per-level padding and a chevron at the far right.
     * Returns the delegate untouched if it is null or already wrapped.
     */
    public static TreeCellRenderer wrap(TreeCellRenderer delegate) {
        // Wrapping is idempotent, so calling it twice never nests one RowRenderer inside another.
        return (delegate == null || delegate instanceof RowRenderer) ? delegate : new RowRenderer(delegate);
    }

    /** Whether {@code path} is a section that can be expanded or collapsed: not the root and not a leaf. */
    static boolean folds(JTree tree, TreePath path) {
        // A path count of 1 is the root. The model's isLeaf decides the rest, so a non-leaf node
        // that has no children yet still folds.
        return path != null && path.getPathCount() > 1 && !tree.getModel().isLeaf(path.getLastPathComponent());
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Row layout: full-width rows, a chevron only on section rows, and click-anywhere-on-a-row selection.
    // ---------------------------------------------------------------------------------------------------------------------

    /** The view UI: no guide lines or expand handles, and rows behave as full-width units. */
    static final class NavigationTreeUI extends BasicTreeUI {
        /** Tracks the parent viewport's width (the tree's when it has no scroll pane) so the row bounds can stretch
            to it. A viewport listener rather than the tree's own resize, because a horizontal scrollbar earns no tree resize. */
        private JViewport viewport;
        /**
         * Re-measures the rows whenever the viewport is resized, because the row width follows the
         * viewport.
         */
        private final ComponentListener viewportResized = new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { widthChanged(); }
        };
        private final MouseAdapter hover = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e)  { setHoverRow(rowAt(e.getX(), e.getY())); }
            @Override public void mouseExited(MouseEvent e) { setHoverRow(-1); }
        };
        private final HierarchyListener reparented = e -> followViewport();

        /** No child indent from the UI: each level is indented by {@link RowRenderer}'s border instead. */
        @Override protected void installDefaults() {
            super.installDefaults();
            // With both child indents at 0, every row's box starts at x = 0, and the renderer's
            // border supplies the indent.
            setLeftChildIndent(0);
            setRightChildIndent(0);
        }

        @Override protected void installListeners() {
            super.installListeners();
            tree.addMouseListener(hover);
            tree.addMouseMotionListener(hover);
            // Re-anchor to whichever viewport now holds the tree, and once for the viewport it may already be in.
            tree.addHierarchyListener(reparented);
            // The hierarchy listener only fires on later changes, so the current parent is picked
            // up here.
            followViewport();
        }

        @Override protected void uninstallListeners() {
            tree.removeMouseListener(hover);
            tree.removeMouseMotionListener(hover);
            tree.removeHierarchyListener(reparented);
            // Detach from the old viewport so an uninstalled UI stops reacting to its resizes.
            if (viewport != null) {
                viewport.removeComponentListener(viewportResized);
            }
            viewport = null;
            super.uninstallListeners();
        }

        private void followViewport() {
            // Only a direct JViewport parent counts; otherwise availableWidth uses the tree's own
            // width.
            JViewport now = (tree.getParent() instanceof JViewport vp) ? vp : null;
            if (now == viewport) {
                return;
            }
            if (viewport != null) {
                viewport.removeComponentListener(viewportResized);
            }
            viewport = now;
            if (viewport != null) {
                viewport.addComponentListener(viewportResized);
            }
            widthChanged();
        }

        private void widthChanged() {
            if (treeState != null) {
                // treeState can still be null during installation. Invalidating drops the cached
                // row widths, so getNodeDimensions runs again with the new width.
                treeState.invalidateSizes();    // so rows re-measure to the new width
            }
            updateSize();
            tree.repaint();
        }

        /** The width the rows should span: the viewport's visible width (else the tree's, for the unmounted case). */
        private int availableWidth() {
            // The extent width is the visible part, so rows fill what is on screen, not the whole
            // scrolled view.
            return (viewport != null) ? viewport.getExtentSize().width : tree.getWidth();
        }

        /** Extends each row's box to the viewport's right edge (never below the row's own measured width).
            Vertical extent is untouched. */
        @Override protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            return new NodeDimensionsHandler() {
                @Override public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle bounds) {
                    Rectangle box = super.getNodeDimensions(value, row, depth, expanded, bounds);
                    if (box == null) {
                        return null;
                    }
                    // For example, an extent of 300 and box.x of 0 gives 296: each row stops 4 px
                    // short of the edge. If the viewport is narrower than the row's content, the
                    // measured width is kept.
                    int wanted = availableWidth() - box.x - 4;
                    if (wanted > box.width) {
                        box.width = wanted;
                    }
                    return box;
                }
            };
        }

        // No platform expand handles: sections are toggled through their own chevron.
        @Override protected void paintExpandControl(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds,
                TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
            // intentionally nothing
        }

        @Override protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds,
                TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
            // intentionally nothing: no guide lines
        }

        @Override protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
            // intentionally nothing: no guide lines
        }

        /**
         * Always false, so BasicTreeUI never toggles a section from its own handle area; toggling
         * happens only in selectPathForEvent.
         */
        @Override protected boolean isLocationInExpandControl(TreePath path, int mouseX, int mouseY) {
            return false;
        }

        @Override protected void selectPathForEvent(TreePath path, MouseEvent event) {
            // A left-click on a matched action button fires it and swallows the click: neither selection nor the section
            // toggle runs.
            RowAction action = SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1
                    ? rowAction(tree, path.getLastPathComponent()) : null;
            // The action fires on any row it applies to, section or not, and only on a single left
            // click inside its slot.
            if (action != null && onAction(path, event.getX())) {
                action.perform().accept(path, tree.getPathBounds(path));
                return;
            }
            // Only a single left click on a non-root, non-leaf row counts as a section click.
            boolean section = SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1 && folds(tree, path);
            if (section && onChevron(path, event.getX())) {
                toggle(path);
                return;
            }
            // A non-chevron click selects first, then a plain click on a section expands it if it was not selected, or
            // toggles it if it already was ({@code isPathSelected} is sampled before the select).
            boolean wasChosen = tree.isPathSelected(path);
            // Selection goes through the normal path, so shift and ctrl clicks still extend the
            // selection.
            super.selectPathForEvent(path, event);
            // Modifier clicks only change the selection and never expand or collapse.
            if (section && !event.isShiftDown() && !event.isControlDown() && !event.isMetaDown()) {
                if (wasChosen) {
                    toggle(path);
                } else {
                    tree.expandPath(path);
                }
            }
        }

        /** Whether {@code x} is over the trailing button slot on {@code path} (immediately left of the chevron). */
        private boolean onAction(TreePath path, int x) {
            Rectangle r = tree.getPathBounds(path);
            if (r == null) {
                return false;
            }
            // For example, row bounds x = 0 and width 296 give chevronLeft = 274. The action slot
            // is then 252 to 273 and the chevron slot 274 onward.
            int chevronLeft = r.x + r.width - CHEVRON_WIDTH;
            return x >= chevronLeft - ACTION_WIDTH && x < chevronLeft;
        }

        /** Whether {@code x} is over the chevron slot at the right edge of {@code path}'s row. */
        private boolean onChevron(TreePath path, int x) {
            Rectangle r = tree.getPathBounds(path);
            // Anything at or right of the chevron slot counts as a chevron click; there is no
            // right-hand limit.
            return r != null && x >= r.x + r.width - CHEVRON_WIDTH;
        }

        private void toggle(TreePath path) {
            if (tree.isExpanded(path)) {
                tree.collapsePath(path);
            } else {
                tree.expandPath(path);
            }
        }

        /** The row under {@code (x, y)}, or -1 if the pointer is not inside a row's bounds. */
        private int rowAt(int x, int y) {
            // getClosestRowForLocation returns a row even for points below the last row, so the
            // bounds check turns those into -1.
            int row = tree.getClosestRowForLocation(x, y);
            Rectangle box = (row < 0) ? null : tree.getRowBounds(row);
            return (box != null && box.contains(x, y)) ? row : -1;
        }

        private void setHoverRow(int row) {
            Object previous = tree.getClientProperty(HOVER_ROW);
            // Most mouse moves stay on the same row; returning early avoids repainting on every
            // move.
            if (previous instanceof Integer p && p == row) {
                return;
            }
            tree.putClientProperty(HOVER_ROW, row);
            // The previous row is repainted too, so its hover shade is cleared.
            repaintRow(previous instanceof Integer p ? p : -1);
            repaintRow(row);
        }

        /** Repaints just {@code row}'s full-width box. */
        private void repaintRow(int row) {
            // getRowBounds gives null for -1 or an out-of-range row, so nothing is repainted then.
            Rectangle box = (row < 0) ? null : tree.getRowBounds(row);
            if (box != null) {
                tree.repaint(box);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Row renderer: wraps the tree's own renderer in a row that paints its own rounded highlight, with the delegate's
    // content in the center and a trailing column holding the action button and the section chevron.
    // ---------------------------------------------------------------------------------------------------------------------

    /** Wraps the tree's own renderer in a row that paints a rounded background (selection fill when chosen, a shade of
        the tree's background otherwise, stronger when hovered), with the delegate's content in the center and the
        action button and section chevron at the right. */
    static final class RowRenderer extends JPanel implements TreeCellRenderer {
        private final TreeCellRenderer delegate;
        private final JLabel chevron = new JLabel();
        private final JLabel action = new JLabel();
        /**
         * One panel holds the action slot and the chevron, so both sit together at the row's east
         * edge.
         */
        private final JPanel trailing = new JPanel(new BorderLayout(0, 0));
        private JTree tree;
        /**
         * The tree and actionTooltip are captured per call for getToolTipText, which runs after
         * rendering.
         */
        private String actionTooltip;          // the matched RowAction's tooltip, or null when no button is painted
        private boolean chosen;                // whether the current cell is chosen (captured for paintComponent)
        private boolean hovered;
        private boolean focused;
        private Color background;              // the tree's background, which the row's shades are derived from
        private int inset;                     // horizontal indent, the painted row's left edge
        private int row;                       // the row rendered last, whose bounds getToolTipText measures

        RowRenderer(TreeCellRenderer delegate) {
            super(new BorderLayout(4, 0));
            this.delegate = delegate;
            setOpaque(false);
            if (delegate instanceof Component c) {
                add(c, BorderLayout.CENTER);
            }
            // The trailing column: the action button on the left, the chevron on the right, docked at the row's east edge.
            chevron.setPreferredSize(new Dimension(14, 1));
            // A height of 1 keeps the trailing labels from setting the row height. The width stays
            // reserved even when there is no icon, so the text never shifts.
            action.setPreferredSize(new Dimension(ACTION_WIDTH, 1));
            action.setHorizontalAlignment(SwingConstants.CENTER);
            trailing.setOpaque(false);
            trailing.add(action, BorderLayout.WEST);
            trailing.add(chevron, BorderLayout.EAST);
            add(trailing, BorderLayout.EAST);
        }

        @Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The delegate always gets sel = false and hasFocus = false, so it draws no selection
            // of its own. The wrapper paints the selection from sel.
            Component c = delegate.getTreeCellRendererComponent(tree, value, false, expanded, leaf, row, false);
            // The delegate's component may not be our child (e.g. a different component per call); rebuild the layout
            // around it.
            if (c.getParent() != this) {
                // removeAll also drops the trailing column, so it is added back after the new
                // center component.
                removeAll();
                add(c, BorderLayout.CENTER);
                add(trailing, BorderLayout.EAST);
            }
            // The row paints its own background, so the delegate must not fill over it.
            if (c instanceof JComponent jc) {
                jc.setOpaque(false);
            }
            // Clear the host label's own selection box and background, which would otherwise cover the rounded row.
            if (c instanceof DefaultTreeCellRenderer d) {
                d.setBackgroundNonSelectionColor(CLEAR);
                d.setBackgroundSelectionColor(CLEAR);
                d.setBorderSelectionColor(null);
                d.setBackground(CLEAR);
            }
            this.chosen = sel;
            this.row = row;
            this.focused = tree.hasFocus();
            this.background = (tree.getBackground() != null) ? tree.getBackground() : Color.WHITE;
            // A missing hover property never equals a boxed row index, so no row is hovered then.
            this.hovered = Integer.valueOf(row).equals(tree.getClientProperty(HOVER_ROW));

            // Text and chevron share one color: the selection foreground on a chosen row, else the tree's foreground.
            Color text = sel ? chosenText(tree) : tree.getForeground();
            // The text color is also passed to the chevron and plus icons below, so all three
            // match.
            c.setForeground(text);
            // Depth hierarchy in type, taken from the row's path when there is one, else from the node itself.
            TreePath path = tree.getPathForRow(row);
            int level = level(tree, value, path);
            c.setFont(fontFor(tree.getFont(), level));
            // Vertical padding and horizontal indent per level.
            int pad = paddingFor(level);
            inset = insetFor(level);
            // The left border is 10 plus the level's indent: at level 3 the inset is 12 and the
            // text starts at 22, inside the rounded box that begins at x = 12.
            setBorder(BorderFactory.createEmptyBorder(pad, 10 + inset, pad, 6));
            // A chevron on every section row (not the root, not a leaf); without a path, fall back to the renderer's flags.
            boolean folds = (path != null) ? folds(tree, path) : (!leaf && row > 0);
            // Without a path, row > 0 keeps the visible root row from getting a chevron.
            chevron.setIcon(folds ? new ChevronIcon(expanded, text) : null);
            // Cleared so the chevron label never shows a tooltip of its own.
            chevron.setToolTipText(null);
            // The action button shows on every row its action applies to.
            RowAction ra = rowAction(tree, value);
            // A new icon is made on each call, so it carries this row's text color.
            action.setIcon(ra == null ? null : new PlusIcon(text));
            actionTooltip = (ra == null) ? null : ra.tooltip();
            this.tree = tree;

            // An accessible name so screen readers announce the row by its label text.
            String name = (c instanceof JLabel l) ? l.getText() : String.valueOf(value);
            // Set on every call, because one renderer instance is reused for every row.
            getAccessibleContext().setAccessibleName(name);
            return this;
        }

        @Override protected void paintComponent(Graphics g) {
            // The row's own rounded background: the selection fill when chosen, otherwise a shade of the tree's
            // background (stronger when hovered) with a faint outline.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color backdrop = (background != null) ? background : Color.WHITE;
                // Unchosen rows are shaded 7% toward the contrast color, and 14% when hovered.
                Color fill = chosen ? chosenFill(focused) : shade(backdrop, hovered ? 0.14 : 0.07);
                int arc = 8;
                g2.setColor(fill);
                // Inset 1px top and 2px bottom so adjacent rows stay visibly separate, and indented from the left like the text.
                int insetW = getWidth() - 1 - inset;
                // The box runs from y = 1 to height - 2, leaving 1 px above and 2 px below. It
                // starts at the level's inset, so deeper rows' boxes start further right.
                g2.fillRoundRect(inset, 1, insetW, getHeight() - 3, arc, arc);
                // A faint outline so an unchosen row has a readable edge.
                if (!chosen) {
                    g2.setColor(shade(backdrop, 0.18));
                    g2.drawRoundRect(inset, 1, insetW, getHeight() - 3, arc, arc);
                }
            } finally {
                g2.dispose();
            }
            super.paintComponent(g);   // the children (label + icon + chevron/plus) draw on top
        }

        /** The trailing button's tooltip where it is hovered, else the delegate's. */
        @Override public String getToolTipText(MouseEvent e) {
            // The same slot widths as onAction, from the right edge of the row's own bounds; the
            // event's x is measured from the row's left edge.
            Rectangle bounds = (tree == null) ? null : tree.getRowBounds(row);
            int chevronLeft = ((bounds == null) ? 0 : bounds.width) - CHEVRON_WIDTH;
            if (actionTooltip != null && e != null
                    && e.getX() >= chevronLeft - ACTION_WIDTH && e.getX() < chevronLeft) {
                return actionTooltip;
            }
            // Outside the action slot, the delegate's own tooltip is used.
            return (delegate instanceof JComponent jc) ? jc.getToolTipText() : null;
        }

    }

    /** The trailing action button: a "+" in a rounded square drawn in the row's text color. */
    private record PlusIcon(Color color) implements Icon {
        @Override public int getIconWidth()  { return 14; }
        @Override public int getIconHeight() { return 14; }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.setStroke(new BasicStroke(1.2f));
                // A 13 px square drawn from x, so the stroke stays within the 14 px icon.
                g2.drawRoundRect(x, y, 13, 13, 4, 4);
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The cross is centered at (7, 7) and is 6 px long each way.
                g2.drawLine(x + 7, y + 4, x + 7, y + 10);
                g2.drawLine(x + 4, y + 7, x + 10, y + 7);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * The tree's hierarchy level for a row, 0 = the root. Uses the row's path when there is one; otherwise measures the
     * node's depth by walking its parents, treating a value that is not a tree node as the root.
     */
    static int level(JTree tree, Object value, TreePath path) {
        if (path != null) {
            // The root path has a count of 1, so it is level 0.
            return path.getPathCount() - 1;
        }
        return (value instanceof TreeNode node) ? depth(node) : 0;
    }

    private static int depth(TreeNode node) {
        int d = 0;
        // Counts ancestors, so a node with no parent is level 0.
        for (TreeNode p = node.getParent(); p != null; p = p.getParent()) {
            d++;
        }
        return d;
    }

    /** The depth hierarchy in type: the root bold and larger, a top-level section bold, a child plain, anything deeper
     *  italic. */
    static Font fontFor(Font base, int level) {
        return switch (level) {
            // Only the root is resized, by the subtitle factor, rounded to a whole size. The other
            // levels keep the base size and change only the style.
            case 0  -> base.deriveFont(Font.BOLD, Math.round(base.getSize2D() * VCellFonts.relativeSize(VCellFonts.Category.SUBTITLE)));
            case 1  -> base.deriveFont(Font.BOLD);
            case 2  -> base.deriveFont(Font.PLAIN);
            default -> base.deriveFont(Font.ITALIC);
        };
    }

    /** Vertical padding per level, so upper levels get taller rows and deeper levels tighter ones. */
    static int paddingFor(int level) {
        return switch (level) {
            case 0 -> 9;   // root
            case 1 -> 7;   // top-level section
            case 2 -> 4;   // child
            default -> 2; // grand-child and deeper: tightest
        };
    }

    /** Horizontal indent per level: the root and top-level sections flush, and each deeper level one more step. */
    static int insetFor(int level) {
        // Levels 0 and 1 get 0, level 2 gets 6, level 3 gets 12, and so on.
        return Math.max(0, level - 1) * 6;
    }

    /** The chosen fill: the L&F's selection color when the tree has focus, else its inactive selection color (or a
        darker selection color). Falls back to a fixed blue if the L&F defines no selection color. */
    static Color chosenFill(boolean focused) {
        Color sel = UIManager.getColor("Tree.selectionBackground");
        if (sel == null) {
            // Used only when the L&F gives no selection color.
            sel = new Color(0x2F6FD6);
        }
        if (focused) {
            return sel;
        }
        Color inactive = UIManager.getColor("Tree.selectionInactiveBackground");
        // An unfocused tree uses the inactive color, else the selection color darkened.
        return (inactive != null) ? inactive : sel.darker();
    }

    /** The chosen row's text color: the L&F's selection foreground when the tree has focus, else its inactive selection
        foreground (either way the tree's foreground where the L&F gives none). */
    static Color chosenText(JTree tree) {
        Color fg = UIManager.getColor(tree.hasFocus() ? "Tree.selectionForeground" : "Tree.selectionInactiveForeground");
        return (fg != null) ? fg : tree.getForeground();
    }

    /** Blends {@code base} a fraction {@code amount} toward white (on a dark base) or black (on a light base). */
    static Color shade(Color base, double amount) {
        // Perceived luminance with the Rec. 601 weights, scaled to 0–1.
        double lum = (0.299 * base.getRed() + 0.587 * base.getGreen() + 0.114 * base.getBlue()) / 255.0;
        // A luminance of exactly 0.5 shades toward black. For example, white (255) at 0.07 gives
        // 255 - 17.85 = 237 per channel.
        int target = (lum < 0.5) ? 255 : 0;
        return new Color(
                (int) Math.round(base.getRed()   + (target - base.getRed())   * amount),
                (int) Math.round(base.getGreen() + (target - base.getGreen()) * amount),
                (int) Math.round(base.getBlue()  + (target - base.getBlue())  * amount));
    }

    /** A vector chevron in a small box: pointing right when closed, down when open, painted in the row's text color. */
    private record ChevronIcon(boolean open, Color color) implements Icon {
        @Override public int getIconWidth()  { return 10; }
        @Override public int getIconHeight() { return 10; }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D chev = new Path2D.Double();
                // Open: a downward V across the upper middle of the 10 px box.
                if (open) {                         // ∨
                    chev.moveTo(x + 1.5, y + 3.5);
                    chev.lineTo(x + 5,   y + 7);
                    chev.lineTo(x + 8.5, y + 3.5);
                } else {                            // ›
                    // Closed: a right-pointing tip, centered vertically at y + 5.
                    chev.moveTo(x + 3.5, y + 1.5);
                    chev.lineTo(x + 7,   y + 5);
                    chev.lineTo(x + 3.5, y + 8.5);
                }
                g2.draw(chev);
            } finally {
                g2.dispose();
            }
        }
    }
}
