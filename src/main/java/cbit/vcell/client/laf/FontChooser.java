/*
 * Shows a modal OK/Cancel dialog for picking a font family and point size, with a live preview,
 * and passes the result to VCellFonts only when the user confirms. The show method loads the
 * family list under a wait cursor and then builds the panel. Inside the panel, edits to the search
 * field rebuild the list through filterFonts, while list selection and spinner changes redraw the
 * preview through updatePreview. After OK, the spinner's pending text is committed, and
 * chooseFamily and chooseSize are called only for values that differ from the current ones. A
 * pseudo-entry in the list stands for a null family.
 */
package cbit.vcell.client.laf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;

import org.calvotec.util.gui.DialogUtils;

/// Font chooser dialog that previews the selected family and size on sample text.
///
/// A `null` family means "the look-and-feel default".
public final class FontChooser {
    /**
     * This entry is matched by equals, and getChosenFamily maps it to null.
     */
    private static final String THEME_DEFAULT = "Theme Default";
    private static final String SAMPLE_HEADING = "Species and Reactions";
    /**
     * The sample mixes plain text, reaction notation, digits and non-ASCII symbols written as
     * Unicode escapes, so the preview shows whether a face has those glyphs.
     */
    private static final String SAMPLE_TEXT = """
            The quick brown fox jumps over the lazy dog.
            Reaction r0: RanC_cyt -> Ran_cyt + C_cyt
            Kd = 4.5\u00d710\u00b3 \u00b5M    D = 10 \u00b5m\u00b2/s    \u03b1, \u03b2, \u03b3, \u0394
            0123456789""";

    private final JTextField searchField = new JTextField();
    private final DefaultListModel<String> fontsModel = new DefaultListModel<>();
    private final JList<String> fontsList = new JList<>(fontsModel);
    private final JSpinner sizeSpinner;
    private final JLabel headingLabel = new JLabel(SAMPLE_HEADING);
    private final JTextArea sampleArea = new JTextArea(SAMPLE_TEXT);
    /**
     * Loaded once in show; filterFonts reads this list and builds the model from it without
     * changing it.
     */
    private final List<String> availableFonts;

    private FontChooser(List<String> availableFonts) {
        this.availableFonts = availableFonts;
        // The current, minimum and maximum sizes are rounded to whole points; for example, 12.6
        // becomes 13. The rounded current size must lie within the rounded bounds, otherwise the
        // SpinnerNumberModel constructor throws IllegalArgumentException.
        this.sizeSpinner = new JSpinner(new SpinnerNumberModel(
                Math.round(VCellFonts.getSize()), Math.round(VCellFonts.MIN_SIZE), Math.round(VCellFonts.MAX_SIZE),
                VCellFonts.SIZE_STEP));
    }

    /// Shows the chooser and applies any font change via [VCellFonts]. The family
    /// list is loaded up front with a wait cursor over `requester`.
    public static void show(Component requester) {
        // Restoring the cursor in finally keeps a failure while loading families from leaving the
        // wait cursor on requester, which must not be null.
        Cursor priorCursor = requester.getCursor();
        requester.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        List<String> availableFonts;
        try {
            availableFonts = VCellFonts.getAvailableFamilies();
        } finally {
            requester.setCursor(priorCursor);
        }

        var chooser = new FontChooser(availableFonts);
        // Cancel, or closing the dialog, returns without touching VCellFonts.
        if (DialogUtils.showComponentOKCancelDialog(
                requester, chooser.createPanel(), "Font") != JOptionPane.OK_OPTION) {
            return;
        }

        try {
            // Pushes any text still in the editor into the model before its value is read below.
            chooser.sizeSpinner.commitEdit();
        } catch (ParseException ignored) {
            // The committed model value is already valid.
        }
        var family = chooser.getChosenFamily();
        // Objects.equals also handles the null theme-default family on either side.
        if (!Objects.equals(family, VCellFonts.getFamily())) {
            VCellFonts.chooseFamily(family);
        }
        // Spinner values arrive as Number, so they are read through floatValue before comparing
        // with the float size.
        var size = ((Number) chooser.sizeSpinner.getValue()).floatValue();
        if (size != VCellFonts.getSize()) {
            VCellFonts.chooseSize(size);
        }
    }

