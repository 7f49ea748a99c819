package org.calvotec.util.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Row that flows components left-aligned like {@code FlowLayout.LEFT}, wrapping onto new lines,
 * and grows one component (the search box, or by default the last visible component) to use
 * the leftover space on its line. Components keep their preferred height and are vertically
 * centered within their line. <p>
 *
 * {@link #setStretching} marks the stretched component; {@link #preferredLayoutSize} reports the
 * wrapped multi-line height at the container's current width.
 */
public class ButtonRowLayout implements LayoutManager {
    private final int gap;
    private final int stretchMinimum;
    /**
     * Starts at one line, so a first layout that fits on one line schedules no extra revalidation.
     */
    private int lastLines = 1;
    /**
     * While null, the last visible component is the stretched one.
     */
    private Component stretching = null;

    /**
     * Invisible components are skipped throughout, so no layout change is needed when they are
     * hidden.
     */
    public ButtonRowLayout(int gap, int stretchMinimum) {
        this.gap = gap;
        this.stretchMinimum = stretchMinimum;
    }

    /** Marks the component whose width is stretched to use leftover space on its line. */
    public void setStretching(Component stretching) {
        this.stretching = stretching;
    }

    /** A row with a labeled search box first (stretched), then the buttons. */
    public static JPanel withSearch(List<? extends JComponent> buttons, JComponent searchField) {
        // Gap of 8 pixels, and the search group is packed and laid out at least 220 pixels wide.
        ButtonRowLayout layout = new ButtonRowLayout(8, 220);
        JPanel row = new JPanel(layout);
        JPanel search = new JPanel(new BorderLayout(6, 0));
        search.setName("SearchGroup");
        JLabel label = new JLabel("Search");
        label.setLabelFor(searchField);
        search.add(label, BorderLayout.WEST);
        search.add(searchField, BorderLayout.CENTER);
        row.add(search);
        for (JComponent button : buttons) {
            row.add(button);
        }
        layout.setStretching(search);
        row.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return row;
    }

    /**
     * Components are read from the parent on every call, so nothing is recorded here.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {}

    @Override
    public void removeLayoutComponent(Component comp) {}

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // at the current width (unbounded before first layout).
        int width = parent.getWidth() > 0 ? parent.getWidth() : Integer.MAX_VALUE;
        // When the width is Integer.MAX_VALUE, size() passes it through without subtracting
        // insets, so everything packs onto one line.
        return size(parent, width, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // width = the widest single component's minimum width; height reports the full wrapped
        // flow at preferred size.
        Insets insets = parent.getInsets();
        int width = 0;
        for (Component c : visible(parent)) {
            width = Math.max(width, c.getMinimumSize().width);
        }
        // The height matches the preferred height at the current width, so the parent never
        // shrinks the row below its wrapped lines.
        Dimension preferred = preferredLayoutSize(parent);
        return new Dimension(width + insets.left + insets.right, preferred.height);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        // Clamped so insets wider than the container give a zero width instead of a negative one.
        int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
        List<List<Component>> lines = lines(parent, width);
        int y = insets.top;
        for (List<Component> line : lines) {
            int lineHeight = 0;
            for (Component c : line) {
                lineHeight = Math.max(lineHeight, c.getPreferredSize().height);
            }
            int remaining = width;
            for (Component c : line) {
                remaining -= lineWidth(parent, c, width);
            }
            // Example: width 600, search 220, buttons 100 and 80, gap 8 leaves 600 - 400 - 16 =
            // 184.
            remaining -= gap * (line.size() - 1);
            int x = insets.left;
            for (int i = 0; i < line.size(); i++) {
                Component c = line.get(i);
                Dimension pref = c.getPreferredSize();
                int w = lineWidth(parent, c, width);
                // Only the stretched component absorbs the leftover, so in that example the search
                // group gets 404.
                if (isStretching(parent, c)) {
                    w += Math.max(0, remaining);
                }
                // Integer division puts an odd leftover pixel below the component.
                c.setBounds(x, y + (lineHeight - pref.height) / 2, w, pref.height);
                x += w + gap;
            }
            y += lineHeight + gap;
        }
        // when the wrapping changes, the preferred height changes too; one extra
        // revalidation pass lets the enclosing container pick up the new height.
        if (lines.size() != lastLines) {
            lastLines = lines.size();
            // Deferred so the invalidation happens after this layout pass, not during it.
            SwingUtilities.invokeLater(() -> {
                parent.invalidate();
                Container grand = parent.getParent();
                if (grand instanceof JComponent gj) {
                    gj.revalidate();
                }
            });
        }
    }

    /** Greedy left-aligned packing, like {@code FlowLayout.LEFT}. */
    List<List<Component>> lines(Container parent, int width) {
        List<List<Component>> all = new ArrayList<>();
        List<Component> current = new ArrayList<>();
        int used = 0;
        for (Component c : visible(parent)) {
            int w = isStretching(parent, c)
                    ? Math.max(stretchMinimum, c.getPreferredSize().width)
                    : c.getPreferredSize().width;
            int needed = current.isEmpty() ? w : used + gap + w;
            // A component wider than the line still gets a line of its own, so no line is ever
            // empty.
            if (!current.isEmpty() && needed > width) {
                all.add(current);
                current = new ArrayList<>();
                needed = w;
            }
            current.add(c);
            used = needed;
        }
        if (!current.isEmpty()) {
            all.add(current);
        }
        return all;
    }

    private Dimension size(Container parent, int width, boolean preferred) {
        Insets insets = parent.getInsets();
        // Integer.MAX_VALUE means unbounded and is kept, so insets are not subtracted from it.
        int bounded = width == Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : Math.max(0, width - insets.left - insets.right);
        List<List<Component>> lines = lines(parent, bounded);
        int maxWidth = 0;
        int totalHeight = 0;
        for (List<Component> line : lines) {
            int w = 0;
            int h = 0;
            for (Component c : line) {
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // The stretched component is laid out at least stretchMinimum wide.
                int cw = preferred && isStretching(parent, c) ? Math.max(stretchMinimum, d.width) : d.width;
                w += cw + (w > 0 ? gap : 0);
                h = Math.max(h, d.height);
            }
            maxWidth = Math.max(maxWidth, w);
            totalHeight += h;
        }
        // Gaps are counted only between lines, so n lines add (n - 1) gaps.
        totalHeight += Math.max(0, lines.size() - 1) * gap;
        return new Dimension(
                maxWidth + insets.left + insets.right, totalHeight + insets.top + insets.bottom);
    }

    private int lineWidth(Container parent, Component c, int width) {
        int w = c.getPreferredSize().width;
        if (isStretching(parent, c)) {
            // Capped at the line width so a stretched component wider than the container does not
            // run past it.
            return Math.min(width, Math.max(stretchMinimum, w));
        }
        return Math.min(w, width);
    }

    private boolean isStretching(Container parent, Component c) {
        if (stretching != null) {
            return stretching == c;
        }
        List<Component> vis = visible(parent);
        return !vis.isEmpty() && vis.get(vis.size() - 1) == c;
    }

    private static List<Component> visible(Container parent) {
        List<Component> result = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                result.add(c);
            }
        }
        return result;
    }
}
