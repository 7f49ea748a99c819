package cbit.vcell.client.laf;

import javax.swing.JMenuBar;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.MenuBarUI;

/**
 * A JMenuBar whose UI is always created from the current look and feel's own defaults,
 * rather than from the UIManager's.
 */
public class NestedMenuBar extends JMenuBar {

    // the look and feel last seen and its defaults
    private static LookAndFeel cachedLookAndFeel = null;
    private static UIDefaults cachedDefaults = null;

    @Override
    public void updateUI() {
        // UI defaults installed in UIManager on top of the look and feel are bypassed.
        setUI((MenuBarUI) getLookAndFeelDefaults().getUI(this));
    }

    private synchronized static UIDefaults getLookAndFeelDefaults() {
        LookAndFeel current = UIManager.getLookAndFeel();
        // The comparison is by identity, so a new instance of the same look and feel class also
        // refreshes the cache.
        if (current != cachedLookAndFeel) {
            // getDefaults() is called again only when the look and feel changes
            cachedLookAndFeel = current;
            cachedDefaults = current.getDefaults();
        }
        return cachedDefaults;
    }

}
