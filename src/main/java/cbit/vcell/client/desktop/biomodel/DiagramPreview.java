package cbit.vcell.client.desktop.biomodel;

import cbit.gui.graph.GraphModel;
import cbit.gui.graph.Shape;
import cbit.gui.graph.gui.GraphPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.calvotec.util.gui.GuiUtils;

/**
 * One of the overview's live diagrams: the diagram fitted to its area, or a label when there is
 * nothing to show yet.
 */
public class DiagramPreview extends JPanel {
	/**
	 * Card names shared by body.add and cards.show; the two must match.
	 */
	private static final String DIAGRAM = "diagram", EMPTY = "empty";

	private final GraphModel graphModel;
	private final BooleanSupplier isEmpty;
	// display only: the canvas never takes part in focus traversal
	private final GraphPane graphPane = new GraphPane() {
		@Override
		public boolean isFocusTraversable() {
			return false;
		}
	};
	private final CardLayout cards = new CardLayout();
	private final JPanel body = new JPanel(cards);
	/**
	 * True while a fit task is waiting on the event queue. That task clears the flag before
	 * checking visibility, so a skipped fit never blocks later requests.
	 */
	private boolean fitQueued = false;
	// the caption and the Open button
	private final JPanel titleRow = new JPanel(new BorderLayout(8, 0));

	/** Shows or hides the caption and the Open button. */
	public void setTitleShown(boolean shown) {
		titleRow.setVisible(shown);
	}

	/**
	 * @param name       the panel's component name
	 * @param title      the caption, and the open button's subject
	 * @param graphModel the model to draw
	 * @param open       run by the Open button and by a click on the diagram
	 * @param emptyText  the label shown when there is nothing to show
	 * @param isEmpty    checked on each refresh
	 */
	public DiagramPreview(String name, String title, GraphModel graphModel, Runnable open, String emptyText,
			BooleanSupplier isEmpty) {
		super(new BorderLayout(0, 4));
		setName(name);
		this.graphModel = graphModel;
		this.isEmpty = isEmpty;

		JButton openButton = new JButton("Open");
		openButton.setName(name + "OpenButton");
		openButton.setToolTipText("Open the " + title);
		openButton.addActionListener(e -> open.run());
		titleRow.add(GuiUtils.createBoldJLabel(title), BorderLayout.WEST);
		titleRow.add(openButton, BorderLayout.EAST);
		add(titleRow, BorderLayout.NORTH);

		graphPane.setName(name + "Pane");
		graphPane.setGraphModel(graphModel);
		graphPane.setToolTipText("Click to open the " + title);
		graphPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// the canvas never takes the focus
		graphPane.setFocusable(false);
		graphPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the left button opens; right and middle clicks do nothing.
				if (SwingUtilities.isLeftMouseButton(e)) {
					open.run();
				}
			}
		});
		// No scroll bars, because the diagram is always fitted to the visible area.
		JScrollPane scroll = new JScrollPane(graphPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// refit whenever the scroll pane is resized
		scroll.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				queueFit();
			}
		});

		JLabel empty = new JLabel(emptyText, SwingConstants.CENTER) {
			@Override
			public void updateUI() {
				super.updateUI();
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
		};
		empty.setName(name + "EmptyLabel");
		// bordered with the separator color, gray if the theme has none
		JPanel emptyPanel = new JPanel(new BorderLayout());
		// The border color is read once at construction, so unlike the label it keeps the theme
		// that was active then.
		emptyPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground") == null
				? Color.GRAY : UIManager.getColor("Separator.foreground")));
		emptyPanel.add(empty, BorderLayout.CENTER);
		body.add(scroll, DIAGRAM);
		body.add(emptyPanel, EMPTY);
		add(body, BorderLayout.CENTER);
	}

	/**
	 * Shows the diagram or the empty label; when there is a diagram, rebuilds it, copies positions
	 * from positionsFrom if given, and fits it. Safe to call repeatedly.
	 *
	 * @param positionsFrom the editor's canvas to copy positions from, or null to keep the model's own
	 *                      placement
	 */
	public void refresh(GraphModel positionsFrom) {
		// emptiness is checked on every refresh
		boolean empty = isEmpty.getAsBoolean();
		// The card is switched before the early return, so a model that becomes empty hides the
		// stale diagram.
		cards.show(body, empty ? EMPTY : DIAGRAM);
		if (empty) {
			return;
		}
		// Positions are copied after refreshAll so they land on the shapes it leaves, then
		// updateAll redraws with them.
		graphModel.refreshAll();
		if (positionsFrom != null) {
			copyPositions(positionsFrom, graphModel);
		}
		graphPane.updateAll();
		queueFit();
	}

	/** The canvas itself. */
	GraphPane getGraphPane() {
		return graphPane;
	}

	/**
	 * Copies each shape's position from the matching shape in the source model; shapes without a
	 * match keep their own.
	 */
	static void copyPositions(GraphModel from, GraphModel to) {
		for (Shape shape : to.getShapes()) {
			// Shapes are matched by their model object. Only objects drawn in both models get
			// copied positions.
			Shape source = from.getShapeFromModelObject(shape.getModelObject());
			if (source == null) {
				continue;
			}
			Point position = source.getSpaceManager().getRelPos();
			// A new Point is made so the preview never holds the source shape's own Point
			// instance.
			shape.getSpaceManager().setRelPos(new Point(position));
		}
	}

	/**
	 * Fits the diagram later on the event thread; repeated requests fold into one fit, which is
	 * skipped if the canvas isn't showing.
	 */
	private void queueFit() {
		if (fitQueued) {
			return;
		}
		fitQueued = true;
		SwingUtilities.invokeLater(() -> {
			fitQueued = false;
			// A hidden canvas is not fitted; the next resize or refresh queues another fit.
			if (!graphPane.isShowing()) {
				return;
			}
			graphPane.zoomToFit();
		});
	}
}
