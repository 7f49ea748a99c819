package cbit.vcell.client.desktop.biomodel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.calvotec.util.gui.GuiUtils;

/**
 * A properties view of the one object chosen in the document: its properties as labelled values, read only. It
 * follows the editor's selection.
 */
@SuppressWarnings("serial")
public abstract class ObjectPropertiesPanel extends DocumentEditorSubPanel {
	private final JPanel rows = new JPanel(new GridBagLayout());

	protected ObjectPropertiesPanel() {
		setLayout(new BorderLayout());
		rows.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		JPanel top = new JPanel(new BorderLayout());
		top.add(rows, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(top);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);
	}

	/** Shows the object's properties, or none when it is not of this panel's kind. */
	public void setObject(Object object) {
		rows.removeAll();
		int y = 0;
		for (Map.Entry<String, String> property : propertiesOf(object).entrySet()) {
			GridBagConstraints label = new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_END,
					GridBagConstraints.NONE, new Insets(2, 0, 2, 10), 0, 0);
			rows.add(GuiUtils.createBoldJLabel(property.getKey()), label);
			// a text area wraps long values and lets them be copied
			JTextArea value = new JTextArea(property.getValue());
			value.setName("Property_" + property.getKey());
			value.setEditable(false);
			value.setOpaque(false);
			value.setLineWrap(true);
			value.setWrapStyleWord(true);
			value.setFont(new JLabel().getFont());
			rows.add(value, new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
		}
		rows.revalidate();
		rows.repaint();
	}

	/** Shows the one chosen object, or nothing when several or none are chosen. */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
		setObject(selectedObjects.length == 1 ? selectedObjects[0] : null);
	}

	/** The object's properties in the order shown, empty when it is not of this panel's kind. */
	protected abstract Map<String, String> propertiesOf(Object object);
}
