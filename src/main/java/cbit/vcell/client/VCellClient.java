package cbit.vcell.client;

import cbit.vcell.client.desktop.WelcomePanel;
import cbit.vcell.client.desktop.WelcomeWindow;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.client.laf.VCellLookAndFeel;

import javax.swing.SwingUtilities;

/**
 * Starts the client: the look and feel and fonts, then the request manager and the Welcome window.
 */
public class VCellClient {

	public static void main(String[] args) {
		VCellLookAndFeel.setPlatformProperties();
		VCellLookAndFeel.initializeVCellLookAndFeel();
		VCellFonts.restore();
		SwingUtilities.invokeLater(() -> {
			WelcomeWindowManager manager = new WelcomeWindowManager(new ClientRequestManager());
			WelcomeWindow window = new WelcomeWindow(manager);
			((WelcomePanel) manager.getComponent()).packAndCenter();
			window.setVisible(true);
		});
	}
}
