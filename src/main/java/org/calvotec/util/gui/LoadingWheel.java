package org.calvotec.util.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.Timer;

/** Lightweight spinning progress icon. */
public final class LoadingWheel implements Icon {
    public static final int STEP_MILLIS = 40;
    /**
     * 15 degrees at one frame every 40 ms gives a full turn in 24 frames, about 0.96 s.
     */
    private static final double STEP = 0.2617993877991494; // ~15 degrees/frame
    private static final double ARC_DEGREES = 80.0; // angular length of the spinner band
    private static final float INSET = 0.25f; // ring bounds inset from the icon edge
    private static final float RING_STROKE = 7f / 60f; // faint ring stroke width
    private static final float ARC_STROKE = 1f / 12f; // spinner band stroke width
    private static final float OUTLINE_OFFSET = 0.05f; // band outline offset around the band
    private static final float GLOW_RADIUS = 11f / 12f; // halo radius around the leading end
    private final int size;
    /**
     * Decreasing the angle moves the Arc2D start clockwise on screen. The value is never wrapped.
     */
    private double radians = Math.PI;

    public LoadingWheel(int size) {
        this.size = size;
    }

    public void turn() {
        radians -= STEP;
    }

    /**
     * The timer is returned unstarted. The caller starts and stops it.
     */
    public Timer animate(Component shownOn) {
        Timer timer =
                new Timer(
                        STEP_MILLIS,
                        e -> {
                            turn();
                            shownOn.repaint();
                        });
        timer.setRepeats(true);
        return timer;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy, so the translate and stroke changes do not leak into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(x, y);
        float inset = size * INSET;
        // Example: size 60 gives inset 15 and diameter 30.
        double d = size - inset * 2f; // band-center diameter (stroke is centered on the arc)
        // faint ring behind; the gradient band only travels along this curve
        g2.setStroke(new BasicStroke(size * RING_STROKE));
        g2.setPaint(Color.lightGray);
        g2.draw(new Arc2D.Double(inset, inset, d, d, 0, 360, Arc2D.OPEN));
        // radial gradient centered on the leading end: green core fading to light gray
        // by 70% of the radius; the stroke clips it to the band
        double head = radians;
        double radius = d / 2;
        // The arc runs counterclockwise from its start, so turning clockwise leads with the start.
        // Screen y points down, so the angle's sine is taken from the center's y.
        Point2D leading = new Point2D.Double(size / 2d + radius * Math.cos(head), size / 2d - radius * Math.sin(head));
        // Fractions must strictly increase. Inside 0.10 the paint is green, and with NO_CYCLE it
        // stays light gray past 0.70.
        g2.setPaint(new RadialGradientPaint(
                leading,
                size * GLOW_RADIUS,
                leading,
                new float[] {0.10f, 0.20f, 0.70f},
                new Color[] {Color.green, Color.green, Color.lightGray},
                MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g2.setStroke(new BasicStroke(size * ARC_STROKE));
        g2.draw(new Arc2D.Double(inset, inset, d, d, Math.toDegrees(radians), ARC_DEGREES, Arc2D.OPEN));
        // two darkGray circles bounding the spinner band
        g2.setStroke(new BasicStroke(Math.max(1f, size / 60f)));
        g2.setColor(Color.darkGray);
        float outline = size * OUTLINE_OFFSET;
        // At size 60, an offset of 3 gives circles of diameter 36 and 24. They bound the 5-pixel
        // band, which spans diameters 25 to 35.
        g2.draw(new Ellipse2D.Double(inset - outline, inset - outline, d + 2f * outline, d + 2f * outline));
        g2.draw(new Ellipse2D.Double(inset + outline, inset + outline, d - 2f * outline, d - 2f * outline));
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
