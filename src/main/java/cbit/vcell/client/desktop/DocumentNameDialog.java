package cbit.vcell.client.desktop;

import cbit.vcell.client.laf.VCellColors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.calvotec.util.gui.DialogUtils;
import org.calvotec.util.gui.VCellIcons;

/**
 * Asks for the name to save a document under: a name field with the rules (what's allowed, length) shown
 * as you type, plus the similarly named existing documents listed under it, whose names can be taken
 * in one click.
 */
public class DocumentNameDialog extends JDialog {
	/**
	 * Longest name, in stored bytes, that can be saved. Apostrophes are stored escaped, so each one
	 * takes six bytes.
	 */
	public static final int MAX_STORED_NAME_BYTES = 255;

	/** The first rule a name breaks, in the order the rules are best explained. */
	public enum NameProblem { NONE, EMPTY, INVISIBLE_CHARACTERS, MARKUP, SURROUNDING_SPACES, TOO_LONG, TAKEN }

	private final String documentTypeName;			// "BioModel", "MathModel", "Geometry"
	private final Set<String> takenNames;			// the names already in use, sorted case-insensitively

	private final JTextField nameField = new JTextField(30);
	private final JLabel problemLabel = new JLabel(" ");
	private final DefaultListModel<String> matchingNamesModel = new DefaultListModel<>();
	private final JList<String> matchingNamesList = new JList<>(matchingNamesModel);
	private final JButton saveButton = new JButton("Save");
	private final JButton cancelButton = new JButton("Cancel");

	private String chosenName = null;				// non-null once the user saved

	/**
	 * @param documentTypeName "BioModel", "MathModel" or "Geometry", used in the titles and messages
	 * @param initialName what to offer as a starting point (leave blank for a new document)
	 * @param takenNames the user's existing document names (duplicates are ignored)
	 *
	 * <p>Modal; show with {@link org.calvotec.util.gui.DialogUtils#showModalJDialogOnTop} and then read
	 * {@link #getChosenName()} (null when cancelled).
	 */
	public DocumentNameDialog(java.awt.Window owner, String documentTypeName, String initialName,
			Collection<String> takenNames) {
		super(owner, "Save " + documentTypeName + " As", ModalityType.APPLICATION_MODAL);
		org.calvotec.documentation.HelpContext.setPage(getRootPane(), "SaveAs");
		this.documentTypeName = documentTypeName;
		// Case-insensitive order with the exact text as tie-break: exact duplicates collapse,
		// names that differ only in case stay as separate entries, and contains() matches only the
		// exact spelling, so "rat" is not taken by an existing "Rat".
		this.takenNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(name -> name));
		this.takenNames.addAll(takenNames);

		setName("DocumentNameDialog");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(buildContent());
		wireBehavior();

		// A null starting name becomes empty, which findProblem reports as EMPTY.
		nameField.setText(initialName == null ? "" : initialName);
		// Selected, so the first keystroke replaces the offered name instead of adding to it.
		nameField.selectAll();
		// setText of an empty name into an empty field fires no document event, so this call sets
		// the button, message and list in that case too.
		refresh();

