package cbit.vcell.client.desktop;

import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.desktop.DatabaseModelsPanel;
import cbit.vcell.desktop.RecentModelsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.calvotec.util.UserCancelException;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.gui.DialogUtils;

/**
 * Picks which of the user's documents to open: the Recent models and the VCell models in the
 * database, under one search.
 *
 * <p>Choosing a model only closes the dialog; the caller opens it.
 */
public class ModelPickerDialog extends JDialog {
	private final WelcomePanel.SearchField searchField;			// finds across both lists
	/** Waits out the typing, so the lists are searched once typing pauses. */
	private final Timer searchPause = new Timer(150, e -> search());
	private final RecentModelsPanel recentModels;
	private final DatabaseModelsPanel databaseModels;
	private final JTabbedPane tabs = new JTabbedPane();

	private final JButton selectButton;
	private final JButton cancelButton = new JButton("Cancel");

	private VCDocumentInfo chosen = null;						// non-null once the user picked a model

	/**
	 * @param selectLabel the button's label, which names the action ("Open", "Import")
	 */
	public ModelPickerDialog(java.awt.Window owner, String title, String selectLabel,
			DocumentManager documentManager, VCDocument.VCDocumentType documentType) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		setName("ModelPickerDialog");
		org.calvotec.documentation.HelpContext.setPage(getRootPane(), "Open");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		String typeName = typeName(documentType);
		this.searchField = new WelcomePanel.SearchField("Search " + typeName + "s");
		this.recentModels = new RecentModelsPanel(documentType);
		this.databaseModels = new DatabaseModelsPanel(documentType);
		this.selectButton = new JButton(selectLabel);

		recentModels.setDocumentManager(documentManager);
		databaseModels.setDocumentManager(documentManager);
		recentModels.setOpener(this::choose);		// opening a row picks it, the dialog does not open it
		databaseModels.setOpener(this::choose);
		recentModels.addSelectionListener(this::updateSelectButton);
		databaseModels.addSelectionListener(this::updateSelectButton);

		setContentPane(buildContent(typeName));
		wireBehavior();

		// Start on Recent when it has models, otherwise on the database.
		tabs.setSelectedComponent(recentModels.hasModels() ? recentModels : databaseModels);
		// Sets the initial button state. If Recent was already the selected tab, no change event
		// fired above.
		updateSelectButton();

		pack();
		setMinimumSize(new Dimension(420, 420));
		setLocationRelativeTo(owner);
	}

	/**
	 * Shows the dialog from any thread and waits for the user to pick a model or cancel.
	 *
	 * @param title the dialog's title, e.g. "Open BioModel"
	 * @return the picked model, never null
	 * @throws UserCancelException if the user cancelled the dialog
	 */
	public static VCDocumentInfo pick(Component requester, String title, String selectLabel,
			DocumentManager documentManager, VCDocument.VCDocumentType documentType) throws UserCancelException {
		// The array carries the pick out of the lambda when it runs on the Swing thread.
		VCDocumentInfo[] chosen = new VCDocumentInfo[1];
		Runnable ask = () -> {
			java.awt.Window owner = requester == null ? null
					: requester instanceof java.awt.Window window ? window : SwingUtilities.getWindowAncestor(requester);
			ModelPickerDialog dialog = new ModelPickerDialog(owner, title, selectLabel, documentManager, documentType);
			DialogUtils.showModalJDialogOnTop(dialog, requester);
			chosen[0] = dialog.chosen;
		};
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(ask);
			} catch (Exception e) {
				// Wrapped unchecked, so UserCancelException stays the only checked exception
				// callers handle.
				throw new RuntimeException("Couldn't show the " + title + " dialog", e);
			}
		}
		// Cancel, Escape and closing the window all leave chosen null, and every one of them
		// becomes a cancel.
		if (chosen[0] == null) {
			throw UserCancelException.CANCEL_GENERIC;
		}
		return chosen[0];
	}

	/** The model the user picked, or null until one is. */
	VCDocumentInfo getChosen() {
		return chosen;
	}

	/** The document type as a name a person would call it, for example "BioModel". */
	public static String typeName(VCDocument.VCDocumentType documentType) {
		return switch (documentType) {
			case BIOMODEL_DOC -> "BioModel";
			case MATHMODEL_DOC -> "MathModel";
			case GEOMETRY_DOC -> "Geometry";
			// Any other document type gets the generic word.
			default -> "Model";
		};
	}

	private JPanel buildContent(String typeName) {
		searchField.setName("ModelPickerSearch");
		searchField.setToolTipText("Finds " + typeName + "s by name, owner or description, best matches first");
		// A look-and-feel hint. Look-and-feels that don't recognise it ignore it.
		searchField.putClientProperty("JTextField.variant", "search");

		// The tabs get a fixed preferred size rather than one sized to the lists.
		tabs.setName("ModelPickerTabs");
		tabs.addTab("Recent", recentModels);
		tabs.addTab("VCell Database", databaseModels);
		tabs.setPreferredSize(new Dimension(460, 420));

		selectButton.setName("ModelPickerSelect");
		cancelButton.setName("ModelPickerCancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
		buttons.add(cancelButton);
		buttons.add(selectButton);

		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(searchField, BorderLayout.NORTH);
		content.add(tabs, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		return content;
	}

	private void wireBehavior() {
		// One-shot timer: each edit restarts the wait, so search runs once per pause, not per
		// keystroke.
		searchPause.setRepeats(false);
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { searchPause.restart(); }
			@Override public void removeUpdate(DocumentEvent e) { searchPause.restart(); }
			@Override public void changedUpdate(DocumentEvent e) { searchPause.restart(); }
		});

		// Switching tab changes which list's selection counts, so the button is rechecked.
		tabs.addChangeListener(e -> updateSelectButton());
		// selectedModel may be null. choose ignores that and keeps the dialog open.
		selectButton.addActionListener(e -> choose(selectedModel()));
		cancelButton.addActionListener(e -> dispose());

		// Enter picks the model (if any), Escape cancels.
		getRootPane().setDefaultButton(selectButton);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/** Filters both lists, so switching tab keeps the search. */
	private void search() {
		String text = searchField.getText();
		recentModels.setSearchText(text);
		databaseModels.setSearchText(text);
	}

	/** The model highlighted in the tab the user is looking at. */
	private VCDocumentInfo selectedModel() {
		// Only the visible tab's selection counts, even if the other tab has a row selected.
		return tabs.getSelectedComponent() == recentModels ? recentModels.getSelectedModel() : databaseModels.getSelectedModel();
	}

	private void updateSelectButton() {
		selectButton.setEnabled(selectedModel() != null);
	}

	private void choose(VCDocumentInfo model) {
		// Nothing picked leaves the dialog open.
		if (model == null) {
			return;
		}
		chosen = model;
		// Disposing ends the modal show, after which pick reads chosen.
		dispose();
	}
}
