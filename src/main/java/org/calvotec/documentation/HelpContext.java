package org.calvotec.documentation;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * How the application raises help: a {@linkplain #setPage page} tag on a component names the
 * help page that belongs to it, and everything else here finds that page from a component or a
 * window:
 *
 * <ul>
 * <li>{@link #pageAround(Component)} looks at a component and its ancestors;</li>
 * <li>{@link #pageWithin(Container)} looks through the visible components of a subtree, and the
 *     {@linkplain #windowHelpButton window-wide button} opens that page;</li>
 * <li>{@link #installShortcut()} makes F1 open the page about the active window, and
 *     {@link #createHelpMenu()} brings the {@link HelpViewer} to the page about the window in
 *     front.</li>
 * </ul>
 *
 * Every action resolves its page when it fires, not when it is built.
 */
public final class HelpContext {

    /**
     * Client-property key for the page supplier. hasPage and pageOf recognise only a Supplier
     * stored under it, so any other value kept here counts as no page.
     */
    private static final String PAGE_PROPERTY = "vcell.helpPage";

    /** The F1 key as a {@link KeyStroke}, for the accelerator the Help menu shows. */
    public static final KeyStroke HELP_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);

    /**
     * Read and set only inside the synchronized installShortcut, so the dispatcher is added at
     * most once however often the Help item is built.
     */
    private static boolean shortcutInstalled = false;

    private HelpContext() {
    }

    /** Names the help page of this component; {@code null} removes it. */
    public static void setPage(JComponent component, String pageId) {
        // A fixed id is wrapped in a supplier so that every page is stored the same way. A null
        // supplier makes putClientProperty drop the key.
        setPage(component, pageId == null ? null : (() -> pageId));
    }

    /**
     * Names the help page of this component by a supplier, evaluated each time help is asked for,
     * so a component whose topic changes with its selection answers with the current page.
     */
    public static void setPage(JComponent component, Supplier<String> pageId) {
        component.putClientProperty(PAGE_PROPERTY, pageId);
    }

    /** Whether this component carries a help page of its own. */
    public static boolean hasPage(JComponent component) {
        // Only the presence of a supplier is checked, not what it yields. A component can answer
        // true here while pageOf gives null.
        return component.getClientProperty(PAGE_PROPERTY) instanceof Supplier;
    }

    /** The page id this component names itself, or {@code null} if it names none. */
    public static String pageOf(Component component) {
        if (component instanceof JComponent jc) {
            if (jc.getClientProperty(PAGE_PROPERTY) instanceof Supplier<?> supplier) {
                Object pageId = supplier.get();
                // A supplier that yields null or a non-string counts as no page, so the searches
                // carry on past this component.
                return pageId instanceof String page ? page : null;
            }
            return null;
        }
        return null;
    }

    /**
     * The page named by a component or its nearest ancestor below its window; null if none names
     * one.
     */
    public static String pageAround(Component component) {
        // Stops below the window, so components of an owner window are never reached from here;
        // pageFor is what follows owners.
        for (Component node = component; node != null && !(node instanceof Window); node = node.getParent()) {
            String pageId = HelpContext.pageOf(node);

            if (pageId != null) {
                return pageId;
            }
        }

        return null;
    }

    /**
     * The first page named by a visible component in this subtree, searched breadth-first; the
     * children of a hidden component are not searched. Null if none names one.
     */
    public static String pageWithin(Container root) {
        Deque<Component> pending = new ArrayDeque<>();
        pending.add( root );

        while (!pending.isEmpty()) {
            Component node = pending.removeFirst();

            // A hidden node is dropped with its whole subtree, so a page tagged inside a hidden
            // tab or card is never offered.
            if (!node.isVisible()) {
                continue;
            }

            String pageId = HelpContext.pageOf(node);

            if (pageId != null) {
                return pageId;
            }

            if (node instanceof Container container) {
                for (Component child : container.getComponents()) {
                    // Children join the back of the queue, so a shallower component wins over a
                    // deeper one. Among siblings the order is that of getComponents.
                    pending.addLast( child );
                }
            }
        }

        return null;
    }

    /** Whether any component in this subtree, visible or not, carries a page of its own. */
    public static boolean hasPageWithin(Container root) {
        Deque<Component> pending = new ArrayDeque<>();
        pending.add( root );

        while (!pending.isEmpty()) {
            Component node = pending.removeFirst();

            // Unlike pageWithin, hidden components count here, and so does a supplier that yields
            // null. The button can therefore exist while pageWithin finds nothing.
            if (node instanceof JComponent jc && HelpContext.hasPage( jc )) {
                return true;
            }

            if (node instanceof Container container) {
                for (Component child : container.getComponents()) {
                    pending.addLast( child );
                }
            }
        }

        return false;
    }

    /**
     * The page concerning a window: the first page found within it, else within its owner, and so
     * on up the chain of owners.
     */
    public static String pageFor(Window window) {
        // A dialog whose own components name no page falls back to the page of the window that
        // owns it, then to that window's owner.
        for (Window node = window; node != null; node = node.getOwner()) {
            // A root pane container is searched from its root pane, which holds its content and
            // menu bar. Any other window is searched from itself.
            Container root = node instanceof RootPaneContainer rootContainer ? rootContainer.getRootPane() : node;
            String pageId = HelpContext.pageWithin(root);

            if (pageId != null) {
                return pageId;
            }
        }

        return null;
    }

    /**
     * The button that opens whatever page is found within this content, or null if no component
     * in it carries a page.
     */
    public static HelpButton windowHelpButton(Container content) {
        // Checked once, when the button is built. A page tagged on the content later does not make
        // a button appear.
        if (!HelpContext.hasPageWithin(content)) {
            return null;
        }

        HelpButton button = HelpButton.forPage(
                "WindowHelp",
                "this window",
                () -> HelpContext.pageWithin(content));
        button.setLeadingGap( 4 );
        return button;
    }

    /**
     * Brings the help window to the page that concerns a window, or opens the help without a page
     * when none is found.
     */
    public static void showHelpFor(Window window) {
        // A null window, as when no window of this application is active, opens the help without a
        // page.
        String pageId = window == null ? null : HelpContext.pageFor(window);

        if (pageId == null) {
            HelpViewer.showHelp();
        } else {
            HelpViewer.showHelp( pageId );
        }
    }

    /** Brings the help window to the page about the window in front. */
    public static void showHelpForActiveWindow() {
        HelpContext.showHelpFor( KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() );
    }

    /**
     * The window the menu item was chosen in, or the active window when the item belongs to no
     * window, or when the active window is that window or one it owns.
     */
    static Window windowFor(JMenuItem item) {
        Window menuWindow = null;

        // Follows a popup menu's invoker rather than its parent, since a popup is not inside the
        // menu's window. This leads from a submenu back through its menus to the window of the
        // menu bar.
        for (Component node = item; node != null; ) {
            if (node instanceof Window window) {
                menuWindow = window;
                break;
            }

            node = node instanceof JPopupMenu popup ? popup.getInvoker() : node.getParent();
        }

        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (menuWindow == null) {
            return active;
        }

        // When the active window is the menu's window or one it owns, such as a dialog opened from
        // that frame, the active window is the more specific one and gets the help.
        for (Window node = active; node != null; node = node.getOwner()) {
            if (node == menuWindow) {
                return active;
            }
        }

        return menuWindow;
    }

    /** The "VCell Help" item that opens whatever page concerns the window it is chosen from. */
    public static JMenuItem createHelpMenuItem() {
        // The accelerator only shows F1 on the item. The F1 key itself is handled by the
        // dispatcher installed here.
        HelpContext.installShortcut();

        JMenuItem item = new JMenuItem("VCell Help");
        item.setName("VCellHelpMenuItem");
        item.setAccelerator(HelpContext.HELP_KEY);
        item.getAccessibleContext().setAccessibleDescription("Opens VCell's help at the page about the window in front");
        item.addActionListener( event -> HelpContext.showHelpFor( HelpContext.windowFor( item ) ) );

        return item;
    }

    /** The Help menu, holding the "VCell Help" item. */
    public static JMenu createHelpMenu() {
        JMenu help = new JMenu("Help");
        help.setName("HelpMenu");
        help.add( HelpContext.createHelpMenuItem() );
        return help;
    }

    /**
     * Makes a press of F1 without modifiers open the page concerning the active window. Attached
     * to the keyboard focus manager rather than any one frame, so it works in every window. F1
     * while the help viewer itself is active is left alone. Installed only once.
     */
    public static synchronized void installShortcut() {
        if (shortcutInstalled) {
            return;
        }

        shortcutInstalled = true;

        KeyEventDispatcher dispatcher = event -> {
            // Only the press is handled. The matching typed and released events pass through, so
            // one press opens help once.
            if (event.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            }

            // Any modifier, such as Shift+F1, leaves the key to the focused component.
            if (event.getKeyCode() != KeyEvent.VK_F1 || event.getModifiersEx() != 0) {
                return false;
            }

            Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            // With no active window, or with the help viewer in front, the event goes on
            // unchanged.
            if (window == null || HelpViewer.isHelpWindow( window )) {
                return false;
            }

            HelpContext.showHelpFor(window);
            // Consuming the event and returning true stop its delivery to the focused component.
            // The accelerator on the Help item therefore does not fire a second time.
            event.consume();
            return true;
        };

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
    }
}
