package cbit.vcell.client.laf;

import com.formdev.flatlaf.ui.FlatNativeMacLibrary;
import com.sun.jna.Pointer;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Switches the macOS appearance between Aqua and Dark Aqua: for the application, for the current thread,
// for event threads as windows open, and for every displayable window.
final class MacOSAppearance {

    private static final Logger lg = LogManager.getLogger(MacOSAppearance.class);

    // the appearance taken by the last change, for threads it has not been set on yet
    private static Boolean dark = null;
    // the thread the appearance was last set on
    private static Thread setOnThread = null;
    /**
     * This is set once, so only one window listener is ever added.
     */
    private static boolean followingEventThreads = false;

    private MacOSAppearance() {
    }


    // sets the appearance on every displayable window through FlatLaf's native library, if it is loaded
    static void setWindowsDark(boolean dark) {
        // Throwable is caught so that a native library that cannot load or call only logs a
        // warning.
        try {
            if (!FlatNativeMacLibrary.isLoaded()) {
                return;
            }
            String appearanceName = dark ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua";
            for (Window window : Window.getWindows()) {
                if (window.isDisplayable()) {
                    FlatNativeMacLibrary.setWindowAppearance(window, appearanceName);
                }
            }
        } catch (Throwable e) {
            lg.warn("Could not change the macOS window appearances", e);
        }
    }


    // sets the appearance on the event dispatch thread, waiting for it when called from another thread
    static void setDarkOnEventThread(boolean dark) {
        // invokeAndWait throws if called on the dispatch thread itself, so that case calls setDark
        // directly.
        if (EventQueue.isDispatchThread()) {
            setDark(dark);
            return;
        }
        try {
            EventQueue.invokeAndWait(() -> setDark(dark));
        } catch (Exception e) {
            lg.warn("Could not set the macOS appearance on the event thread", e);
        }
    }

    static void setDark(boolean dark) {
        // The value is stored before any native call, so windows opening later get it even if the
        // calls below throw.
        MacOSAppearance.dark = dark;
        followEventThreads();
        try {
            Pointer appearance = ObjectiveC.appearance(dark);
            // the current thread's appearance
            ObjectiveC.setCurrentAppearance(appearance);
            // and the application's, set on the main thread without waiting
            setOnThread = Thread.currentThread();
            Pointer application = ObjectiveC.send("NSApplication", "sharedApplication");
            // With waitUntilDone set to false, this call returns without waiting for the main
            // thread to apply the appearance.
            ObjectiveC.runtime().objc_msgSend(application,
                                              ObjectiveC.selector("performSelectorOnMainThread:withObject:waitUntilDone:"),
                                              ObjectiveC.selector("setAppearance:"),
                                              appearance,
                                              false);
        } catch (Throwable e) {
            lg.warn("Could not change the macOS appearance", e);
        }
    }

    // When a window opens on a thread the appearance was not last set on, set it there too.
    private static synchronized void followEventThreads() {
        if (followingEventThreads) {
            return;
        }
        followingEventThreads = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            // dark stays null until the first setDark, so windows opened before any change are
            // left as they are.
            if (WindowEvent.WINDOW_OPENED != event.getID() || null == dark) {
                return;
            }
            // This thread already has the appearance, so the native calls are skipped.
            if (Thread.currentThread() == setOnThread) {
                return;
            }
            try {
                ObjectiveC.setCurrentAppearance(ObjectiveC.appearance(dark));
                setOnThread = Thread.currentThread();
            } catch (Throwable e) {
                lg.warn("Could not set the macOS appearance on a new event thread", e);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

}
