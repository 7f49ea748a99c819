package cbit.vcell.client.desktop;

import cbit.vcell.client.ChildWindowManager;
import cbit.vcell.client.TopLevelWindowManager;
import cbit.vcell.client.WelcomeWindowManager;
import cbit.vcell.client.laf.AppearanceMenus;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.documentation.HelpContext;
import org.calvotec.util.gui.VCellIcons;

/**
 * The welcome window: shows the welcome manager's component, with menus for creating a new
 * model and for exiting.
 */
public class WelcomeWindow extends LWTopFrame implements TopLevelWindow {

	private final WelcomeWindowManager manager;
	private final ChildWindowManager childWindowManager;

	public WelcomeWindow(WelcomeWindowManager manager) {
		this.manager = manager;
		setName("WelcomeWindow");
		setTitle("Welcome to Virtual Cell — Version " + DocumentWindowAboutBox.getVERSION_NO()
				+ " (build " + DocumentWindowAboutBox.getBUILD_NO() + ")");
		setIconImage(VCellIcons.getJFrameImageIcon());
		// The close box does nothing by itself; closing is left to the window's own handling.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		getContentPane().add(manager.getComponent());
		setJMenuBar(createMenuBar());
		childWindowManager = new ChildWindowManager(this);
	}

	private JMenuBar createMenuBar() {
		// All there is with no document open: create a model, leave.
		JMenu file = new JMenu("File");
		file.setName("WelcomeFileMenu");
		JMenu newMathModel = new JMenu("New MathModel");
		// Every kind gets a menu item with its own label, and the item passes that kind to
		// newModel.
		for (WelcomeWindowManager.NewModel kind : WelcomeWindowManager.NewModel.values()) {
			JMenuItem item = new JMenuItem(kind.label);
			item.addActionListener(e -> manager.newModel(kind));
			// BioModel goes straight into File; every other kind goes under New MathModel.
			if (kind == WelcomeWindowManager.NewModel.BIOMODEL) {
				file.add(item);
			} else {
				newMathModel.add(item);
			}
		}
		// The submenu is added after the loop, so the BioModel item always sits above New
		// MathModel, whatever the enum order.
		file.add(newMathModel);
		file.addSeparator();
		JMenuItem exit = new JMenuItem("Exit");
		// Exit goes through the request manager instead of closing this frame directly.
		exit.addActionListener(e -> manager.getRequestManager().exitApplication());
		file.add(exit);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(file);
		// The Window menu, carrying the appearance menus.
		menuBar.add(createWindowMenu(true, AppearanceMenus.create(this)));
		menuBar.add(HelpContext.createHelpMenu());
		return menuBar;
	}

	/** VCell quits when the only window left open is this one, see {@link LWTopFrame#liveWindows}. */
	@Override
	public boolean closingQuits() {
		// w.get() unwraps each live window for the identity check. The result is also true when no
		// live windows are left, because allMatch on an empty stream returns true.
		return liveWindows().allMatch(w -> w.get() == this);
	}

	@Override
	public String menuDescription() {
		return "Welcome";
	}

	/** Hidden once a model opens, unless kept open; the Window menu brings it back. */
	@Override
	public boolean listedWhileHidden() {
		return true;
	}

	@Override
	public TopLevelWindowManager getTopLevelWindowManager() {
		return manager;
	}

	@Override
	public void updateConnectionStatus(ConnectionStatus connectionStatus) {
		manager.updateConnectionStatus(connectionStatus);
	}

	@Override
	public void updateMemoryStatus(long freeBytes, long totalBytes) {
		// The welcome window has no memory indicator.
	}

	@Override
	public void updateWhileInitializing(int remainingVCellClasses) {
		// Nothing to show in the welcome window.
	}

	@Override
	public ChildWindowManager getChildWindowManager() {
		return childWindowManager;
	}
}
