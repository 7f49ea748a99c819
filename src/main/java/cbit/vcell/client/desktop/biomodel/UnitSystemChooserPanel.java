package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.model.ModelUnitSystem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A combo of named unit systems with Add and Delete buttons. Choosing a system
 * whose units differ from the model's asks the injected {@link Predicate} to
 * convert the model's values; when it returns false the previous selection is
 * restored.
 * See: cbit.vcell.client.desktop.biomodel.UnitSystemLibrary.
 */
public class UnitSystemChooserPanel extends JPanel {
	/** What the combo lists, when shown, for a custom model unit system that doesn't match any named one. */
	static final String CUSTOM_NAME = "Custom (this model's own)";

	private final UnitSystemLibrary library;
	private final Predicate<ModelUnitSystem> converter;
	private final JComboBox<UnitSystemLibrary.NamedUnitSystem> comboBox = new JComboBox<UnitSystemLibrary.NamedUnitSystem>() {
		@Override
		public void updateUI() {
			super.updateUI();
			//	Render as a table cell editor under every look and feel except Aqua.
			boolean aqua = getUI().getClass().getName().contains("Aqua");
			putClientProperty("JComboBox.isTableCellEditor", !aqua);
		}
	};
	private final JButton addButton = new JButton("Add...");
	private final JButton deleteButton = new JButton("Delete...");
	/**
	 * The library holds listeners only through weak references. This field keeps the refresh
	 * callback alive for as long as the panel lives. Passing this::refresh straight to
	 * addChangeListener would let it be collected, and the combo would stop following the library.
	 */
	private final Runnable onLibraryChange = this::refresh;

	private ModelUnitSystem modelUnits = null;
	private String preferredName = null;

	/** Set for the duration of refresh(), so the selection changes it makes aren't taken as the user's choice. */
	private boolean refreshing = false;

	public UnitSystemChooserPanel(UnitSystemLibrary library, Predicate<ModelUnitSystem> converter) {
		this.library = library;
		this.converter = converter;
		setName("UnitSystemChooserPanel");
		buildLayout();

		comboBox.setName("UnitSystemComboBox");
		comboBox.setToolTipText("Choosing a unit system converts this model's values to its units");
		addButton.setName("UnitSystemAddButton");
		addButton.setToolTipText("Make a unit system of your own, starting from the chosen one's units");
		deleteButton.setName("UnitSystemDeleteButton");
		comboBox.addActionListener(e -> { chosen(); });
		addButton.addActionListener(e -> { add(); });
		deleteButton.addActionListener(e -> { deleteChosen(); });

		library.addChangeListener(onLibraryChange);
		refresh();
	}

	/** Update the combo to show {@code modelUnits}' exact system, if it's a known one. */
	public void setModelUnits(ModelUnitSystem modelUnits) {
		this.modelUnits = modelUnits;
		refresh();
	}

	UnitSystemLibrary.NamedUnitSystem getChosen() {
		return (UnitSystemLibrary.NamedUnitSystem)comboBox.getSelectedItem();
	}

	//	Package access for tests.
	JComboBox<UnitSystemLibrary.NamedUnitSystem> getComboBox() { return comboBox; }

	JButton getDeleteButton() { return deleteButton; }

