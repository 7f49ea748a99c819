package cbit.vcell.client.desktop;

import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.desktop.SearchOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.calvotec.util.document.VCDocument;
import org.calvotec.util.gui.GuiUtils;

/** Options that narrow a search: one labelled row for each family of controls. */
public class SearchOptionsPanel extends JPanel {

	/**
	 * EnumMap iterates in the enum's declaration order, so the boxes appear on screen and in
	 * groups in that order; the same holds for approaches, spaces and access.
	 */
	private final Map<SearchOptions.Field, JCheckBox> fields = new EnumMap<>(SearchOptions.Field.class);
	private final JCheckBox bioModels = new JCheckBox("BioModels");
	private final JCheckBox mathModels = new JCheckBox("MathModels");
	private final JTextField owner = new JTextField(12);
	private final JComboBox<SearchOptions.Saved> saved = choices(SearchOptions.Saved.values());
	private final JSpinner savedFrom = dateSpinner("SearchSavedFrom", "Saved on or after");
	private final JSpinner savedTo = dateSpinner("SearchSavedTo", "Saved on or before");
	private final Map<SearchOptions.Approach, JCheckBox> approaches = new EnumMap<>(SearchOptions.Approach.class);
	private final Map<SearchOptions.Space, JCheckBox> spaces = new EnumMap<>(SearchOptions.Space.class);
	private final Map<SearchOptions.Access, JCheckBox> access = new EnumMap<>(SearchOptions.Access.class);
	private final JComboBox<SearchOptions.Order> order = choices(SearchOptions.Order.values());

	/**
	 * Families of check boxes that must each keep at least one box checked; lockLastChecked goes
	 * through these lists.
	 */
	private final List<List<JCheckBox>> groups = new ArrayList<>();
	private final Runnable onChange;
	// A caption below the options; its text can be set from outside with setNote.
	private final JLabel note = new JLabel(" ");
	// The note to show, kept apart from whether it is shown, so a tip can be set once and brought up on demand.
	private String noteText = "BMDB is searched by name and ID only; these options don't apply to it.";
	/**
	 * True while setControlsToDefaults is running, so the listener events its setters fire do not
	 * each call onChange; reset() then notifies only once.
	 */
	private boolean resetting = false;
	// A Reset control, wherever it should live — at the top, or at the bottom beside the note.
	private final JButton reset = new JButton("Reset");
	private final JPanel heading = new JPanel(new BorderLayout());
	private final JPanel bottom = new JPanel(new BorderLayout(8, 0));

	// When set, none of the options apply; this is the reason shown on the controls that are greyed out.
	private String noneApply = null;