    private JPanel createPanel() {
        // Setting names lets these components be found by name.
        searchField.setName("FontSearchField");
        fontsList.setName("FontFamilyList");
        sizeSpinner.setName("FontSizeSpinner");

        // Search-field styling where the look and feel supports it.
        searchField.putClientProperty("JTextField.variant", "search");
        // Every insert, removal or attribute change reruns filterFonts, so the list follows each
        // keystroke.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filterFonts(); }
            @Override public void removeUpdate(DocumentEvent e) { filterFonts(); }
            @Override public void changedUpdate(DocumentEvent e) { filterFonts(); }
        });

        var searchPanel = new JPanel(new BorderLayout(6, 0));
        searchPanel.add(new JLabel("Search"), BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);

        // Each family name is rendered in its own face; "Theme Default" is not a real family.
        fontsList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // The superclass sets the text, colors and selection look; only the font is
                // replaced, at the list's own point size. Values are cast to String.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (!THEME_DEFAULT.equals(value)) {
                    setFont(new Font((String) value, Font.PLAIN, list.getFont().getSize()));
                }
                return this;
            }
        });
        fontsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fontsList.setVisibleRowCount(12);
        // This fires for selection changes made by filterFonts and setSelectedValue too, not only
        // for clicks.
        fontsList.addListSelectionListener(e -> updatePreview());
        // The model has to be filled before a value can be selected. If the current family is not
        // in the list, nothing is selected, and getChosenFamily falls back to the current family.
        filterFonts();
        fontsList.setSelectedValue(
                null == VCellFonts.getFamily() ? THEME_DEFAULT : VCellFonts.getFamily(), true);

        var sizePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        sizePanel.add(new JLabel("Size"));
        sizePanel.add(sizeSpinner);
        sizePanel.add(new JLabel("pt"));
        sizeSpinner.addChangeListener(e -> updatePreview());
        // The pattern match applies only when the editor is a DefaultEditor whose formatter
        // extends DefaultFormatter; with any other editor, edits commit in the usual way.
        if (sizeSpinner.getEditor() instanceof JSpinner.DefaultEditor editor
                && editor.getTextField().getFormatter() instanceof DefaultFormatter formatter) {
            // Commit typed sizes right away so the preview follows each valid edit.
            formatter.setCommitsOnValidEdit(true);
        }

        sampleArea.setEditable(false);
        // Non-opaque, so the sample panel's content background shows through.
        sampleArea.setOpaque(false);
        sampleArea.setLineWrap(true);
        sampleArea.setWrapStyleWord(true);

        var sample = new WidthTrackingPanel(new BorderLayout(0, 4));
        sample.setBackground(VCellLookAndFeel.getContentBackground());
        sample.add(headingLabel, BorderLayout.NORTH);
        sample.add(sampleArea, BorderLayout.CENTER);

        var sampleScroll = new JScrollPane(sample,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sampleScroll.setBorder(BorderFactory.createTitledBorder("Sample"));
        // Together with HORIZONTAL_SCROLLBAR_NEVER and the width-tracking panel, this fixed box
        // makes sample lines wrap instead of widening the dialog.
        sampleScroll.setPreferredSize(new Dimension(340, 280));
        // Sets the preview even when no list entry got selected above.
        updatePreview();

        var controls = new JPanel(new BorderLayout(12, 0));
        controls.add(searchPanel, BorderLayout.CENTER);
        controls.add(sizePanel, BorderLayout.EAST);

        // A 1 by 2 grid gives the family list and the preview equal widths.
        var content = new JPanel(new GridLayout(1, 2, 10, 0));
        content.add(new JScrollPane(fontsList));
        content.add(sampleScroll);

        var panel = new JPanel(new BorderLayout(0, 8));
        panel.add(controls, BorderLayout.NORTH);
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    /// Rebuilds the family list to match the search text, keeping the selection.
    private void filterFonts() {
        // The selection is captured before clear, because clearing the model drops it.
        var selection = fontsList.getSelectedValue();
        var filter = searchField.getText().trim().toLowerCase(Locale.ROOT);
        fontsModel.clear();
        // The pseudo-entry stays when the filter is empty or is part of its name; for example,
        // "def" keeps it, but "sans" shows only families containing "sans".
        if (filter.isEmpty() || THEME_DEFAULT.toLowerCase(Locale.ROOT).contains(filter)) {
            fontsModel.addElement(THEME_DEFAULT);
        }
        for (String family : availableFonts) {
            if (family.toLowerCase(Locale.ROOT).contains(filter)) {
                fontsModel.addElement(family);
            }
        }
        // If the previous selection was filtered out, the list ends with no selection, and
        // getChosenFamily then returns the current family.
        if (null != selection && fontsModel.contains(selection)) {
            fontsList.setSelectedValue(selection, true);
        }
    }

    /// A panel that scrolls vertically and wraps its content width to the scroll pane viewport,
    /// so long sample lines wrap rather than pushing a horizontal scrollbar.
    private static final class WidthTrackingPanel extends JPanel implements Scrollable {
        WidthTrackingPanel(LayoutManager layout) {
            super(layout);
        }

        /**
         * The scroll pane's own preferred size, set in createPanel, decides the dialog size rather
         * than this value.
         */
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * A tenth of the visible height, at least 1: a height of 250 scrolls 25, and a height of 5
         * scrolls 1 instead of 0.
         */
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
            return Math.max(1, r.height / 10);
        }

        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            return r.height;
        }

        /**
         * Matching the viewport width makes the text area wrap at the visible width.
         */
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * Not matching the height lets the panel grow taller than the viewport, so it scrolls
         * vertically.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /// The selected family, or `null` for the look-and-feel default.
    private String getChosenFamily() {
        // There are three cases: no selection keeps the current family, the pseudo-entry gives
        // null, and anything else is the family name.
        var selection = fontsList.getSelectedValue();
        return null == selection ? VCellFonts.getFamily()
                : THEME_DEFAULT.equals(selection) ? null : selection;
    }

    /// Applies the current selection to the preview area (never the global face).
    private void updatePreview() {
        // Uses the same spinner value and chosen family that show applies after OK. The heading is
        // the same font derived as bold.
        var size = ((Number) sizeSpinner.getValue()).floatValue();
        var font = VCellFonts.getPreviewFont(getChosenFamily(), size);
        headingLabel.setFont(font.deriveFont(Font.BOLD));
        sampleArea.setFont(font);
    }
}
