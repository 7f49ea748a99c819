/*
 * Shows the model explorer component that its manager supplies, inside a top-level frame with a
 * window menu and a help menu, sized to fit the usable screen. Closing only hides the frame, so
 * the same frame and manager can be shown again.
 */
package cbit.vcell.client.desktop;

import cbit.vcell.client.ModelExplorerWindowManager;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JMenuBar;

import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.util.gui.VCellIcons;

/**
 * Top-level window showing the model explorer component supplied by its manager.
 */

public class ModelExplorerWindow extends LWTopFrame {
	private final ModelExplorerWindowManager manager;

	public ModelExplorerWindow(ModelExplorerWindowManager manager) {
		this.manager = manager;
		setTitle("Model Explorer");
		setName("ModelExplorerWindow");
		setIconImage(VCellIcons.getJFrameImageIcon());
		// Hiding rather than disposing keeps the frame and its content alive for the next showing.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().add(manager.getComponent());
		org.calvotec.documentation.HelpContext.setPage((javax.swing.JComponent) getContentPane(), "ModelExplorer");

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(LWTopFrame.createWindowMenu(true, cbit.vcell.client.laf.AppearanceMenus.create(this)));
		menuBar.add(org.calvotec.documentation.HelpContext.createHelpMenu());
		setJMenuBar(menuBar);

		// size to most of the available screen, centred
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// On a 1920x1040 usable area, nine tenths is 1728x936, capped to 1200x800; on 1280x720 it
		// gives 1152x648.
		Dimension size = new Dimension(Math.min(1200, screen.width * 9 / 10), Math.min(800, screen.height * 9 / 10));
		setSize(size);
		// Adding screen.x and screen.y centres within the usable area even when it does not start
		// at zero; with width 1920 and size 1200, x is 360.
		setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
	}

	public ModelExplorerWindowManager getManager() {
		return manager;
	}

	@Override
	public String menuDescription() {
		return "Model Explorer";
	}
}