	/** @param onChange called whenever a control changes */
	public SearchOptionsPanel(Runnable onChange) {
		super(new BorderLayout(0, 8));
		this.onChange = onChange;
		setName("SearchOptionsPanel");
		setOpaque(false);

		reset.setName("SearchOptionsReset");
		reset.addActionListener(e -> reset());
		heading.setOpaque(false);
		heading.add(GuiUtils.createBoldJLabel("Search options"), BorderLayout.WEST);
		heading.add(reset, BorderLayout.EAST);

		for (SearchOptions.Field field : SearchOptions.Field.values()) {
			fields.put(field, checkBox(field.label, "In" + field.name()));
		}
		for (SearchOptions.Approach approach : SearchOptions.Approach.values()) {
			approaches.put(approach, checkBox(approach.label, "Approach" + approach.name()));
		}
		for (SearchOptions.Space space : SearchOptions.Space.values()) {
			spaces.put(space, checkBox(space.label, "Space" + space.name()));
		}
		for (SearchOptions.Access permission : SearchOptions.Access.values()) {
			access.put(permission, checkBox(permission.label, "Access" + permission.name()));
		}
		watch(bioModels, "TypeBIOMODEL");
		watch(mathModels, "TypeMATHMODEL");

		// List.copyOf takes a snapshot, so every map must be filled before this point; a box added
		// to a map later would never be locked.
		groups.add(List.copyOf(fields.values()));
		groups.add(List.of(bioModels, mathModels));
		groups.add(List.copyOf(approaches.values()));
		groups.add(List.copyOf(spaces.values()));
		groups.add(List.copyOf(access.values()));

		owner.setName("SearchOwner");
		// Enter leaves the text unchanged, so it notifies through this action listener rather than
		// through the document listener.
		owner.addActionListener(e -> changed());
		// Every keystroke, paste or deletion notifies, without waiting for Enter.
		owner.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { changed(); }
			@Override public void removeUpdate(DocumentEvent e) { changed(); }
			@Override public void changedUpdate(DocumentEvent e) { changed(); }
		});
		saved.setName("SearchSaved");
		saved.addActionListener(e -> changed());
		savedFrom.addChangeListener(e -> changed());
		savedTo.addChangeListener(e -> changed());
		order.setName("SearchOrder");
		order.addActionListener(e -> changed());

		// One row per family of options.
		JPanel rows = new JPanel(new GridBagLayout());
		rows.setOpaque(false);
		// No labelled control is passed for the check box rows, so their label is not tied to any
		// one box.
		row(rows, "Search in", inRow(fields.values().toArray(JComponent[]::new)));
		row(rows, "Model type", inRow(bioModels, mathModels));
		row(rows, "Approach", inGrid(2, approaches.values().toArray(JComponent[]::new)));
		row(rows, "Geometry", inGrid(2, spaces.values().toArray(JComponent[]::new)));
		row(rows, "Permissions", inGrid(3, access.values().toArray(JComponent[]::new)));
		row(rows, "Owner", owner, owner);
		row(rows, "Saved", inRow(saved, savedFrom, new JLabel("and"), savedTo), saved);
		row(rows, "Order", inRow(order), order);

		VCellFonts.setCategory(note, VCellFonts.Category.CAPTION);
		note.setForeground(VCellColors.getDimForeground());
		// noteShown already holds its initial value here: field initializers run before the
		// constructor body, even those declared further down.
		setNoteShown(true);
		bottom.setOpaque(false);
		bottom.add(note, BorderLayout.CENTER);

		add(heading, BorderLayout.NORTH);
		add(rows, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
		// The listeners are already attached at this point; the resetting flag stops them from
		// calling onChange during construction.
		setControlsToDefaults();
	}

	/** Put Reset at the bottom, where the note is, instead of at the top, or back again. */
	public void setResetBelow(boolean below) {
		(below ? bottom : heading).add(reset, BorderLayout.EAST);
		revalidate();
	}

	/** Show the note, or a blank in its place. */
	public void setNoteShown(boolean shown) {
		noteShown = shown;
		note.setText(shown ? noteText : " ");
	}

	/**
	 * Remembers visibility so that setNote can reapply it.
	 */
	private boolean noteShown = true;

	/** Grey out every option and say why, or bring them all back (pass null). */
	public void setNoneApply(String why) {
		noneApply = why;
		// Only these three are handled here; the check boxes and date spinners are greyed by
		// lockLastChecked, which reads noneApply, so that field must be set first.
		for (JComponent c : List.of(owner, saved, order)) {
			c.setEnabled(why == null);
			c.setToolTipText(why);
		}
		lockLastChecked();
	}

	public void setNote(String text) {
		noteText = text;
		// Reapplies the current visibility, so a new text set while the note is hidden stays blank
		// until setNoteShown(true).
		setNoteShown(noteShown);
	}

	/** The tool tip for the Filters button: what it is for, plus any options changed from the defaults. */
	public static String filtersToolTip(SearchOptions options) {
		String about = "More ways to search: where to look, which models, and their order";
		List<String> changes = options.describeChanges();
		if (changes.isEmpty()) {
			return about;
		}
		StringBuilder tip = new StringBuilder("<html>").append(about)
				.append("<br><br><b>Changed from the defaults:</b>");
		for (String change : changes) {
			// The tip is HTML, so the change text is escaped. "&" goes first so that the "&"
			// inside "&lt;" and "&gt;" is not escaped again.
			tip.append("<br>").append(escapeHtml(change));
		}
		return tip.append("</html>").toString();
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public SearchOptions getOptions() {
		// Stays empty if neither type box is checked.
		Set<VCDocument.VCDocumentType> types = EnumSet.noneOf(VCDocument.VCDocumentType.class);
		if (bioModels.isSelected()) {
			types.add(VCDocument.VCDocumentType.BIOMODEL_DOC);
		}
		if (mathModels.isSelected()) {
			types.add(VCDocument.VCDocumentType.MATHMODEL_DOC);
		}
		// The arguments must follow the order of the SearchOptions constructor parameters.
		return new SearchOptions(
				selected(fields, SearchOptions.Field.class),
				types,
				owner.getText(),
				(SearchOptions.Saved) saved.getSelectedItem(),
				day(savedFrom),
				day(savedTo),
				selected(approaches, SearchOptions.Approach.class),
				selected(spaces, SearchOptions.Space.class),
				selected(access, SearchOptions.Access.class),
				(SearchOptions.Order) order.getSelectedItem());
	}

	/** Put every control back to its default, then notify. */
	public void reset() {
		setControlsToDefaults();
		changed();
	}

	/** Everything back to its default without notifying: these are programmatic changes. */
	private void setControlsToDefaults() {
		resetting = true;
		SearchOptions defaults = SearchOptions.defaults();
		fields.forEach((field, box) -> box.setSelected(defaults.getFields().contains(field)));
		bioModels.setSelected(defaults.getTypes().contains(VCDocument.VCDocumentType.BIOMODEL_DOC));
		mathModels.setSelected(defaults.getTypes().contains(VCDocument.VCDocumentType.MATHMODEL_DOC));
		owner.setText(defaults.getOwner());
		saved.setSelectedItem(defaults.getSaved());
		// Today, and one year back — not whatever a previous search left in the boxes.
		LocalDate today = LocalDate.now();
		savedFrom.setValue(date(today.minusYears(1)));
		savedTo.setValue(date(today));
		approaches.forEach((approach, box) -> box.setSelected(defaults.getApproaches().contains(approach)));
		spaces.forEach((space, box) -> box.setSelected(defaults.getSpaces().contains(space)));
		access.forEach((permission, box) -> box.setSelected(defaults.getAccess().contains(permission)));
		order.setSelectedItem(defaults.getOrder());
		// The flag is cleared before lockLastChecked; that method never calls onChange, so the
		// order is safe.
		resetting = false;
		lockLastChecked();
	}

	/** Anything changed: update which controls are locked, then notify. */
	private void changed() {
		if (resetting) {
			return;
		}
		lockLastChecked();
		onChange.run();
	}

	/**
	 * A group down to its last checked box cannot be unchecked, and the dates only apply when
	 * "Between" is chosen. Locked controls go grey and say why.
	 */
	private void lockLastChecked() {
		// While noneApply is set, the dates stay greyed even when Between is chosen.
		boolean between = noneApply == null && SearchOptions.Saved.BETWEEN == saved.getSelectedItem();
		for (JSpinner dates : List.of(savedFrom, savedTo)) {
			dates.setEnabled(between);
			// The noneApply reason takes priority over the Between hint.
			dates.setToolTipText(noneApply != null ? noneApply : (between ? null : "Choose Between to search by dates"));
		}
		for (List<JCheckBox> group : groups) {
			boolean applies = noneApply == null;
			long checked = group.stream().filter(JCheckBox::isSelected).count();
			for (JCheckBox box : group) {
				// A box is locked only when it is the single checked box in its group. With three
				// boxes and one checked, that one is greyed and the other two stay enabled. With
				// none checked, nothing is locked.
				boolean locked = checked == 1 && box.isSelected();
				box.setEnabled(applies && !locked);
				box.setToolTipText(!applies ? noneApply : (locked ? "At least one must stay checked" : null));
			}
		}
	}

	/** A spinner for picking a day. */
	private static JSpinner dateSpinner(String name, String accessibleName) {
		// Without this override, the BoxLayout in inRow would stretch the spinner across the whole
		// row.
		JSpinner spinner = new JSpinner(new SpinnerDateModel()) {
			// Never stretch beyond the preferred size.
			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};
		// Typed dates are parsed strictly, not leniently.
		JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, "yyyy-MM-dd");
		// Strict parsing rejects a 30th of February instead of rolling it into March.
		editor.getFormat().setLenient(false);
		spinner.setEditor(editor);
		spinner.setName(name);
		spinner.getAccessibleContext().setAccessibleName(accessibleName);
		editor.getTextField().setName(name + "Field");
		editor.getTextField().getAccessibleContext().setAccessibleName(accessibleName);
		editor.getTextField().setColumns(8);
		// A listener of its own keeps Return in the field from reaching a default button.
		editor.getTextField().addActionListener(e -> { });
		return spinner;
	}

	/** The day a spinner is showing, in the local time zone. */
	private static LocalDate day(JSpinner spinner) {
		// The inverse of date(): in the same zone, day(date(d)) gives back d.
		return ((Date) spinner.getValue()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** The start of a day, as the spinner models expect a date. */
	private static Date date(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private JCheckBox checkBox(String label, String name) {
		JCheckBox box = new JCheckBox(label);
		watch(box, name);
		return box;
	}

	private void watch(JCheckBox box, String name) {
		// The component name is "Search" plus the given suffix, for example "SearchTypeBIOMODEL".
		box.setName("Search" + name);
		box.setOpaque(false);
		box.addActionListener(e -> changed());
	}

	private void row(JPanel rows, String label, JComponent controls) {
		row(rows, label, controls, null);
	}
	/**
	 * A row of the panel: a label beside its controls. Where a labelled control is given, the label
	 * points at it, so screen readers can tell what the control is.
	 */
	private void row(JPanel rows, String label, JComponent controls, JComponent labelled) {
		JLabel name = new JLabel(label);
		if (labelled != null) {
			name.setLabelFor(labelled);
		}
		GridBagConstraints labelAt = new GridBagConstraints();
		// No gridy is set, so rows stack in the order row is called.
		labelAt.gridx = 0;
		labelAt.anchor = GridBagConstraints.FIRST_LINE_START;
		labelAt.insets = new Insets(3, 0, 3, 12);
		rows.add(name, labelAt);
		GridBagConstraints controlsAt = new GridBagConstraints();
		controlsAt.gridx = 1;
		// Only the controls column takes extra width; the label column keeps its preferred width.
		controlsAt.weightx = 1;
		controlsAt.fill = GridBagConstraints.HORIZONTAL;
		controlsAt.anchor = GridBagConstraints.FIRST_LINE_START;
		controlsAt.insets = new Insets(0, 0, 2, 0);
		rows.add(controls, controlsAt);
	}

	/** A line of short controls, left to right. */
	private static JComponent inRow(JComponent... components) {
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setOpaque(false);
		for (int i = 0; i < components.length; i++) {
			if (i > 0) {
				row.add(Box.createHorizontalStrut(8));
			}
			row.add(components[i]);
		}
		// The glue takes up the leftover width, so the controls stay packed to the left.
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/** Controls in a grid of the given number of columns. */
	private static JComponent inGrid(int columns, JComponent... components) {
		// Zero rows means as many rows as needed: five boxes in two columns give three rows of
		// equal-width cells.
		JPanel grid = new JPanel(new GridLayout(0, columns, 8, 0));
		grid.setOpaque(false);
		for (JComponent component : components) {
			grid.add(component);
		}
		return grid;
	}

	/** A drop-down that only ever takes the width of its own contents. */
	private static <E> JComboBox<E> choices(E[] values) {
		// The override is needed because BoxLayout would otherwise stretch the combo box to its
		// maximum size.
		return new JComboBox<>(values) {
			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};
	}

	/**
	 * Returns an EnumSet, so iteration follows declaration order; the set is empty when no box is
	 * checked.
	 */
	private static <E extends Enum<E>> Set<E> selected(Map<E, JCheckBox> boxes, Class<E> type) {
		Set<E> selected = EnumSet.noneOf(type);
		boxes.forEach((value, box) -> {
			if (box.isSelected()) {
				selected.add(value);
			}
		});
		return selected;
	}
}
