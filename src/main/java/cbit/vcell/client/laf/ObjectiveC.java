package cbit.vcell.client.laf;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Access to the Objective-C runtime through JNA, for reading and driving native macOS objects.
 *
 * objc_msgSend is variadic in the C runtime; each use here goes through one of the fixed-arity
 * declarations below.
 */
final class ObjectiveC {

    interface Runtime extends Library {
        Pointer objc_getClass(String name);
        Pointer sel_registerName(String selector);
        Pointer objc_msgSend(Pointer receiver, Pointer selector);
        /**
         * JNA passes the Java String as a NUL-terminated C string.
         */
        Pointer objc_msgSend(Pointer receiver, Pointer selector, String argument);
        Pointer objc_msgSend(Pointer receiver, Pointer selector, Pointer argument);
        /**
         * This overload serves performSelectorOnMainThread:withObject:waitUntilDone:, with the
         * boolean as the final BOOL.
         */
        void objc_msgSend(Pointer receiver, Pointer selector, Pointer performedSelector, Pointer withObject, boolean waitUntilDone);
        // -getRed:green:blue:alpha: writes its four components into the given buffers
        void objc_msgSend(Pointer receiver, Pointer selector, Pointer red, Pointer green, Pointer blue, Pointer alpha);
    }

    /**
     * This is only read and written inside the synchronized runtime().
     */
    private static Runtime runtime = null;

    private ObjectiveC() {
    }

    static synchronized Runtime runtime() {
        if (null == runtime) {
            // loaded on first use
            runtime = Native.load("objc", Runtime.class);
        }
        return runtime;
    }

    static Pointer getClass(String name) {
        return runtime().objc_getClass(name);
    }

    static Pointer selector(String name) {
        return runtime().sel_registerName(name);
    }

    /**
     * This sends a no-argument class method, for example NSColorSpace sRGBColorSpace.
     */
    static Pointer send(String className, String selectorName) {
        return runtime().objc_msgSend(getClass(className), selector(selectorName));
    }

    // the Dark Aqua or Aqua NSAppearance, looked up by name
    static Pointer appearance(boolean dark) {
        // The appearance name is turned into an NSString from the Java string.
        Pointer name = runtime().objc_msgSend(getClass("NSString"),
                                              selector("stringWithUTF8String:"),
                                              dark ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua");
        return runtime().objc_msgSend(getClass("NSAppearance"), selector("appearanceNamed:"), name);
    }

    // sets NSAppearance's current appearance
    static void setCurrentAppearance(Pointer appearance) {
        runtime().objc_msgSend(getClass("NSAppearance"), selector("setCurrentAppearance:"), appearance);
    }

    static Pointer currentAppearance() {
        return send("NSAppearance", "currentAppearance");
    }

}
