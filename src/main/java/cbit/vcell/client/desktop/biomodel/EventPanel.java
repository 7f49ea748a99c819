package cbit.vcell.client.desktop.biomodel;

import javax.swing.JPanel;

/**
 * A properties panel of a kind the BioModel window does not show; named by the editor's help.
 */
@SuppressWarnings("serial")
public class EventPanel extends JPanel {
}
