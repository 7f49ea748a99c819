/*
 * Builds a dark theme on top of Nimbus by taking the defaults table Nimbus produces and
 * overwriting entries in three passes: the palette keys that Nimbus derives many widget colors
 * from, then per-component keys, then the tree expand and collapse icons. All colors come from one
 * small set of shared constants, so changing a constant recolors every key that uses it. The tree
 * icons are drawn by a nested icon class as filled triangles, sized to match the Nimbus icons they
 * replace. That is why each Nimbus icon is read from the table before its entry is overwritten.
 */
package cbit.vcell.client.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.UIDefaults;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Nimbus-based dark theme.
 */
public class DarkNimbusLookAndFeel extends NimbusLookAndFeel {
    public static final String ID = "Nimbus Stormy";
    public static final String NAME = "Nimbus Dark (Custom)";

    /**
     * Colors are wrapped as ColorUIResource so Swing treats them as look-and-feel values:
     * installing another look and feel replaces them, while colors a component was given
     * explicitly are kept.
     */
    private static final Color PRIMARY_BACKGROUND = new ColorUIResource(0x1C1C1E);
    private static final Color PRIMARY_FOIL_BACKGROUND = new ColorUIResource(0x262626);
    private static final Color SECONDARY_BACKGROUND = new ColorUIResource(0x2C2C2E);
    private static final Color TERTIARY_BACKGROUND = new ColorUIResource(0x3A3A3C);
    private static final Color PRIMARY_TEXT = new ColorUIResource(0xF5F5F7);
    private static final Color SECONDARY_TEXT = new ColorUIResource(0xAEAEB2);
    private static final Color ACCENT = new ColorUIResource(0x007AFF); // iOS blue
    private static final Color BORDER = new ColorUIResource(0x48484A);
    private static final Color SELECTED_TEXT = new ColorUIResource(Color.WHITE);

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getDescription() {
        return "A version of Nimbus made as a dark theme. Original concept borrowed from `javathinking.com`";
    }

