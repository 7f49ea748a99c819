/*
 * Checks three effects of NavigationTreeStyle on a plain JTree built by styledTree(): moving the
 * tree after its UI is swapped, tooltip registration, and the inactive selection colour. Each test
 * runs on the event thread through onEventThread.
 */
package cbit.vcell.client.desktop.biomodel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatIntelliJLaf;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;

import org.junit.jupiter.api.Test;

/**
 * The navigation tree survives its UI being replaced, and its row buttons' tooltips show.
 */
class NavigationTreeStyleTest {
	private static JTree styledTree() {
		JTree tree = new JTree();
		NavigationTreeStyle.install(tree);
		tree.setCellRenderer(NavigationTreeStyle.wrap(tree.getCellRenderer()));
		return tree;
	}

	@Test
	void theTreeMovesAfterItsUiIsReplaced() throws Throwable {
		BioModelParametersTest.onEventThread(() -> {
			JTree tree = styledTree();
			// The first scroll pane gives the tree a parent under the old UI; after setUI, moving
			// it into a second pane must not throw.
			new JScrollPane(tree);
			tree.setUI(new BasicTreeUI());
			assertDoesNotThrow(() -> new JScrollPane(tree));
		});
	}

	@Test
	void theTooltipManagerAsksTheTree() throws Throwable {
		// ToolTipManager registers a component by adding itself as a mouse listener, so finding it
		// there shows the tree's tooltips are enabled.
		BioModelParametersTest.onEventThread(() -> assertTrue(
				List.of(styledTree().getMouseListeners()).contains(ToolTipManager.sharedInstance())));
	}

	@Test
	void anUnfocusedTreesChosenRowTakesTheInactiveSelectionText() throws Throwable {
		BioModelParametersTest.onEventThread(() -> {
			var look = UIManager.getLookAndFeel();
			UIManager.setLookAndFeel(new FlatIntelliJLaf());
			try {
				assertTrue(UIManager.getColor("Tree.selectionInactiveForeground")
						.equals(NavigationTreeStyle.chosenText(styledTree())));
			} finally {
				// Puts back the previous look and feel so other tests are unaffected.
				UIManager.setLookAndFeel(look);
			}
		});
	}
}