	private void buildLayout() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 10));

		JLabel heading = new JLabel("Unit System");
		VCellFonts.setCategory(heading, VCellFonts.Category.HEADING);
		heading.setLabelFor(comboBox);
		JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 0));
		buttons.add(addButton);
		buttons.add(deleteButton);
		JLabel note = new JLabel("<html>Choosing another unit system converts this model's values to its units.</html>") {
			@Override
			public void updateUI() {
				super.updateUI();
				//	Re-read the dimmed color whenever the look and feel changes.
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
		};

		for (JComponent child : new JComponent[] { heading, comboBox, buttons, note }) {
			child.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		// Full width but only one row high, so BoxLayout can't stretch the buttons taller.
		buttons.setMaximumSize(new Dimension(Short.MAX_VALUE, buttons.getPreferredSize().height));
		// At 260 wide, twice the one-line height leaves room for the note to wrap onto a second
		// line.
		note.setPreferredSize(new Dimension(260, note.getPreferredSize().height * 2));
		note.setMaximumSize(new Dimension(Short.MAX_VALUE, note.getPreferredSize().height));

		add(heading);
		add(Box.createVerticalStrut(6));
		add(comboBox);
		add(Box.createVerticalStrut(6));
		add(buttons);
		add(Box.createVerticalStrut(8));
		add(note);
		add(Box.createVerticalGlue());
	}

	/**
	 * The selection is the system named preferredName if it has the model's units. Otherwise it is
	 * the first system, built-ins first, that has them. With null modelUnits nothing matches and
	 * nothing is selected. The custom entry goes only into the list getAll() just built, never
	 * into the library. It is marked built in, so it can't be deleted.
	 */
	private void refresh() {
		refreshing = true;
		try {
			List<UnitSystemLibrary.NamedUnitSystem> systems = library.getAll();
			UnitSystemLibrary.NamedUnitSystem selected = null;
			for (UnitSystemLibrary.NamedUnitSystem system : systems) {
				if (!system.hasUnits(modelUnits)) {
					continue;
				}
				if (system.name().equals(preferredName)) {
					selected = system;
					break;
				}
				if (selected == null) {
					selected = system;
				}
			}
			if (selected == null && modelUnits != null) {
				//	No named system has the model's units: list them as the model's own.
				selected = new UnitSystemLibrary.NamedUnitSystem(CUSTOM_NAME, modelUnits, true);
				systems.add(selected);
			}
			comboBox.setModel(new DefaultComboBoxModel<>(systems.toArray(new UnitSystemLibrary.NamedUnitSystem[0])));
			// Setting the model and selection fires action events. The refreshing flag keeps
			// chosen() from taking them as a user choice and converting.
			comboBox.setSelectedItem(selected);
			// Caps the width at the preferred size so the vertical BoxLayout doesn't stretch the
			// combo across the panel.
			comboBox.setMaximumSize(comboBox.getPreferredSize());
			revalidate();
		} finally {
			refreshing = false;
		}
		updateButtons();
	}

	private void updateButtons() {
		UnitSystemLibrary.NamedUnitSystem chosen = getChosen();
		// The custom entry is built in too, so Delete stays off for it.
		boolean deletable = chosen != null && !chosen.builtIn();
		deleteButton.setEnabled(deletable);
		deleteButton.setToolTipText(deletable ? "Remove this unit system from your list (the model keeps its units)" : "Only unit systems you added can be deleted");
	}

	private void chosen() {
		if (refreshing) {
			return;
		}
		UnitSystemLibrary.NamedUnitSystem chosen = getChosen();
		if (chosen == null) {
			return;
		}
		if (chosen.hasUnits(modelUnits)) {
			//	The model already has these exact units; a selection change with nothing to do is an ordinary selection.
			preferredName = chosen.name();
			updateButtons();
			return;
		}
		convertTo(chosen);
	}

	/** Ask the converter to move the model to {@code target}'s units; if it can't, restore the previous selection. */
	private void convertTo(UnitSystemLibrary.NamedUnitSystem target) {
		String before = preferredName;
		// Set before the converter runs so that any refresh it causes picks the target over
		// another named system with the same units. On success nothing here refreshes, and the
		// combo keeps the user's selection.
		preferredName = target.name();
		if (converter.test(target.unitSystem())) {
			return;
		}
		//	The converter failed or was cancelled; put the combo box back.
		preferredName = before;
		refresh();
	}

	private void add() {
		//	Start from the chosen system's units (not the model's).
		UnitSystemLibrary.NamedUnitSystem chosen = getChosen();
		ModelUnitSystem start = chosen != null ? chosen.unitSystem() : ModelUnitSystem.createDefaultVCModelUnitSystem();
		UnitSystemLibrary.NamedUnitSystem added = UnitSystemDialog.askToAdd(this, library, start);
		if (added == null) {
			return;
		}
		// library.add inside the dialog has already refreshed the combo through the change
		// listener, with the old preferredName. The refresh below is what selects the new entry.
		if (added.hasUnits(modelUnits)) {
			//	Already the model's units: select it without conversion.
			preferredName = added.name();
			refresh();
			return;
		}
		convertTo(added);
	}

	private void deleteChosen() {
		UnitSystemLibrary.NamedUnitSystem chosen = getChosen();
		if (chosen == null || chosen.builtIn()) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this,
				"Delete the unit system \u201c" + chosen.name() + "\u201d from your list?\nModels keep their units; this can't be undone.",
				"Delete Unit System", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) {
			return;
		}
		// No refresh here: remove() saves and runs the change listener, which rebuilds the combo.
		library.remove(chosen);
	}
}
