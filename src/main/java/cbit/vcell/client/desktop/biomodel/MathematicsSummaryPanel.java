/*
 * Builds a two-column summary page once in the constructor and fills it from `MathematicsSummary`
 * on every `refresh(BioModel)`. The left column shows the unit system and the measured constants,
 * and the right column shows a table of group rows plus an appended Total row. A chosen group row
 * reaches the `showGroup` callback through the button, a double-click or Enter. The other two
 * buttons only run the `Runnable`s they were given. `groupsModel.groups` is the state shared by
 * `refresh`, `chosenGroup` and the renderer. `buildUnitSystem` must fill `unitValues` before the
 * first `refresh`, which is why `refresh(null)` comes last in the constructor.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.model.ModelUnitSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.calvotec.util.gui.GuiUtils;

/**
 * The summary page of the Mathematics Description sheet, rendered from {@link MathematicsSummary}:
 * the unit system's name and its units, the measured physical constants, and one row per thing that
 * defines parameters and functions - global, reactions and rules, each application - with their counts.
 */
@SuppressWarnings("serial")
public class MathematicsSummaryPanel extends JPanel {

    /** The seven model units, in display order; {@link #unicodeSymbols} gives their symbols in the same order. */
    private static final String[] UNIT_LABELS = {"length", "area", "volume", "time", "volume species substance",
            "membrane species substance", "lumped reaction substance"};

    /**
     * Asked for the name only when the refreshed model has a unit system, so it is not consulted
     * for a null BioModel.
     */
    private final Supplier<String> unitSystemName;
    private final Consumer<MathematicsSummary.Group> showGroup;

    private final JLabel unitSystemLabel = new JLabel();
    /**
     * Entries stay null until `buildUnitSystem` creates them, and `refresh` writes into every
     * slot, so the array must be filled before any refresh.
     */
    private final JLabel[] unitValues = new JLabel[UNIT_LABELS.length];
    private final JButton changeUnitsButton = new JButton("Change...");
    private final GroupsTableModel groupsModel = new GroupsTableModel();
    private final JTable groupsTable = new JTable(groupsModel);
    private final JButton showGroupButton = new JButton("Show in Parameters and Functions");
    private final JPanel constantsPanel = new JPanel(new GridBagLayout());
    private final JButton showPredefinedButton = new JButton("All Predefined...");

