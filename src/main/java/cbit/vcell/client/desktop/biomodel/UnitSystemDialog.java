/*
 * Shows a modal dialog where the user names a new unit system and types its seven unit symbols,
 * starting from the units of a given system; askToAdd shows it and returns what it added. Every
 * edit to the name or a unit field reruns problem(), which checks the name with the library and
 * parses each symbol. The first reason found goes in the red label and disables the finish button.
 * While the SBML box is ticked, the membrane and lumped reaction substance fields are disabled and
 * copied from the volume substance field. Finish checks again, reorders the symbols from display
 * order to createVCModelUnitSystem order, adds the result to the library and closes the dialog.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.client.desktop.biomodel.UnitSystemLibrary.NamedUnitSystem;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.units.VCUnitSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.calvotec.documentation.HelpContext;

import ucar.units_vcell.TokenMgrError;

/**
 * Modal dialog that names a new unit system: a name field and one field per unit,
 * each shown beside VCell's default for that unit.
 * See: cbit.vcell.client.desktop.biomodel.UnitSystemLibrary
 */
public class UnitSystemDialog extends JDialog {
	//	display order: length, area, volume, time, then the three substance units
	private static final String[] UNIT_LABELS = {
		"length", "area", "volume", "time",
		"volume species substance", "membrane species substance", "lumped reaction substance"
	};
	//	index into UnitSystemLibrary.symbols() for each row above
	private static final int[] SYMBOL_INDEX = { 5, 4, 3, 6, 0, 1, 2 };
	/**
	 * Row of "volume species substance" in UNIT_LABELS; the rows after it, 5 and 6, are the two
	 * substance units that follow it while the SBML box is ticked.
	 */
	private static final int VOLUME_SUBSTANCE_ROW = 4;
	//	only ever used to check that a symbol can be read
	private static final VCUnitSystem UNIT_READER = new VCUnitSystem() { };

	private final UnitSystemLibrary library;
	private final JTextField nameField = new JTextField(24);
	/**
	 * Indexed by display row, not by symbol order; each entry stays null until buildFields fills
	 * it, which is what the null checks further down test for.
	 */
	private final JTextField[] unitFields = new JTextField[UNIT_LABELS.length];
	private final JCheckBox sbmlCheckBox = new JCheckBox("One substance unit for all species (SBML compatible)");
	private final JLabel problemLabel = new JLabel(" ");
	private final JButton finishButton;
	private final JButton cancelButton = new JButton("Cancel");

	/**
	 * Set only by finish() once the library has accepted the entry; it stays null after Cancel,
	 * Escape or closing the window, and askToAdd returns that null.
	 */
	private NamedUnitSystem made = null;

