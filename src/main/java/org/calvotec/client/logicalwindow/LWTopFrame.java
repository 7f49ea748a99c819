package org.calvotec.client.logicalwindow;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A top-level window of the client. Every one is kept (weakly) so that the Window menu can list
 * the live ones, and so that a window can tell whether it is the last one left.
 */
public abstract class LWTopFrame extends JFrame implements LWContainerHandle {

	private static final Logger lg = LogManager.getLogger(LWTopFrame.class);

	/** Every top window made, held weakly so that a dropped window is not kept alive by the list. */
	private static final List<WeakReference<LWTopFrame>> windows = new ArrayList<>();

	protected LWTopFrame() {
		synchronized (windows) {
			windows.removeIf(reference -> reference.get() == null);
			windows.add(new WeakReference<>(this));
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (closingQuits()) {
					lg.info("The last window was closed; quitting");
					System.exit(0);
				}
			}
		});
	}

	/** The window's entry in the Window menu. */
	public abstract String menuDescription();

	/** Whether closing this window quits the program: it does when no other top window is shown. */
	public boolean closingQuits() {
		return liveWindows().allMatch(w -> w.get() == this);
	}

	/** Whether the Window menu lists this window while it is hidden, to show it again; false unless a window says so. */
	public boolean listedWhileHidden() {
		return false;
	}

	@Override
	public Window getWindow() {
		return this;
	}

	/** The top windows now shown, oldest first. */
	public static Stream<WeakReference<LWTopFrame>> liveWindows() {
		List<WeakReference<LWTopFrame>> live = new ArrayList<>();
		synchronized (windows) {
			for (WeakReference<LWTopFrame> reference : windows) {
				LWTopFrame window = reference.get();
				if (window != null && window.isDisplayable() && window.isVisible()) {
					live.add(reference);
				}
			}
		}
		return live.stream();
	}

	/**
	 * A Window menu: the live top windows, and the hidden ones {@link #listedWhileHidden()}, by
	 * {@link #menuDescription()}, the one holding the menu ticked, re-read each time the menu
	 * opens; then the given appearance items.
	 *
	 * @param switchable whether choosing a window brings it forward; false in a modal dialog,
	 *        where the other windows are blocked and are only listed
	 */
	public static JMenu createWindowMenu(boolean switchable, JMenuItem... appearanceItems) {
		JMenu menu = new JMenu("Window");
		menu.setName("WindowMenu");
		if (appearanceItems.length > 0) {
			menu.addSeparator();
			for (JMenuItem item : appearanceItems) {
				menu.add(item);
			}
		}
		// The window items sit above the separator and are the only ones rebuilt.
		int fixedItems = menu.getMenuComponentCount();
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				while (menu.getMenuComponentCount() > fixedItems) {
					menu.remove(0);
				}
				Window holder = SwingUtilities.getWindowAncestor(menu);
				int at = 0;
				List<LWTopFrame> listed;
				synchronized (windows) {
					listed = windows.stream().map(WeakReference::get).filter(w -> w != null && w.isDisplayable()
							&& (w.isVisible() || w.listedWhileHidden())).toList();
				}
				for (LWTopFrame window : listed) {
					JMenuItem item = new JRadioButtonMenuItem(window.menuDescription(), window == holder);
					item.setEnabled(switchable);
					item.addActionListener(event -> bringForward(window));
					menu.insert(item, at++);
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	private static void bringForward(LWTopFrame window) {
		if ((window.getExtendedState() & Frame.ICONIFIED) != 0) {
			window.setExtendedState(window.getExtendedState() & ~Frame.ICONIFIED);
		}
		window.setVisible(true);
		window.toFront();
		window.requestFocus();
	}
}
