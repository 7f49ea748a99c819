/*
 * Lists the BioModels Database's entries in a filterable list and imports the chosen one as a new
 * BioModel. The first addNotify starts a single background read of the list; its done step stores
 * the models on the event thread and fills the shown list, and every later change of the search
 * text filters the full list again. Import, by button, double click or Enter, goes ahead only for
 * a supported entry once a window manager is set, and dispatches a read task and an open task that
 * pass the BioModel through a shared table.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.ClientRequestManager;
import cbit.vcell.client.TopLevelWindowManager;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.xml.XmlHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The models of the BioModels Database, searchable by name or id, to import as new BioModels.
 */
@SuppressWarnings("serial")
public class BioModelsNetPanel extends JPanel {
	private static final Logger lg = LogManager.getLogger(BioModelsNetPanel.class);
	/** The table key under which the import hands the new BioModel to the task that opens it. */
	private static final String IMPORTED = "importedBioModel";

	private final JTextField searchField = new JTextField();
	private final JPanel searchRow = new JPanel(new BorderLayout(6, 0));
	private final DefaultListModel<BioModelsNetModelInfo> shown = new DefaultListModel<>();
	private final JList<BioModelsNetModelInfo> list = new JList<>(shown);
	private final JLabel status = new JLabel("Listing...");
	private final JButton importButton = new JButton("Import");
	/**
	 * Null until setDocumentWindowManager is called; until then importing does nothing.
	 */
	private TopLevelWindowManager manager = null;
	/**
	 * Null while the background read runs, which tells showModels there is nothing to filter yet;
	 * an empty list after a failed read.
	 */
	private List<BioModelsNetModelInfo> models = null;
	/**
	 * Already stripped and lower-cased; the empty default matches every model, since any string
	 * contains "".
	 */
	private String searchText = "";
	/**
	 * Stops a second read when the panel is removed and added again, since addNotify runs each
	 * time.
	 */
	private boolean listingStarted = false;

	public BioModelsNetPanel() {
		super(new BorderLayout(0, 6));
		setName("BioModelsNetPanel");
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		searchRow.add(new JLabel("Search:"), BorderLayout.WEST);
		searchRow.add(searchField, BorderLayout.CENTER);
		// All three document events filter again, so typing, deleting and pasting each update the
		// list at once.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				setSearchText(searchField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setSearchText(searchField.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				setSearchText(searchField.getText());
			}
		});
		add(searchRow, BorderLayout.NORTH);

		list.setName("BioModelsNetList");
		// Keeps the button in step with whether the selected entry can be imported.
		list.addListSelectionListener(e -> updateImportButton());
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (2 == e.getClickCount()) {
					importSelected();
				}
			}
		});
		// Enter on the list imports just as the button does.
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "import");
		list.getActionMap().put("import", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importSelected();
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);

		importButton.setName("BioModelsNetImport");
		importButton.addActionListener(e -> importSelected());
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(status, BorderLayout.CENTER);
		bottom.add(importButton, BorderLayout.EAST);
		add(bottom, BorderLayout.SOUTH);
		// Nothing is selected yet, so the button starts disabled.
		updateImportButton();
	}

	/** The window that imported models are opened from. */
	public void setDocumentWindowManager(TopLevelWindowManager manager) {
		this.manager = manager;
	}

	/** Hides the panel's own search field, for a host that searches it through {@link #setSearchText}. */
	public void hideSearch() {
		searchRow.setVisible(false);
	}

	/** Shows only the models whose name or id holds the text, ignoring case. */
	public void setSearchText(String text) {
		// Null counts as empty; for example "  BIOMD " becomes "biomd" and matches any name or id
		// holding that, whatever its case.
		searchText = null == text ? "" : text.strip().toLowerCase(Locale.ROOT);
		showModels();
	}

	/** Lists the models once the panel is first shown, reading them in the background. */
	@Override
	public void addNotify() {
		super.addNotify();
		// Only the first showing starts a read.
		if (listingStarted) {
			return;
		}
		listingStarted = true;
		new SwingWorker<List<BioModelsNetModelInfo>, Void>() {
			@Override
			protected List<BioModelsNetModelInfo> doInBackground() throws Exception {
				return readModels();
			}

			@Override
			protected void done() {
				// get rethrows a failure of readModels; models then becomes empty and the status
				// reports it, and the list is left unfilled.
				try {
					models = get();
				} catch (Exception e) {
					lg.warn("Could not list the BioModels Database", e);
					models = List.of();
					status.setText("Could not reach the BioModels Database");
					return;
				}
				showModels();
			}
		}.execute();
	}

	/** The BioModels Database's models. Waits for the service, so it runs off the event thread. */
	public static List<BioModelsNetModelInfo> readModels() throws Exception {
		return BioModelsDatabase.load().listModels();
	}

	/** Reads the model's SBML and opens it as a new BioModel. */
	public static void importModel(BioModelsNetModelInfo bioModelsNetModelInfo, TopLevelWindowManager requester) {
		// The read task converts the SBML to a BioModel and stores it under IMPORTED; the open
		// task reads it back from the same table to open a new window.
		AsynchClientTask read = new AsynchClientTask("Importing " + bioModelsNetModelInfo.getName(), 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				String sbml = BioModelsDatabase.load().getSBML(bioModelsNetModelInfo.getId());
				hashTable.put(IMPORTED, XmlHelper.sbmlToBioModel(sbml));
			}
		};
		AsynchClientTask open = new AsynchClientTask("Opening " + bioModelsNetModelInfo.getName(), 3) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				((ClientRequestManager) requester.getRequestManager())
						.openInNewWindow((BioModel) hashTable.get(IMPORTED), requester);
			}
		};
		// A new table per call, so each import's key stays its own.
		ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(), new AsynchClientTask[] { read, open });
	}

	private void showModels() {
		if (null == models) {
			return;
		}
		// Rebuilt from the full list each time, keeping the service's order.
		shown.clear();
		for (BioModelsNetModelInfo model : models) {
			if (model.getName().toLowerCase(Locale.ROOT).contains(searchText)
					|| model.getId().toLowerCase(Locale.ROOT).contains(searchText)) {
				shown.addElement(model);
			}
		}
		// For example, a search that 12 of 900 entries match shows "12 of 900 models".
		status.setText(shown.size() + " of " + models.size() + " models");
	}

	private void updateImportButton() {
		BioModelsNetModelInfo selected = list.getSelectedValue();
		// Enabled only for a selected supported entry; the tooltip explains the unsupported case
		// and is cleared in every other.
		importButton.setEnabled(null != selected && selected.isSupported());
		importButton.setToolTipText(null != selected && !selected.isSupported() ? "This model can't be imported" : null);
	}

	private void importSelected() {
		BioModelsNetModelInfo selected = list.getSelectedValue();
		// Double click and Enter do not go through the button, so the same checks are made here.
		if (null != selected && selected.isSupported() && null != manager) {
			importModel(selected, manager);
		}
	}
}
