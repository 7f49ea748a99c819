package org.calvotec.documentation;

import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A small round "?" button that can be placed next to anything that wants an explanation.
 * With an explanation set, a click opens a popup showing it, plus a "More in VCell Help" link
 * when a page is set; without one, a click opens the help page directly.
 *
 * {@link #besideTabs} floats the button above the tab strip of a tabbed pane.
 */
public final class HelpButton extends JButton {

    private final JLabel explanationLabel = new JLabel();
    private final JPopupMenu popup = new JPopupMenu();
    private final JButton moreButton = new JButton("More in VCell Help");

    private final String subject;
    /**
     * The page the "More in VCell Help" link opens. A supplier, so the page is looked up each
     * time it is needed. Null opens the help without a particular page.
     */
    private Supplier<String> pageId = () -> null;
    private String explanation = null;
    /** When the popup last closed, to ignore the click that closed it. */
    private long popupHiddenAt = 0;
    /** Empty space to the left of the icon - see {@link #setLeadingGap}. */
    private int leadingGap = 0;

    public HelpButton(String name, String subject) {
        super(new HelpIcon());
        this.subject = subject;
        setName(name);
        // The button shows only an icon, so screen readers get this name instead.
        getAccessibleContext().setAccessibleName("Help on " + subject);
        // Drawn without a background of its own, only the icon.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setRolloverEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setMargin(new Insets(0, 0, 0, 0));
        // Builds the first border, so the one-pixel ring space is already there before focus ever
        // changes.
        setLeadingGap(0);
        // The focus ring is part of the border, so the border is rebuilt when focus changes.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                updateBorder();
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateBorder();
            }
        });

        explanationLabel.setBorder(BorderFactory.createEmptyBorder(6, 8, 4, 8));

        moreButton.setName(name + "More");
        moreButton.getAccessibleContext().setAccessibleDescription("Opens VCell Help at the page on " + subject);
        moreButton.addActionListener(e -> {
            // Closing the popup also records popupHiddenAt through the listener below.
            popup.setVisible(false);
            openPage();
        });

        popup.setName(name + "Popup");
        // A click on the button while the popup is open first closes the popup, then reaches
        // the button and would reopen it, so the button's click is ignored right after a close.
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                popupHiddenAt = System.currentTimeMillis();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        addActionListener(e -> clicked());
        updateToolTip();
    }

    /** A button that opens the given page. */
    public static HelpButton forPage(String name, String subject, String pageId) {
        HelpButton button = new HelpButton(name, subject);
        button.setPage(pageId);
        return button;
    }

    /** A button whose page is asked from the supplier each time it is needed. */
    public static HelpButton forPage(String name, String subject, Supplier<String> pageId) {
        HelpButton button = new HelpButton(name, subject);
        button.setPage(pageId);
        return button;
    }

    public void setPage(String pageId) {
        // A null page gives a supplier answering null, which opens the help without a particular
        // page.
        setPage(() -> pageId);
    }

    public void setPage(Supplier<String> pageId) {
        // A null supplier becomes one that answers null, so pageId is never null.
        this.pageId = pageId != null ? pageId : () -> null;
        updateToolTip();
    }

    /** The HTML explanation shown in the popup and as the tooltip; null opens the page directly. */
    public void setExplanation(String html) {
        this.explanation = html;
        explanationLabel.setText(html);
        updateToolTip();
    }

    /** The empty space, in pixels, to the left of the icon. */
    public void setLeadingGap(int gap) {
        leadingGap = gap;
        updateBorder();
    }

    /**
     * The leading gap plus a one-pixel ring: a line in the focus colour while focused, empty
     * otherwise, so the icon does not move when focus changes.
     */
    private void updateBorder() {
        Border gap = BorderFactory.createEmptyBorder(0, leadingGap, 0, 0);
        Border ring;
        if (isFocusOwner()) {
            Color focus = UIManager.getColor("Focus.color");
            // A Look and Feel without a Focus.color falls back to the dim foreground.
            ring = BorderFactory.createLineBorder(focus != null ? focus : VCellColors.getDimForeground());
        } else {
            ring = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        }
        setBorder(BorderFactory.createCompoundBorder(gap, ring));
    }

    /** The page the link opens, or null. */
    public String page() {
        return pageId.get();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The popup built before a Look and Feel switch would open with the old colours.
        if (popup != null) {
            SwingUtilities.updateComponentTreeUI(popup);
        }
    }

    private void updateToolTip() {
        if (explanation != null) {
            setToolTipText(explanation);
        } else {
            setToolTipText("Open VCell Help on " + subject);
        }
    }

    private void clicked() {
        if (explanation == null) {
            openPage();
            return;
        }
        // A click within 300 ms of the popup closing counts as the closing click. popupHiddenAt
        // starts at 0, so the first click always passes, but a real second click inside the window
        // is dropped too.
        if (System.currentTimeMillis() - popupHiddenAt < 300) {
            // That click is the one that just closed the popup.
            return;
        }
        // The popup is rebuilt on every opening, so the earlier content has to go first. The label
        // and the link are reused and move into the new panels.
        popup.removeAll();
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        content.add(explanationLabel, BorderLayout.CENTER);
        // The supplier is asked again here and again in openPage, so the link appears only if a
        // page is known at this moment.
        boolean hasPage = pageId.get() != null;
        if (hasPage) {
            JPanel linkRow = new JPanel(new BorderLayout());
            linkRow.setOpaque(false);
            linkRow.setBorder(BorderFactory.createEmptyBorder(0, 8, 6, 8));
            linkRow.add(moreButton, BorderLayout.WEST);
            content.add(linkRow, BorderLayout.SOUTH);
        }
        popup.add(content);
        popup.show(this, 0, getHeight());
        if (hasPage) {
            // The link takes the keyboard focus.
            moreButton.requestFocusInWindow();
        }
    }

    private void openPage() {
        String page = pageId.get();
        if (page == null) {
            HelpViewer.showHelp();
        } else {
            HelpViewer.showHelp(page);
        }
    }

    /**
     * The "?" drawn at paint time: a circle outline and a bold question mark, sized from the
     * current font scale.
     */
    private static final class HelpIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy, so the hints, colour and stroke set here do not reach the caller.
            // The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int size = getIconWidth();
            // When disabled, the look and feel's disabled label colour is used.
            g2.setColor(c.isEnabled() ? VCellColors.getDimForeground()
                    : UIManager.getColor("Label.disabledForeground"));
            // At least one pixel thick, and the circle kept inside its box.
            g2.setStroke(new BasicStroke(Math.max(1f, size / 14f)));
            g2.drawOval(x, y, size - 1, size - 1);
            // The glyph is 70% of the icon, so an 18-pixel icon gets a 12.6-point question mark.
            g2.setFont(c.getFont().deriveFont(Font.BOLD, size * 0.7f));
            FontMetrics fm = g2.getFontMetrics();
            // Centres the glyph's line box in the square. With size 18, height 15 and ascent 12,
            // the baseline falls at y + 13.5.
            g2.drawString("?", x + (size - fm.stringWidth("?")) / 2f,
                    y + (size - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // A little larger than the text it stands beside.
            return VCellFonts.ems(1.15f);
        }

        @Override
        public int getIconHeight() {
            // The icon is square.
            return getIconWidth();
        }
    }

    /**
     * The given tabbed pane with this button floating at the right end of its tab strip,
     * vertically centred on the first tab. The button is placed by bounds, reading the tab
     * bounds at each layout.
     */
    public JComponent besideTabs(JTabbedPane tabs) {
        return new TabsWithHelp(tabs, this);
    }

    private static final class TabsWithHelp extends JLayeredPane {
        private final JTabbedPane tabs;
        private final HelpButton button;

        TabsWithHelp(JTabbedPane tabs, HelpButton button) {
            this.tabs = tabs;
            this.button = button;
            // An unnamed pane stays unnamed, instead of getting a name that starts with null.
            setName(tabs.getName() == null ? null : tabs.getName() + "WithHelp");
            add(tabs, JLayeredPane.DEFAULT_LAYER);
            // The palette layer is above the default layer, so the button is painted over the tab
            // strip, not beside it.
            add(button, JLayeredPane.PALETTE_LAYER);
        }

        @Override
        public void doLayout() {
            int width = getWidth();
            tabs.setBounds(0, 0, width, getHeight());
            Dimension size = button.getPreferredSize();
            // Used when there are no tabs or the first tab has no bounds.
            int top = 3;
            if (tabs.getTabCount() > 0) {
                // The tab bounds are only valid once the tabs have been laid out.
                tabs.doLayout();
                Rectangle strip = tabs.getBoundsAt(0);
                if (strip != null) {
                    // Centred on the first tab's row. A tab at y 2 and 24 pixels high, with a
                    // 20-pixel button, gives a top of 4. A button taller than the tab gives a
                    // negative top, which is clamped below.
                    top = strip.y + (strip.height - size.height) / 2;
                }
            }
            // 4 pixels clear of the right edge.
            button.setBounds(width - size.width - 4, Math.max(0, top), size.width, size.height);
        }

        @Override
        public Dimension getPreferredSize() {
            // The button adds nothing to the size. It floats over the right end of the strip.
            return tabs.getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return tabs.getMinimumSize();
        }
    }

    @Override
    public Dimension getMaximumSize() {
        // Never larger than its preferred size, so layouts that stretch components to their
        // maximum leave the button at icon size.
        return getPreferredSize();
    }
}
