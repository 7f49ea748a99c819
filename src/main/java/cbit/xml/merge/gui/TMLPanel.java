package cbit.xml.merge.gui;

import cbit.xml.merge.XmlTreeDiff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows the differences between two documents as a tree: the elements holding a difference, down to each added,
 * removed or changed element, attribute or text, marked by word and colour. Parts that are the same in both are left
 * out, beyond the elements that lead to a difference. A summary above names the two documents and counts the
 * differences.
 */
public class TMLPanel extends JPanel {
	private static final Color ADDED = new Color(0, 128, 0);
	private static final Color REMOVED = new Color(192, 0, 0);
	private static final Color CHANGED = new Color(0, 64, 200);

	public TMLPanel(XmlTreeDiff treeDiff, String oldName, String newName) {
		super(new BorderLayout(0, 8));
		setName("TMLPanel");
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int count = treeDiff.getDifferences().size();
		JLabel summary = new JLabel("<html>Older: <b>" + escape(oldName) + "</b><br>Newer: <b>" + escape(newName)
				+ "</b><br>" + (0 == count ? "No differences" : count + (1 == count ? " difference" : " differences"))
				+ "</html>");
		summary.setName("ComparisonSummary");
		add(summary, BorderLayout.NORTH);

		JTree tree = new JTree(branch(treeDiff.getRoot()));
		tree.setName("ComparisonTree");
		tree.setCellRenderer(new Renderer());
		// Opens the way down to every difference; an added or removed element stays closed
		for (int row = 0; row < tree.getRowCount(); row++) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent();
			if (XmlTreeDiff.Change.SAME == ((XmlTreeDiff.DiffNode) treeNode.getUserObject()).getChange()) {
				tree.expandRow(row);
			}
		}
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	/** The node with only its children that hold a difference. */
	private static DefaultMutableTreeNode branch(XmlTreeDiff.DiffNode node) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
		for (XmlTreeDiff.DiffNode child : node.getChildren()) {
			if (child.hasDifferences()) {
				treeNode.add(branch(child));
			}
		}
		return treeNode;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
	}

	/** Each node's text, with the word and colour of its change. */
	private static final class Renderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			if (((DefaultMutableTreeNode) value).getUserObject() instanceof XmlTreeDiff.DiffNode node) {
				setText(text(node));
				if (!selected) {
					setForeground(switch (node.getChange()) {
						case ADDED -> ADDED;
						case REMOVED -> REMOVED;
						case CHANGED -> CHANGED;
						case SAME -> UIManager.getColor("Tree.textForeground");
					});
				}
			}
			return this;
		}

		/** The node's text and, unless it is the same in both, the word for its change. */
		private static String text(XmlTreeDiff.DiffNode node) {
			return switch (node.getChange()) {
				case SAME -> node.toString();
				case ADDED -> node + "  (added)";
				case REMOVED -> node + "  (removed)";
				case CHANGED -> node + "  (changed)";
			};
		}
	}
}