		pack();
		// Set after pack, which sizes the dialog from its preferred size.
		setMinimumSize(new Dimension(380, 300));
		setLocationRelativeTo(owner);
	}

	/** The chosen name, or null if the dialog was cancelled. */
	public String getChosenName() {
		return chosenName;
	}

	/**
	 * The first rule a name breaks, or {@link NameProblem#NONE}. Pure, so the rules can be tested alone.
	 */
	public static NameProblem findProblem(String name, Set<String> takenNames) {
		// Checked first, so the later checks can rely on a non-null name with some visible text.
		if (name == null || name.isBlank()) {
			return NameProblem.EMPTY;
		}
		// The checks run in the order of NameProblem and the first failure wins. A trailing tab is
		// reported here, not as surrounding spaces.
		if (name.codePoints().anyMatch(DocumentNameDialog::isInvisible)) {
			return NameProblem.INVISIBLE_CHARACTERS;	// invisible, so say what is wrong rather than echo it back
		}
		if (name.indexOf('<') >= 0 || name.indexOf('>') >= 0) {
			return NameProblem.MARKUP;
		}
		// strip() removes Unicode whitespace at either end, so " a" and "a " both fail.
		if (!name.equals(name.strip())) {
			return NameProblem.SURROUNDING_SPACES;
		}
		// With 250 characters including one apostrophe, the name stores as 249 + 6 = 255 bytes and
		// fits. One more character makes 256 and is too long. A non-ASCII letter such as é counts
		// as 2 bytes.
		if (storedNameBytes(name) > MAX_STORED_NAME_BYTES) {
			return NameProblem.TOO_LONG;
		}
		// Checked last, so a name is reported as taken only once it is otherwise valid.
		if (takenNames.contains(name)) {
			return NameProblem.TAKEN;
		}
		return NameProblem.NONE;
	}

	/**
	 * Bytes the name takes once stored: apostrophes are escaped ({@code '} becomes {@code &apos;})
	 * and the result is counted in UTF-8, so an apostrophe takes six bytes.
	 */
	public static int storedNameBytes(String name) {
		// "it's" is stored as "it&apos;s", which is 9 bytes.
		return name.replace("'", "&apos;").getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
	}

	/** Controls, line and paragraph separators and format characters: all invisible. */
	private static boolean isInvisible(int codePoint) {
		// Covers U+0000 to U+001F and U+007F to U+009F, which includes tab, newline and carriage
		// return.
		if (Character.isISOControl(codePoint)) {
			return true;
		}
		int type = Character.getType(codePoint);
		// FORMAT covers characters such as the zero-width space U+200B.
		return type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR || type == Character.FORMAT;
	}

	/**
	 * The names that point at the same thing as what is typed: a name matches when it contains what is
	 * typed or is contained by it, so {@code rat model} matches {@code rat model v2}, and typing the whole
	 * of an existing name does match it. Case-insensitive, in the order of {@code takenNames}.
	 */
	public static List<String> findMatchingNames(String typedText, Collection<String> takenNames) {
		// Null or blank text becomes "", which every name contains, so then all taken names are
		// listed.
		String typed = typedText == null ? "" : typedText.strip().toLowerCase(Locale.ROOT);
		List<String> matchingNames = new ArrayList<>();
		for (String takenName : takenNames) {
			String taken = takenName.toLowerCase(Locale.ROOT);
			// Typing "rat" matches "Rat Model", and typing "rat model v2" matches "rat model".
			if (taken.contains(typed) || typed.contains(taken)) {
				matchingNames.add(takenName);
			}
		}
		return matchingNames;
	}

	private JPanel buildContent() {
		JLabel nameLabel = new JLabel("Name:");
		nameLabel.setLabelFor(nameField);
		nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		nameField.setName("DocumentNameField");
		problemLabel.setName("DocumentNameProblem");
		problemLabel.setForeground(VCellColors.getErrorForeground());

		JLabel matchingNamesLabel = new JLabel("Similarly named " + documentTypeName + "s (click one to use its name):");
		matchingNamesLabel.setLabelFor(matchingNamesList);
		matchingNamesList.setName("ExistingDocumentNames");
		matchingNamesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		matchingNamesList.setVisibleRowCount(8);
		JScrollPane matchingNamesScroller = new JScrollPane(matchingNamesList);

		saveButton.setName("SaveDocumentNameButton");
		cancelButton.setName("CancelDocumentNameButton");
		JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.TRAILING, 6, 0));
		buttons.add(cancelButton);
		buttons.add(saveButton);

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.LINE_START;
		gbc.insets = new Insets(0, 0, 0, 8); content.add(nameLabel, gbc);
		gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0); content.add(nameField, gbc);
		gbc.gridy = 1; gbc.insets = new Insets(4, 0, 10, 0); content.add(problemLabel, gbc);
		gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2; gbc.insets = new Insets(0, 0, 4, 0);
		content.add(matchingNamesLabel, gbc);
		gbc.gridy = 3; gbc.weighty = 1; gbc.fill = GridBagConstraints.BOTH; gbc.insets = new Insets(0, 0, 12, 0);
		content.add(matchingNamesScroller, gbc);
		gbc.gridy = 4; gbc.weighty = 0; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(0, 0, 0, 0);
		content.add(buttons, gbc);

		JPanel root = new JPanel(new BorderLayout());
		root.add(content, BorderLayout.CENTER);
		return root;
	}

	private void wireBehavior() {
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { refresh(); }
			@Override public void removeUpdate(DocumentEvent e) { refresh(); }
			@Override public void changedUpdate(DocumentEvent e) { refresh(); }
		});

		// Down moves from the name to the matching names, and Enter in the list takes that name: the list acts like a menu.
		nameField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "goToNames");
		nameField.getActionMap().put("goToNames", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// With no matching names there is nothing to move to, so focus stays in the name
				// field.
				if (matchingNamesModel.isEmpty()) {
					return;
				}
				// The first row is selected, so Enter takes a name straight away.
				matchingNamesList.setSelectedIndex(0);
				matchingNamesList.requestFocusInWindow();
			}
		});
		matchingNamesList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "useName");
		matchingNamesList.getActionMap().put("useName", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) { useSelectedName(); }
		});
		matchingNamesList.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					useSelectedName();
				}
			}
		});

		saveButton.addActionListener(e -> save());
		cancelButton.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(saveButton);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private void useSelectedName() {
		String selectedName = matchingNamesList.getSelectedValue();
		if (selectedName == null) {
			return;
		}
		nameField.setText(selectedName);
		nameField.requestFocusInWindow();
		// Deferred until the focus change has taken effect. This leaves the caret at the end of
		// the name and nothing selected.
		SwingUtilities.invokeLater(() -> nameField.select(selectedName.length(), selectedName.length()));
	}

	private void save() {
		String name = nameField.getText();
		// Rechecked against the current text, because Enter reaches this method through the
		// default button.
		if (findProblem(name, takenNames) != NameProblem.NONE) {
			return;	// the Save button is disabled then; this guards the Enter key
		}
		chosenName = name;
		dispose();
	}

	private void refresh() {
		String name = nameField.getText();
		NameProblem problem = findProblem(name, takenNames);
		// Save is enabled only when the name breaks no rule.
		saveButton.setEnabled(problem == NameProblem.NONE);
		showProblem(problem, name);
		// The list is rebuilt on every edit, in the case-insensitive order of takenNames.
		matchingNamesModel.clear();
		matchingNamesModel.addAll(findMatchingNames(name, takenNames));
	}

	private void showProblem(NameProblem problem, String name) {
		String message = switch (problem) {
			case NONE -> null;
			case EMPTY -> "Enter a name.";
			case INVISIBLE_CHARACTERS -> "Remove line breaks, tabs and other invisible characters.";
			case MARKUP -> "Names can't contain < or >.";
			case SURROUNDING_SPACES -> "Remove the spaces at the start or end.";
			case TOO_LONG -> "Too long to store: shorten it by " + (storedNameBytes(name) - MAX_STORED_NAME_BYTES)
					+ " characters or more (a ' counts as 6).";
			case TAKEN -> "You already have a " + documentTypeName + " with this name. Choose a different name.";
		};
		// A single space instead of an empty string keeps the label's height, so the layout
		// doesn't jump when a message appears.
		problemLabel.setText(message == null ? " " : message);
		// Only a failure has a warning sign: Empty is ordinary, saying what is wanted rather than that something is wrong.
		problemLabel.setIcon(problem == NameProblem.NONE || problem == NameProblem.EMPTY ? null : VCellIcons.issueErrorIcon);
		// Screen readers read the problem with the field. With NONE the description is cleared to
		// null.
		nameField.getAccessibleContext().setAccessibleDescription(message);
	}

	/**
	 * Shows the dialog from any thread and returns the chosen name, or null if cancelled. The dialog is
	 * owned by the requester's window.
	 * @throws Exception if the dialog can't be shown
	 */
	public static String ask(Component requester, String documentTypeName, String initialName,
			Collection<String> takenNames) throws Exception {
		// Off the Swing thread, the dialog is built and shown on it, and this call blocks until
		// the dialog closes. The array carries the result out of the lambda.
		if (!SwingUtilities.isEventDispatchThread()) {
			String[] chosenName = new String[1];
			SwingUtilities.invokeAndWait(() -> chosenName[0] = askOnSwingThread(requester, documentTypeName, initialName, takenNames));
			return chosenName[0];
		}
		return askOnSwingThread(requester, documentTypeName, initialName, takenNames);
	}

	private static String askOnSwingThread(Component requester, String documentTypeName, String initialName,
			Collection<String> takenNames) {
		// A null requester gives an ownerless dialog. A requester that is itself a Window is used
		// as the owner.
		java.awt.Window owner = requester == null ? null
				: requester instanceof java.awt.Window window ? window : SwingUtilities.getWindowAncestor(requester);
		DocumentNameDialog dialog = new DocumentNameDialog(owner, documentTypeName, initialName, takenNames);
		DialogUtils.showModalJDialogOnTop(dialog, requester);
		return dialog.getChosenName();
	}
}