    /**
     * @param unitSystemName the name of the model unit system, or {@code null} when there is none to show
     * @param showUnitSystem opens the tab where the unit system is chosen
     * @param showGroup opens the given group on the page that holds it
     * @param showPredefined opens the Predefined Expressions tab
     */
    public MathematicsSummaryPanel(Supplier<String> unitSystemName, Runnable showUnitSystem,
            Consumer<MathematicsSummary.Group> showGroup, Runnable showPredefined) {
        super(new BorderLayout());
        setName("MathematicsSummaryPanel");
        this.unitSystemName = unitSystemName;
        this.showGroup = showGroup;
        this.changeUnitsButton.setName("SummaryChangeUnitsButton");
        this.changeUnitsButton.setToolTipText("Choose another unit system, in the Model Unit System tab");
        this.changeUnitsButton.addActionListener(event -> showUnitSystem.run());
        this.showGroupButton.setName("SummaryShowGroupButton");
        this.showGroupButton.setToolTipText("List the chosen group's parameters and functions (or double-click it)");
        this.showGroupButton.addActionListener(event -> showChosenGroup());
        this.showPredefinedButton.setName("SummaryShowPredefinedButton");
        this.showPredefinedButton.setToolTipText("Every constant and function VCell predefines, in the Predefined Expressions tab");
        this.showPredefinedButton.addActionListener(event -> showPredefined.run());
        this.constantsPanel.setName("SummaryConstantsPanel");
        // Sets up the table's renderers, key binding and listeners before the table is placed in
        // the layout below.
        configureTable();

        // Left column: unit system and physical constants, kept at the top by a filler below them
        JPanel left = new JPanel(new GridBagLayout());
        int y = 0;
        left.add(heading("Unit System"), row(y++, 0));
        // Also creates the `unitValues` labels that `refresh(null)` at the end of the constructor
        // fills.
        left.add(buildUnitSystem(), row(y++, 0));
        JPanel constantsHeading = new JPanel(new BorderLayout(12, 0));
        constantsHeading.add(heading("Physical Constants"), BorderLayout.WEST);
        constantsHeading.add(showPredefinedButton, BorderLayout.EAST);
        // The 14-pixel top inset separates the constants block from the unit system above it.
        GridBagConstraints constantsHeadingCell = row(y++, 14);
        constantsHeadingCell.fill = GridBagConstraints.HORIZONTAL;
        left.add(constantsHeading, constantsHeadingCell);
        left.add(constantsPanel, row(y++, 2));
        // The filler takes all spare height (weighty 1), so the rows above stay packed at the top
        // instead of spreading out.
        GridBagConstraints leftFiller = row(y, 0);
        leftFiller.weighty = 1;
        left.add(new JPanel(), leftFiller);

        JPanel right = new JPanel(new GridBagLayout());
        y = 0;
        right.add(heading("Parameters and Functions"), row(y++, 0));
        JScrollPane tableScroll = new JScrollPane(groupsTable);
        // Only the table's cell grows vertically in the right column, so the heading and the
        // button row keep their natural height.
        GridBagConstraints tableCell = row(y++, 0);
        tableCell.fill = GridBagConstraints.BOTH;
        tableCell.weighty = 1;
        right.add(tableScroll, tableCell);
        right.add(flow(showGroupButton, hint("or double-click a row")), row(y++, 4));

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        GridBagConstraints leftCell = new GridBagConstraints();
        leftCell.gridx = 0;
        leftCell.gridy = 0;
        // The left column fills vertically but has no horizontal weight, so it keeps its preferred
        // width while the right column (weightx 1) takes all extra width.
        leftCell.fill = GridBagConstraints.VERTICAL;
        leftCell.anchor = GridBagConstraints.FIRST_LINE_START;
        leftCell.weighty = 1;
        content.add(left, leftCell);
        GridBagConstraints rightCell = new GridBagConstraints();
        rightCell.gridx = 1;
        rightCell.gridy = 0;
        rightCell.fill = GridBagConstraints.BOTH;
        rightCell.weightx = 1;
        rightCell.weighty = 1;
        rightCell.insets = new Insets(0, 24, 0, 0);
        content.add(right, rightCell);

        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);
        // Puts the page in its empty state: blank unit labels, no table rows (not even Total), a
        // disabled show button and no constants.
        refresh(null);
    }

    /** Rebuild the page's state from the model, keeping the chosen row if it still exists. */
    public void refresh(BioModel bioModel) {
        ModelUnitSystem units = bioModel == null ? null : bioModel.getModel().getUnitSystem();
        // With no BioModel or no unit system the label is blanked rather than showing a stale
        // name.
        String name = units == null ? null : unitSystemName.get();
        this.unitSystemLabel.setText(name == null ? "" : name);
        // An array of nulls makes the loop below blank every unit value when there are no units.
        String[] symbols = units == null ? new String[unitValues.length] : unicodeSymbols(units);
        for (int i = 0; i < unitValues.length; i++) {
            this.unitValues[i].setText(symbols[i] == null ? "" : symbols[i]);
        }
        // The index is read before `setGroups`, whose data-changed event clears the table
        // selection. The row is restored by position, not by identity, so row 3 stays row 3 even
        // if the groups above it changed. It is dropped when the new list is shorter, and a
        // selected Total row (index equal to the group count) is never restored.
        int selected = groupsTable.getSelectedRow();
        this.groupsModel.setGroups(MathematicsSummary.of(bioModel));
        if (selected >= 0 && selected < groupsModel.groups.size()) {
            groupsTable.setRowSelectionInterval(selected, selected);
        }
        // size the viewport to the rows, instead of a fixed height and a scrollbar
        int rows = groupsModel.getRowCount();
        // The height is the row count times the row height, for example 8 rows at 20 px gives 160
        // px, at a fixed width of 420. An empty table still reserves one row's height.
        groupsTable.setPreferredScrollableViewportSize(new Dimension(420, Math.max(rows, 1) * groupsTable.getRowHeight()));
        // Called directly so the button matches the selection even when restoring it fired no
        // selection event.
        updateShowGroupButton();
        showConstants(MathematicsSummary.measuredConstants(bioModel));
        revalidate();
    }

    JTable getGroupsTable() {
        return groupsTable;
    }

    JPanel getConstantsPanel() {
        return constantsPanel;
    }

    JLabel getUnitSystemLabel() {
        return unitSystemLabel;
    }

    // --- physical constants -------------------------------------------------------------------

    /** One row per constant: name, symbol, value, unit. */
    private void showConstants(List<MathematicsSummary.Constant> constants) {
        // The constants are rebuilt on each refresh, so old rows must be removed or they would
        // pile up beneath the new ones.
        constantsPanel.removeAll();
        for (int i = 0; i < constants.size(); i++) {
            MathematicsSummary.Constant constant = constants.get(i);
            JLabel name = new JLabel(constant.name());
            name.setToolTipText(constant.about());
            JLabel symbol = hint(constant.symbol());
            // The cell shows the sheet's rounded or superscript form, while the tooltip on the
            // next lines gives the full double and its unit.
            JLabel value = new JLabel(MathematicsSummary.formatValue(constant.value()));
            value.setName("SummaryConstant_" + constant.symbol());
            value.setToolTipText(constant.symbol() + " = " + constant.value() + " " + constant.unit());
            JLabel unit = new JLabel(constant.unit());
            constantsPanel.add(name, cell(0, i));
            constantsPanel.add(symbol, cell(1, i));
            GridBagConstraints valueCell = cell(2, i);
            // Right-anchoring lines the values up at their column's right edge, whatever their
            // length.
            valueCell.anchor = GridBagConstraints.LINE_END;
            constantsPanel.add(value, valueCell);
            constantsPanel.add(unit, cell(3, i));
        }
        constantsPanel.revalidate();
        constantsPanel.repaint();
    }

    // --- unit system --------------------------------------------------------------------------

    private JPanel buildUnitSystem() {
        JPanel panel = new JPanel(new GridBagLayout());
        // The unit system name in bold, with the Change button beside it.
        unitSystemLabel.setName("SummaryUnitSystemName");
        VCellFonts.setStyle(unitSystemLabel, Font.BOLD);
        GridBagConstraints nameCell = cell(0, 0);
        // The name spans columns 0–1 and the button columns 2–3, matching the two label/value
        // pairs laid out below.
        nameCell.gridwidth = 2;
        panel.add(unitSystemLabel, nameCell);
        GridBagConstraints changeCell = cell(2, 0);
        changeCell.gridwidth = 2;
        panel.add(changeUnitsButton, changeCell);

        // Two columns of label and value: the first four units on the left, the other three on the right
        for (int i = 0; i < UNIT_LABELS.length; i++) {
            // The shown label is shortened, for example "volume species substance" becomes "volume
            // substance" and "lumped reaction substance" becomes "lumped substance". The tooltip
            // on the next line keeps the full wording.
            JLabel label = hint(UNIT_LABELS[i].replace(" species substance", " substance")
                    .replace("lumped reaction substance", "lumped substance"));
            label.setToolTipText(UNIT_LABELS[i]);
            unitValues[i] = new JLabel();
            // Gives each value a stable component name, such as
            // "SummaryUnit_volume_species_substance".
            unitValues[i].setName("SummaryUnit_" + UNIT_LABELS[i].replace(' ', '_'));
            label.setLabelFor(unitValues[i]);
            // Units 0–3 go to column 0 at rows 1–4, and units 4–6 go to column 2 at rows 1–3. Row
            // 0 holds the unit system name and the button.
            int column = i < 4 ? 0 : 2;
            int row = (i < 4 ? i : i - 4) + 1;
            GridBagConstraints labelCell = cell(column, row);
            if (column > 0) {
                labelCell.insets.left = 24; // a wide gutter between the two columns
            }
            panel.add(label, labelCell);
            panel.add(unitValues[i], cell(column + 1, row));
        }
        return panel;
    }

    // --- the groups table ---------------------------------------------------------------------

    private void configureTable() {
        groupsTable.setName("SummaryGroupsTable");
        VCellFonts.setCategory(groupsTable, VCellFonts.Category.BODY);
        VCellFonts.setCategory(groupsTable.getTableHeader(), VCellFonts.Category.BODY);
        VCellFonts.followRowHeight(groupsTable);
        groupsTable.getAccessibleContext().setAccessibleName("Parameters and functions by where they're defined");
        groupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupsTable.setFillsViewportHeight(true);
        groupsTable.getTableHeader().setReorderingAllowed(false);
        groupsTable.getColumnModel().getColumn(0).setPreferredWidth(240);
        for (int column = 1; column < groupsModel.getColumnCount(); column++) {
            groupsTable.getColumnModel().getColumn(column).setPreferredWidth(80);
        }
        // Let Tab and Shift+Tab move focus out of the table instead of between its cells
        groupsTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        groupsTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        // Column 0 is declared `String` and so falls to the `Object` renderer, while the count
        // columns are declared `Integer`. Both must be replaced for the bold and indent rules to
        // reach every cell.
        groupsTable.setDefaultRenderer(Object.class, new TotalsRenderer());
        groupsTable.setDefaultRenderer(Integer.class, new TotalsRenderer());

        groupsTable.getSelectionModel().addListSelectionListener(event -> updateShowGroupButton());
        groupsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Any two-click event on the table opens the selected group. A double-click on the
                // Total row does nothing because `chosenGroup` returns null there.
                if (event.getClickCount() == 2) {
                    showChosenGroup();
                }
            }
        });
        // A `WHEN_FOCUSED` binding is consulted before the table's ancestor bindings, so Enter
        // opens the group instead of moving the selection down a row.
        groupsTable.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "showGroup");
        groupsTable.getActionMap().put("showGroup", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showChosenGroup();
            }
        });
    }

    private MathematicsSummary.Group chosenGroup() {
        int row = groupsTable.getSelectedRow();
        // The Total row sits at index `groups.size()` and maps to null here. Selecting it
        // therefore disables the show button, and double-click or Enter has no effect.
        return row < 0 || row >= groupsModel.groups.size() ? null : groupsModel.groups.get(row);
    }

    private void showChosenGroup() {
        MathematicsSummary.Group group = chosenGroup();
        if (group != null) {
            showGroup.accept(group);
        }
    }

    private void updateShowGroupButton() {
        showGroupButton.setEnabled(chosenGroup() != null);
    }

    private static String[] unicodeSymbols(ModelUnitSystem units) {
        // The order must match `UNIT_LABELS`, because `refresh` pairs the two arrays by index.
        return new String[] {units.getLengthUnit().getSymbolUnicode(), units.getAreaUnit().getSymbolUnicode(),
                units.getVolumeUnit().getSymbolUnicode(), units.getTimeUnit().getSymbolUnicode(),
                units.getVolumeSubstanceUnit().getSymbolUnicode(),
                units.getMembraneSubstanceUnit().getSymbolUnicode(),
                units.getLumpedReactionSubstanceUnit().getSymbolUnicode()};
    }

    /** One row per group, then a Total row summing the section headings. */
    private static final class GroupsTableModel extends AbstractTableModel {
        private static final String[] COLUMNS = {"Defined In", "Parameters", "Functions", "Total"};

        /**
         * The panel and the renderer read this field directly. It always holds the list
         * `MathematicsSummary.of` produced last.
         */
        private List<MathematicsSummary.Group> groups = new ArrayList<>();

        void setGroups(List<MathematicsSummary.Group> groups) {
            // The list is kept as passed, not copied.
            this.groups = groups;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            // With no groups there is no Total row either, so a null model shows an empty table.
            return groups.isEmpty() ? 0 : groups.size() + 1; // the Total row, under the same columns
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring the count columns as `Integer` selects the `Integer` default renderer,
            // which `configureTable` replaces.
            return column == 0 ? String.class : Integer.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (row == groups.size()) { // the totals, under the three number columns
                // Only the section headings are summed, because each heading already holds its
                // parts' sums. Summing every row would double-count: a Global heading of 5
                // parameters over parts of 3 and 2 adds 5, not 10.
                List<MathematicsSummary.Group> headings = groups.stream()
                        .filter(MathematicsSummary.Group::heading).toList();
                return switch (column) {
                    case 0 -> "Total";
                    case 1 -> headings.stream().mapToInt(MathematicsSummary.Group::parameters).sum();
                    case 2 -> headings.stream().mapToInt(MathematicsSummary.Group::functions).sum();
                    default -> headings.stream().mapToInt(MathematicsSummary.Group::total).sum();
                };
            }
            MathematicsSummary.Group group = groups.get(row);
            return switch (column) {
                case 0 -> group.label();
                case 1 -> group.parameters();
                case 2 -> group.functions();
                default -> group.total();
            };
        }
    }

    /** Bold the section and total rows, and right-align the counts. */
    private final class TotalsRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // The superclass call sets the text, the selection colours and the focus border first,
            // and the lines below adjust that state.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            List<MathematicsSummary.Group> groups = groupsModel.groups;
            boolean total = row == groups.size();
            // `total` short-circuits the `get`, which would be out of range on the Total row.
            boolean heading = total || groups.get(row).heading();
            // Counts are right-aligned and labels left-aligned. Each cell is reset, because the
            // one renderer instance is reused for every cell.
            setHorizontalAlignment(value instanceof Integer ? SwingConstants.RIGHT : SwingConstants.LEFT);
            setFont(heading ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
            // indent the group names under their section heading
            int indent = column == 0 && !heading ? 20 : 4;
            // The padding wraps the existing border, so the focus border stays visible. Group
            // names in column 0 get 20 px of indent and every other cell gets 4.
            setBorder(BorderFactory.createCompoundBorder(getBorder(),
                    BorderFactory.createEmptyBorder(0, indent, 0, 4)));
            return this;
        }
    }

    // --- small builders -----------------------------------------------------------------------

    private static JLabel heading(String text) {
        return GuiUtils.createBoldJLabel(text);
    }

    private static JLabel hint(String text) {
        // The Look and Feel reinstalls the label colours in `updateUI`, so the dimmed foreground
        // is applied after `super.updateUI()` and survives a theme change.
        return new JLabel(text) {
            @Override
            public void updateUI() {
                super.updateUI();
                setForeground(UIManager.getColor("Label.disabledForeground"));
            }
        };
    }

    private static JPanel flow(JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
        for (JComponent component : components) {
            panel.add(component);
        }
        return panel;
    }

    /**
     * Builds a full-width row in a single-column layout. It is left-anchored with weightx 1 and a
     * 4 px bottom gap, and `top` adds the extra space above.
     */
    private static GridBagConstraints row(int y, int top) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = y;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1;
        gbc.insets = new Insets(top, 0, 4, 0);
        return gbc;
    }

    private static GridBagConstraints cell(int x, int y) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.anchor = GridBagConstraints.LINE_START;
        // Each column except the first gets a 12 px gap on its left, and every cell gets 2 px
        // above and below.
        gbc.insets = new Insets(2, x == 0 ? 0 : 12, 2, 0);
        return gbc;
    }
}
