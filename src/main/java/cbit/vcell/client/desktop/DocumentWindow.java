package cbit.vcell.client.desktop;

import cbit.vcell.client.ChildWindowManager;
import cbit.vcell.client.DocumentWindowManager;
import cbit.vcell.client.TopLevelWindowManager;
import cbit.vcell.client.laf.AppearanceMenus;

import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.documentation.HelpContext;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.gui.VCellIcons;

/**
 * The window of one open document: its manager's editor, with the File menu that saves and exports the document.
 * The Window menu lists it by the document's name.
 */
@SuppressWarnings("serial")
public class DocumentWindow extends LWTopFrame implements TopLevelWindow {

	private final DocumentWindowManager manager;
	private final ChildWindowManager childWindowManager;

	public DocumentWindow(DocumentWindowManager manager) {
		this.manager = manager;
		setName("DocumentWindow");
		setIconImage(VCellIcons.getJFrameImageIcon());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().add(manager.getComponent());
		setJMenuBar(createMenuBar());
		childWindowManager = new ChildWindowManager(this);
		updateTitle();
	}

	private JMenuBar createMenuBar() {
		JMenu file = new JMenu("File");
		file.setName("DocumentFileMenu");
		file.add(item("Save", "SaveMenuItem", () -> manager.getRequestManager().saveDocument(manager, false)));
		file.add(item("Save As...", "SaveAsMenuItem", () -> manager.getRequestManager().saveDocumentAsNew(manager)));
		file.add(item("Export...", "ExportMenuItem",
				() -> manager.getRequestManager().exportDocumentOfferingSave(manager)));
		file.addSeparator();
		file.add(item("Close", "CloseMenuItem",
				() -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(file);
		menuBar.add(createWindowMenu(true, AppearanceMenus.create(this)));
		menuBar.add(HelpContext.createHelpMenu());
		return menuBar;
	}

	private static JMenuItem item(String label, String name, Runnable action) {
		JMenuItem item = new JMenuItem(label);
		item.setName(name);
		item.addActionListener(e -> action.run());
		return item;
	}

	/** Titles the window with the document's kind and name, and whether it was ever saved. */
	public void updateTitle() {
		VCDocument document = manager.getVCDocument();
		setTitle(ModelPickerDialog.typeName(document.getDocumentType()) + ": " + document.getName()
				+ (null == document.getVersion() ? " (not saved)" : ""));
	}

	/** VCell quits when the only window left open is this one, see {@link LWTopFrame#liveWindows}. */
	@Override
	public boolean closingQuits() {
		return liveWindows().allMatch(w -> w.get() == this);
	}

	@Override
	public String menuDescription() {
		return manager.getVCDocument().getName();
	}

	@Override
	public TopLevelWindowManager getTopLevelWindowManager() {
		return manager;
	}

	@Override
	public void updateConnectionStatus(ConnectionStatus connectionStatus) {
		// Nothing here shows the connection: a save made while signed out is refused and offers a file instead.
	}

	@Override
	public void updateMemoryStatus(long freeBytes, long totalBytes) {
		// The document window has no memory indicator.
	}

	@Override
	public void updateWhileInitializing(int remainingVCellClasses) {
		// Nothing to show in the document window.
	}

	@Override
	public ChildWindowManager getChildWindowManager() {
		return childWindowManager;
	}
}
