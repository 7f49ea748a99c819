package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.parser.SymbolTableEntry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.calvotec.util.gui.GuiUtils;

/**
 * The plainest view of a folder: its title with a count, and the names of the objects it holds. Choosing names
 * selects those objects in the editor.
 */
@SuppressWarnings("serial")
public class FolderContentsPanel extends DocumentEditorSubPanel {
	private final JList<Object> list;

	public FolderContentsPanel(String title, List<?> objects) {
		super();
		setName("FolderContentsPanel");
		setLayout(new BorderLayout(0, 6));
		setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		add(GuiUtils.createBoldJLabel(title + " (" + objects.size() + ")"), BorderLayout.NORTH);
		list = new JList<>(objects.toArray());
		list.setName("FolderContentsList");
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(jList, nameOf(value), index, isSelected, cellHasFocus);
			}
		});
		list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				setSelectedObjects(list.getSelectedValuesList().toArray());
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** The name an object is listed by. */
	private static String nameOf(Object object) {
		return object instanceof SymbolTableEntry entry ? entry.getName() : String.valueOf(object);
	}

	/** The list shows its own selection; others' selections leave it alone. */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
	}
}
