package cbit.vcell.mapping.gui;

import javax.swing.JPanel;

/**
 * A properties panel of a kind the BioModel window does not show; named by the editor's help.
 */
@SuppressWarnings("serial")
public class SpatialObjectPropertyPanel extends JPanel {
}
