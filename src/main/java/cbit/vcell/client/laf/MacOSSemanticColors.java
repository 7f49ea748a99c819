package cbit.vcell.client.laf;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads macOS semantic colors (NSColor) as java.awt.Color via the Objective-C runtime,
 * under a chosen appearance. Failures are logged rather than thrown.
 */
final class MacOSSemanticColors {

    private static final Logger lg = LogManager.getLogger(MacOSSemanticColors.class);

    private MacOSSemanticColors() {
    }

    /**
     * Reads each named NSColor in the sRGB color space under the dark or light appearance,
     * putting the previous appearance back afterwards, even when a read throws. A name that
     * gives no color is left out of the map.
     */
    static Map<String, Color> read(boolean dark, String... names) {
        Map<String, Color> colors = new LinkedHashMap<>();
        try {
            // The previous appearance is read before being replaced, and the finally block
            // restores it even if a read throws.
            Pointer previous = ObjectiveC.currentAppearance();
            ObjectiveC.setCurrentAppearance(ObjectiveC.appearance(dark));
            try {
                Pointer srgb = ObjectiveC.send("NSColorSpace", "sRGBColorSpace");
                for (String name : names) {
                    // Each name is sent to NSColor as a class method with no arguments, such as
                    // labelColor.
                    Color color = toColor(ObjectiveC.send("NSColor", name), srgb);
                    if (null != color) {
                        colors.put(name, color);
                    }
                }
            } finally {
                ObjectiveC.setCurrentAppearance(previous);
            }
        } catch (Throwable e) {
            lg.warn("Could not read macOS colors", e);
        }
        return colors;
    }

    private static Color toColor(Pointer nsColor, Pointer srgbColorSpace) {
        if (null == nsColor) {
            return null;
        }
        ObjectiveC.Runtime runtime = ObjectiveC.runtime();
        Pointer srgb = runtime.objc_msgSend(nsColor, ObjectiveC.selector("colorUsingColorSpace:"), srgbColorSpace);
        if (null == srgb) {
            return null; // not representable in sRGB (a pattern color, say)
        }
        // Each buffer is 8 bytes because getRed:green:blue:alpha: writes CGFloat values, which are
        // read back as doubles.
        Memory red = new Memory(8);
        Memory green = new Memory(8);
        Memory blue = new Memory(8);
        Memory alpha = new Memory(8);
        runtime.objc_msgSend(srgb, ObjectiveC.selector("getRed:green:blue:alpha:"), red, green, blue, alpha);
        // Color's float constructor throws for components outside 0 to 1, which clamp prevents.
        return new Color(clamp(red.getDouble(0)), clamp(green.getDouble(0)), clamp(blue.getDouble(0)), clamp(alpha.getDouble(0)));
    }

    private static float clamp(double component) {
        // For example, 1.02 becomes 1.0 and -0.01 becomes 0.0.
        return (float) Math.max(0.0, Math.min(1.0, component));
    }
}