    @Override
    public UIDefaults getDefaults() {
        final UIDefaults copy = super.getDefaults();

        // These base palette keys are the ones Nimbus derives its other component colors from, so
        // setting them recolors widgets that have no explicit key below.
        copy.put("control", PRIMARY_BACKGROUND);
        copy.put("background", PRIMARY_BACKGROUND);
        copy.put("nimbusLightBackground", SECONDARY_BACKGROUND);
        copy.put("textBackground", SECONDARY_BACKGROUND);
        copy.put("menu", SECONDARY_BACKGROUND);
        copy.put("info", TERTIARY_BACKGROUND);
        copy.put("nimbusBase", TERTIARY_BACKGROUND);
        copy.put("nimbusBlueGrey", TERTIARY_BACKGROUND);
        copy.put("nimbusBorder", BORDER);
        copy.put("text", PRIMARY_TEXT);
        copy.put("textForeground", PRIMARY_TEXT);
        copy.put("controlText", PRIMARY_TEXT);
        copy.put("menuText", PRIMARY_TEXT);
        copy.put("infoText", PRIMARY_TEXT);
        copy.put("nimbusDisabledText", SECONDARY_TEXT);
        copy.put("nimbusFocus", ACCENT);
        copy.put("nimbusSelectionBackground", ACCENT);
        copy.put("nimbusSelectedText", SELECTED_TEXT);
        copy.put("textHighlight", ACCENT);
        copy.put("textHighlightText", SELECTED_TEXT);
        copy.put("controlHighlight", TERTIARY_BACKGROUND);
        copy.put("controlLHighlight", TERTIARY_BACKGROUND);
        copy.put("controlShadow", BORDER);
        copy.put("controlDkShadow", PRIMARY_FOIL_BACKGROUND);
        copy.put("scrollbar", SECONDARY_BACKGROUND);
        copy.put("activeCaption", SECONDARY_BACKGROUND);
        copy.put("inactiveCaption", PRIMARY_BACKGROUND);

        // Bracketed keys use the Nimbus Component[State].property form and set text color for that
        // state only; the plain .foreground keys are set alongside them for code that reads those
        // instead.
        copy.put("Menu[Enabled].textForeground", PRIMARY_TEXT);
        copy.put("MenuBar:Menu[Enabled].textForeground", PRIMARY_TEXT);
        copy.put("MenuItem.foreground", PRIMARY_TEXT);
        copy.put("MenuItem[Enabled].textForeground", PRIMARY_TEXT);
        copy.put("CheckBoxMenuItem.foreground", PRIMARY_TEXT);
        copy.put("CheckBoxMenuItem[Enabled].textForeground", PRIMARY_TEXT);
        copy.put("RadioButtonMenuItem.foreground", PRIMARY_TEXT);
        copy.put("RadioButtonMenuItem[Enabled].textForeground", PRIMARY_TEXT);
        copy.put("Table.textForeground", PRIMARY_TEXT);
        copy.put("List[Selected].textForeground", SELECTED_TEXT);
        copy.put("List:\"List.cellRenderer\"[Selected].textForeground", SELECTED_TEXT);
        copy.put("Table[Enabled+Selected].textForeground", SELECTED_TEXT);

        copy.put("Panel.background", PRIMARY_BACKGROUND);
        copy.put("Label.foreground", PRIMARY_TEXT);

        copy.put("Button.background", SECONDARY_BACKGROUND);
        copy.put("Button.foreground", PRIMARY_TEXT);
        copy.put("Button.select", TERTIARY_BACKGROUND);
        // A line border of thickness 0 draws nothing, and with borderPainted false buttons show no
        // outline at all.
        copy.put("Button.border", new BorderUIResource.LineBorderUIResource(BORDER, 0));
        copy.put("Button.borderPainted", false);

        copy.put("TextField.background", SECONDARY_BACKGROUND);
        copy.put("TextField.foreground", PRIMARY_TEXT);
        copy.put("TextField.caretForeground", PRIMARY_TEXT);
        copy.put("TextField.border", new BorderUIResource.LineBorderUIResource(BORDER, 1));

        copy.put("ScrollPane.background", PRIMARY_BACKGROUND);
        copy.put("ScrollBar.background", PRIMARY_BACKGROUND);
        copy.put("ScrollBar.track", SECONDARY_BACKGROUND);
        copy.put("ScrollBar.thumb", TERTIARY_BACKGROUND);
        // The integers are boxed into the table as Integer values, in pixels.
        copy.put("ScrollBar.width", 8);
        copy.put("ScrollBar.thumbArc", 4);

        copy.put("Menu.background", PRIMARY_BACKGROUND);
        copy.put("Menu.foreground", PRIMARY_TEXT);
        copy.put("Menu.selectionBackground", ACCENT);
        copy.put("Menu.selectionForeground", SELECTED_TEXT);

        copy.put("Table.background", PRIMARY_BACKGROUND);
        copy.put("Table.foreground", PRIMARY_TEXT);
        copy.put("Table.gridColor", BORDER);
        copy.put("Table.alternateRowColor", PRIMARY_FOIL_BACKGROUND);

        copy.put("Separator.background", BORDER);

        copy.put("ToolTip.background", TERTIARY_BACKGROUND);
        copy.put("ToolTip.foreground", PRIMARY_TEXT);

        // Within each statement, get runs before put, so the constructor receives the Nimbus icon
        // and copies its size. The entry must already hold an Icon, because the constructor calls
        // its size methods.
        copy.put("Tree.expandedIcon", new TreeArrowIcon(true, (Icon) copy.get("Tree.expandedIcon")));
        copy.put("Tree.collapsedIcon", new TreeArrowIcon(false, (Icon) copy.get("Tree.collapsedIcon")));

        return copy;
    }

    /**
     * Implementing UIResource marks the icon as look-and-feel supplied, so it is swapped out when
     * the look and feel changes, like the color constants.
     */
    private static final class TreeArrowIcon implements Icon, UIResource {
        private final boolean expanded;
        private final int width;
        private final int height;

        /**
         * Only the size of the Nimbus icon is kept; no reference to it is held.
         */
        TreeArrowIcon(boolean expanded, Icon nimbusIcon) {
            this.expanded = expanded;
            this.width = nimbusIcon.getIconWidth();
            this.height = nimbusIcon.getIconHeight();
        }

        @Override public int getIconWidth() {
            return width;
        }

        @Override public int getIconHeight() {
            return height;
        }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing on a copy keeps the antialiasing hint and color from leaking into the
            // caller's Graphics, and dispose releases that copy.
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(SECONDARY_TEXT);

            // The smaller side sets the triangle size, so it fits a square at the icon's top-left
            // corner. For a 9 by 12 icon, s is 9. Expanded gives (x, y+1.35), (x+9, y+1.35),
            // (x+4.5, y+8.1), a downward triangle. Collapsed gives (x+1.35, y), (x+1.35, y+9),
            // (x+8.1, y+4.5), a rightward one.
            final float s = Math.min(width, height);
            final Path2D.Float arrow = new Path2D.Float();
            if (expanded) {
                arrow.moveTo(x, y + s * 0.15f);
                arrow.lineTo(x + s, y + s * 0.15f);
                arrow.lineTo(x + s / 2, y + s * 0.9f);
            } else {
                arrow.moveTo(x + s * 0.15f, y);
                arrow.lineTo(x + s * 0.15f, y + s);
                arrow.lineTo(x + s * 0.9f, y + s / 2);
            }
            arrow.closePath();

            g2.fill(arrow);
            g2.dispose();
        }
    }
}
