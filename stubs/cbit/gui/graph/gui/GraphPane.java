package cbit.gui.graph.gui;

import cbit.gui.graph.GraphModel;
import cbit.gui.graph.Shape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * A plain stand-in for the diagram drawing: paints a graph model's shapes as labelled boxes, at a zoom that
 * {@link #zoomToFit()} sets so the whole diagram shows in the visible area.
 */
public class GraphPane extends JComponent {
	private GraphModel graphModel = null;
	private double zoom = 1;

	public GraphPane() {
		setOpaque(true);
	}

	public void setGraphModel(GraphModel graphModel) {
		this.graphModel = graphModel;
		updateAll();
	}

	public GraphModel getGraphModel() {
		return graphModel;
	}

	/** Lays out and paints again after the model's shapes changed. */
	public void updateAll() {
		revalidate();
		repaint();
	}

	/** Scales the diagram down, never up, so that all of it fits the visible area. */
	public void zoomToFit() {
		Dimension area = getParent() instanceof JViewport viewport ? viewport.getExtentSize() : getSize();
		Dimension diagram = diagramSize();
		zoom = Math.min(1, Math.min(area.width / (double) diagram.width, area.height / (double) diagram.height));
		updateAll();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension diagram = diagramSize();
		return new Dimension((int) Math.ceil(diagram.width * zoom), (int) Math.ceil(diagram.height * zoom));
	}

	/** The unscaled size of the grid the shapes take, with its margin. */
	private Dimension diagramSize() {
		int width = 1;
		int height = 1;
		if (null != graphModel) {
			for (Shape shape : graphModel.getShapes()) {
				Point at = shape.getSpaceManager().getRelPos();
				Dimension size = shape.getSpaceManager().getSize();
				width = Math.max(width, at.x + size.width + GraphModel.GAP);
				height = Math.max(height, at.y + size.height + GraphModel.GAP);
			}
		}
		return new Dimension(width, height);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (null == graphModel) {
			g.dispose();
			return;
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// centred in the pane when the pane is larger than the scaled diagram
		Dimension scaled = getPreferredSize();
		g.translate(Math.max(0, (getWidth() - scaled.width) / 2), Math.max(0, (getHeight() - scaled.height) / 2));
		g.scale(zoom, zoom);
		g.setFont(getFont());
		FontMetrics metrics = g.getFontMetrics();
		for (Shape shape : graphModel.getShapes()) {
			Point at = shape.getSpaceManager().getRelPos();
			Dimension size = shape.getSpaceManager().getSize();
			g.setColor(shape.getFill());
			g.fillRoundRect(at.x, at.y, size.width, size.height, 8, 8);
			g.setColor(Color.darkGray);
			g.drawRoundRect(at.x, at.y, size.width, size.height, 8, 8);
			g.setColor(Color.black);
			String label = fit(shape.getLabel(), metrics, size.width - 8);
			g.drawString(label, at.x + (size.width - metrics.stringWidth(label)) / 2,
					at.y + (size.height + metrics.getAscent() - metrics.getDescent()) / 2);
		}
		g.dispose();
	}

	/** The label, cut short with an ellipsis when it is wider than the box. */
	private static String fit(String label, FontMetrics metrics, int width) {
		if (metrics.stringWidth(label) <= width) {
			return label;
		}
		String cut = label;
		while (!cut.isEmpty() && metrics.stringWidth(cut + "\u2026") > width) {
			cut = cut.substring(0, cut.length() - 1);
		}
		return cut + "\u2026";
	}
}