	private UnitSystemDialog(Window owner, String title, String finishText,
			UnitSystemLibrary library, String suggestedName, ModelUnitSystem start) {
		// Application modality makes setVisible(true) in askToAdd block until dispose(), so made
		// is final by the time it is read.
		super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		setName("UnitSystemDialog");
		HelpContext.setPage(getRootPane(), "ModelUnits");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.library = library;
		this.finishButton = new JButton(finishText);

		JPanel root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// buildFields must run before wireBehavior, because the listeners are attached to the
		// fields it creates.
		root.add(buildFields(start), BorderLayout.CENTER);
		root.add(buildBottom(), BorderLayout.SOUTH);
		setContentPane(root);

		// The suggested name is set before any listener exists, so no check runs yet;
		// updateProblem below sets the starting label and button state once.
		nameField.setText(suggestedName);
		nameField.selectAll();
		wireBehavior();
		updateProblem();
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	/** Add a unit system; the returned value is the one added, null if the dialog was cancelled. */
	public static NamedUnitSystem askToAdd(Component parent, UnitSystemLibrary library, ModelUnitSystem start) {
		UnitSystemDialog dialog = new UnitSystemDialog(windowOf(parent), "Add Unit System", "Add", library,
			unusedName(library, "My Unit System"), start);
		dialog.setVisible(true);
		return dialog.made;
	}

	/**
	 * Tries base first, then base with " 2", " 3" and so on, returning the first one nameProblem
	 * accepts; for example, with "My Unit System" and "My Unit System 2" taken it returns "My Unit
	 * System 3".
	 */
	static String unusedName(UnitSystemLibrary library, String base) {
		if (library.nameProblem(base) == null) {
			return base;
		}
		for (int n = 2;; n++) {
			String candidate = base + " " + n;
			if (library.nameProblem(candidate) == null) {
				return candidate;
			}
		}
	}

	private JPanel buildFields(ModelUnitSystem start) {
		JPanel fields = new JPanel(new GridBagLayout());

		JLabel nameLabel = new JLabel("Name");
		nameLabel.setLabelFor(nameField);
		nameField.setName("UnitSystemNameField");
		fields.add(nameLabel, cell(0, 0, GridBagConstraints.LINE_END));
		GridBagConstraints nameCell = cell(1, 0, GridBagConstraints.LINE_START);
		nameCell.gridwidth = 2;
		nameCell.fill = GridBagConstraints.HORIZONTAL;
		fields.add(nameField, nameCell);

		JLabel unitHeading = new JLabel("unit");
		JLabel defaultHeading = new JLabel("VCell default");
		defaultHeading.setForeground(UIManager.getColor("Label.disabledForeground"));
		fields.add(unitHeading, cell(1, 1, GridBagConstraints.LINE_START));
		fields.add(defaultHeading, cell(2, 1, GridBagConstraints.LINE_START));

		// Both arrays are in createVCModelUnitSystem order, and SYMBOL_INDEX picks each row's
		// slot; row 0, "length", reads slot 5, the length symbol.
		String[] symbols = UnitSystemLibrary.symbols(start);
		String[] defaults = UnitSystemLibrary.symbols(ModelUnitSystem.createDefaultVCModelUnitSystem());
		for (int i = 0; i < UNIT_LABELS.length; i++) {
			JTextField field = new JTextField(symbols[SYMBOL_INDEX[i]], 12);
			field.setName("UnitField_" + UNIT_LABELS[i].replace(' ', '_'));
			unitFields[i] = field;
			JLabel label = new JLabel(UNIT_LABELS[i]);
			label.setLabelFor(field);
			JLabel defaultLabel = new JLabel("[" + defaults[SYMBOL_INDEX[i]] + "]");
			defaultLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
			fields.add(label, cell(0, i + 2, GridBagConstraints.LINE_END));
			GridBagConstraints c = cell(1, i + 2, GridBagConstraints.LINE_START);
			c.fill = GridBagConstraints.HORIZONTAL;
			fields.add(field, c);
			fields.add(defaultLabel, cell(2, i + 2, GridBagConstraints.LINE_START));
		}

		sbmlCheckBox.setName("UnitSystemSbmlCheckBox");
		sbmlCheckBox.setToolTipText("SBML has one substance unit: membrane and lumped reaction species use the volume species'");
		// Starts ticked only when the start system's three substance symbols, slots 0 to 2, are
		// identical strings.
		sbmlCheckBox.setSelected(symbols[0].equals(symbols[1]) && symbols[0].equals(symbols[2]));
		GridBagConstraints c = cell(1, UNIT_LABELS.length + 2, GridBagConstraints.LINE_START);
		c.gridwidth = 2;
		fields.add(sbmlCheckBox, c);
		return fields;
	}

	private JPanel buildBottom() {
		problemLabel.setName("UnitSystemProblemLabel");
		problemLabel.setForeground(VCellColors.getErrorForeground());

		finishButton.setName("UnitSystemFinishButton");
		cancelButton.setName("UnitSystemCancelButton");

		// With TRAILING alignment and Cancel added first, the finish button ends up at the far
		// right.
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
		buttons.add(cancelButton);
		buttons.add(finishButton);

		JPanel bottom = new JPanel(new BorderLayout(0, 8));
		bottom.add(problemLabel, BorderLayout.NORTH);
		bottom.add(buttons, BorderLayout.SOUTH);
		return bottom;
	}

	private void wireBehavior() {
		DocumentListener recheck = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { edited(e); }
			public void removeUpdate(DocumentEvent e) { edited(e); }
			public void changedUpdate(DocumentEvent e) { edited(e); }
		};
		nameField.getDocument().addDocumentListener(recheck);
		for (JTextField field : unitFields) {
			if (field != null) {
				field.getDocument().addDocumentListener(recheck);
			}
		}
		sbmlCheckBox.addActionListener(e -> followVolumeSubstance());
		finishButton.addActionListener(e -> finish());
		cancelButton.addActionListener(e -> dispose());
		// Enter presses the finish button only while it is enabled, and finish() checks again in
		// any case.
		getRootPane().setDefaultButton(finishButton);
		getRootPane().registerKeyboardAction(e -> dispose(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Run once here so that a box ticked from the start already disables and fills the two
		// following fields.
		followVolumeSubstance();
	}

	private void edited(DocumentEvent e) {
		// Only edits to the volume substance field need the following fields copied; the copies
		// fire events for their own fields, which do not schedule this again.
		if (unitFields[0] != null && e.getDocument() == unitFields[VOLUME_SUBSTANCE_ROW].getDocument()) {
			//	the other fields can't be rewritten from inside a document listener; do it afterwards
			SwingUtilities.invokeLater(this::followVolumeSubstance);
		}
		updateProblem();
	}

	private void followVolumeSubstance() {
		if (unitFields[0] == null) {
			return;	//	buildFields has not laid the fields out yet
		}
		boolean follow = sbmlCheckBox.isSelected();
		String fromVolume = unitFields[VOLUME_SUBSTANCE_ROW].getText();
		// Visits only the membrane and lumped reaction rows; unticking re-enables them and keeps
		// whatever text they hold.
		for (int i = VOLUME_SUBSTANCE_ROW + 1; i < unitFields.length; i++) {
			unitFields[i].setEnabled(!follow);
			// setText fires document events and therefore another check, so it is skipped when the
			// text already matches.
			if (follow && !unitFields[i].getText().equals(fromVolume)) {
				unitFields[i].setText(fromVolume);
			}
		}
	}

	private void updateProblem() {
		String problem = problem();
		// A single space keeps the label one line tall when there is no problem, so the packed
		// layout holds room for a message.
		problemLabel.setText(problem == null ? " " : problem);
		finishButton.setEnabled(problem == null);
	}

	/** Why the content cannot be used yet, or null if it can: the one place both the label and the button ask. */
	String problem() {
		// The name is checked before the units, so a name problem hides any unit problem.
		String nameProblem = library.nameProblem(nameField.getText());
		if (nameProblem != null) {
			return nameProblem;
		}
		try {
			units();
			return null;
		} catch (RuntimeException | TokenMgrError e) {
			String message = e.getMessage();
			// Only the first line of a message is shown, with its first letter capitalised; a
			// missing or blank message gets the generic text.
			return message != null && !message.isBlank() ? firstLine(message)
				: "VCell can't read one of these units";
		}
	}

	/** The fields as a ModelUnitSystem; throws, with a reason safe to show the user, if any field is empty or unreadable. */
	private ModelUnitSystem units() {
		String[] symbols = new String[UNIT_LABELS.length];
		for (int i = 0; i < unitFields.length; i++) {
			// Surrounding spaces are dropped, and the stripped symbol is the one both checked and
			// stored.
			String symbol = unitFields[i].getText().strip();
			if (symbol.isEmpty()) {
				throw new IllegalArgumentException("Enter a " + UNIT_LABELS[i] + " unit");
			}
			try {
				// The parsed unit is discarded; the call is made only to see whether it throws.
				UNIT_READER.getInstance(symbol);
			} catch (RuntimeException | TokenMgrError e) {
				throw new IllegalArgumentException("VCell can't read the " + UNIT_LABELS[i]
					+ " unit \u201C" + symbol + "\u201D", e);
			}
			// Moves the symbol from display order to argument order; display row 3, "time", goes
			// to slot 6.
			symbols[SYMBOL_INDEX[i]] = symbol;
		}
		//	argument order is ModelUnitSystem.createVCModelUnitSystem's, not UNIT_LABELS'
		return ModelUnitSystem.createVCModelUnitSystem(symbols[0], symbols[1], symbols[2], symbols[3],
			symbols[4], symbols[5], symbols[6]);
	}

	private void finish() {
		if (problem() != null) {
			return;
		}
		// units() is built again from the same text that problem() just accepted; library.add
		// checks the name once more and then notifies its listeners.
		made = library.add(nameField.getText(), units());
		dispose();
	}

	//	package access, for tests
	JTextField getNameField() { return nameField; }

	JTextField getUnitField(int i) { return unitFields[i]; }

	NamedUnitSystem getMade() { return made; }

	JButton getFinishButton() { return finishButton; }

	/** A dialog with the Add-mode layout but no owner, for tests to drive without showing. */
	static UnitSystemDialog forAdding(UnitSystemLibrary library, ModelUnitSystem start) {
		return new UnitSystemDialog(null, "Add Unit System", "Add", library,
			unusedName(library, "My Unit System"), start);
	}

	private static String firstLine(String message) {
		int end = message.indexOf('\n');
		String first = end < 0 ? message : message.substring(0, end);
		return Character.toUpperCase(first.charAt(0)) + first.substring(1);	//	reads as a standalone statement
	}

	private static Window windowOf(Component parent) {
		if (parent == null) {
			return null;	//	SwingUtilities.getWindowAncestor(null) throws
		}
		// A Window parent is used as it is; any other component gives its enclosing window, which
		// can be null if it isn't inside one.
		return parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
	}

	/**
	 * Every grid cell gets the same 4-pixel insets on all sides.
	 */
	private static GridBagConstraints cell(int col, int row, int anchor) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = col;
		c.gridy = row;
		c.anchor = anchor;
		c.insets = new Insets(4, 4, 4, 4);
		return c;
	}
}
