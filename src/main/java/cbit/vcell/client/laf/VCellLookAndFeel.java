/*
 * Picks, installs and switches the Swing look and feel, building an ordered list of candidate
 * class names from the operating system and a light or dark choice, then trying each until
 * UIManager accepts one. At startup the static block registers extra look and feels and per-OS
 * load orders, and initializeVCellLookAndFeel puts a remembered theme ahead of that list. Later
 * changes run in a dispatched client task that sets the look and feel, saves the choice and
 * refreshes every window. A generation counter, copied onto each JComponent as a client property,
 * marks which components are current; a hierarchy listener installed on the first refresh queues a
 * refresh for stale components as they become shown. On macOS the native appearance and Aqua tab
 * title colors are kept in step with the theme.
 */
package cbit.vcell.client.laf;

import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.resource.VCellConfiguration;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.jthemedetecor.OsThemeDetector;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.OperatingSystemInfo;
import org.calvotec.util.OperatingSystemInfo.OsType;

public class VCellLookAndFeel {

    private static final Logger lg = LogManager.getLogger(VCellLookAndFeel.class);

    private static final OperatingSystemInfo osInfo = OperatingSystemInfo.getInstance();
    /**
     * Reports whether the operating system is in dark mode; used whenever no theme choice has been
     * remembered.
     */
    private static final OsThemeDetector themeDetector = OsThemeDetector.getDetector();

    /**
     * Theme display names to try, in order, per OS; entries exist for WINDOWS, MAC and LINUX.
     * Names must match installed look and feel names, except _DEFAULT_SYSTEM, which is resolved to
     * the system class name in getLookAndFeelClassNamesToTry.
     */
    private static final Map<OsType, String[]> osLightLookAndFeelLoadOrder = new EnumMap<>(OsType.class);
    private static final Map<OsType, String[]> osDarkLookAndFeelLoadOrder = new EnumMap<>(OsType.class);

    /**
     * Both keys are written together by switchLookAndFeel, and isStartingDark trusts the dark flag
     * only when both hold a value.
     */
    private static final String SAVED_THEME_KEY = "vcell.client.theme";
    private static final String SAVED_THEME_IS_DARK_KEY = "vcell.client.theme.dark";

    private static final String _DEFAULT_SYSTEM = "_Default System";
    private static final String METAL_BUILT_IN = "Metal";

    private static final String FLAT_INTELLIJ_LAF_LIGHT = "Flat Modern (Light)";
    private static final String FLAT_INTELLIJ_LAF_DARK = "Flat Modern (Dark)";

    private static final String NIMBUS_BUILT_IN = "Nimbus";
    private static final String NIMBUS_DARK_LAF = "Nimbus Stormy";

    private static final String DARK_AQUA_LAF = "Mac OSX Dark";
    /**
     * Column classes whose non-UIResource default table renderers are saved before a tree UI
     * update and put back afterwards.
     */
    private static final Class<?>[] SYNTH_RENDERED_CLASSES = {
        Object.class, Number.class, Double.class, Float.class, Date.class, Icon.class, ImageIcon.class, Boolean.class};

    // Generation counter; each component keeps the generation it was last refreshed in as a client property.
    private static int lookAndFeelGeneration = 0;
    /**
     * Key of the client property holding the Integer generation a component was last refreshed in.
     */
    private static final String LOOK_AND_FEEL_GENERATION = "VCellLookAndFeel.generation";
    /**
     * True from when a stale-component refresh is queued until it starts running, so a burst of
     * hierarchy events queues at most one invokeLater.
     */
    private static boolean refreshPending = false;

    static {

        // Runs first so the system properties are in place before any look and feel is installed
        // or set.
        setPlatformProperties();

        // Let the fonts follow look and feel changes, starting with the first one.
        VCellFonts.followThemes();

        // Registering these adds them to UIManager's installed list, which is where
        // getInstalledLookAndFeels finds them by display name.
        UIManager.installLookAndFeel(FLAT_INTELLIJ_LAF_LIGHT, FlatIntelliJLaf.class.getName());
        UIManager.installLookAndFeel(FLAT_INTELLIJ_LAF_DARK, FlatDarculaLaf.class.getName());
        UIManager.installLookAndFeel(NIMBUS_DARK_LAF, DarkNimbusLookAndFeel.class.getName());

        // Dark Aqua is installed only on macOS; elsewhere the name is missing from the installed
        // list and the load order step skips it.
        if (osInfo.isMac()) {
            UIManager.installLookAndFeel(DARK_AQUA_LAF, DarkAquaLookAndFeel.class.getName());
        }

        String[] windowsLightThemeOrder = new String[] {_DEFAULT_SYSTEM, NIMBUS_BUILT_IN, FLAT_INTELLIJ_LAF_LIGHT, METAL_BUILT_IN};
        String[] windowsDarkThemeOrder = new String[] {_DEFAULT_SYSTEM, NIMBUS_DARK_LAF, FLAT_INTELLIJ_LAF_DARK, METAL_BUILT_IN};

        String[] macLightThemeOrder = new String[] {_DEFAULT_SYSTEM, NIMBUS_BUILT_IN, FLAT_INTELLIJ_LAF_LIGHT, METAL_BUILT_IN};
        // Dark on macOS starts with the dark Aqua variant rather than the system look and feel.
        String[] macDarkThemeOrder = new String[] {DARK_AQUA_LAF, NIMBUS_DARK_LAF, FLAT_INTELLIJ_LAF_DARK, METAL_BUILT_IN};

        // Linux tries the flat theme before Nimbus and never uses the system look and feel.
        String[] linuxLightThemeOrder = new String[] {FLAT_INTELLIJ_LAF_LIGHT, NIMBUS_BUILT_IN, METAL_BUILT_IN};
        String[] linuxDarkThemeOrder = new String[] {FLAT_INTELLIJ_LAF_DARK, NIMBUS_DARK_LAF, METAL_BUILT_IN};

        osLightLookAndFeelLoadOrder.put(OsType.WINDOWS, windowsLightThemeOrder);
        osLightLookAndFeelLoadOrder.put(OsType.MAC, macLightThemeOrder);
        osLightLookAndFeelLoadOrder.put(OsType.LINUX, linuxLightThemeOrder);

        osDarkLookAndFeelLoadOrder.put(OsType.WINDOWS, windowsDarkThemeOrder);
        osDarkLookAndFeelLoadOrder.put(OsType.MAC, macDarkThemeOrder);
        osDarkLookAndFeelLoadOrder.put(OsType.LINUX, linuxDarkThemeOrder);

    }

    /**
     * On Linux, turns on system font antialiasing unless already set; on macOS, enables the screen
     * menu bar and sets the application appearance to the theme expected at startup. Other
     * platforms get no properties.
     */
    public static void setPlatformProperties() {

        // use the system's font antialiasing settings on linux
        if(osInfo.isLinux() && null == System.getProperty("awt.useSystemAAFontSettings")) {
            System.setProperty("awt.useSystemAAFontSettings", "on");
        }

        if (!osInfo.isMac()) {
            return;
        }

        // Use the macOS screen menu bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // Match the application appearance to the theme we expect to start with.
        System.setProperty("apple.awt.application.appearance", isStartingDark() ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua");
    }

    /**
     * Uses the saved dark flag only when a theme name is saved as well; otherwise asks the OS. For
     * example, saved theme "Nimbus" with flag "true" gives true, while a saved flag without a
     * theme falls back to the detector.
     */
    private static boolean isStartingDark() {
        String savedIsDark = getSavedValue(SAVED_THEME_IS_DARK_KEY);
        return null != getSavedValue(SAVED_THEME_KEY) && null != savedIsDark
                ? Boolean.parseBoolean(savedIsDark) : themeDetector.isDark();
    }

    /**
     * Any exception while reading is logged and turned into null, so callers treat an unreadable
     * configuration the same as nothing saved.
     */
    static String getSavedValue(String key) {
        try {
            return VCellConfiguration.getValue(key, null);
        } catch (Exception e) {
            lg.warn("Could not read {} from the VCell configuration", key, e);
            return null;
        }
    }

    /**
     * Failures are logged rather than thrown, so a theme change still completes when its choice
     * can't be stored.
     */
    static void saveValue(String key, String value) {
        try {
            VCellConfiguration.putValue(key, value);
        } catch (Exception e) {
            lg.warn("Could not save {} to the VCell configuration", key, e);
        }
    }

    /**
     * The supplier given to VCellColors.themeColor falls back to white when the current look and
     * feel defines no List.background.
     */
    public static Color getContentBackground() {
        return VCellColors.themeColor(() -> {
            Color listBackground = UIManager.getColor("List.background");
            return null == listBackground ? Color.white : listBackground;
        });
    }

    /**
     * Candidate list is the remembered theme's class first, if that theme is still installed, then
     * the OS load order for the chosen darkness, ending with the cross-platform class.
     */
    public static void initializeVCellLookAndFeel() {

        lg.info("Operating system:  {}", osInfo.getOsType());

        String lookAndFeelAtStartup = UIManager.getLookAndFeel().getName();
        lg.info("About to set the look and feel.  Before setting, we're using: {}", lookAndFeelAtStartup);

        List<String> lookAndFeelTypes = new ArrayList<>();

        String savedTheme = getSavedValue(SAVED_THEME_KEY);
        // A saved name with no installed match adds nothing and is logged, and the darkness then
        // follows the OS.
        LookAndFeelInfo savedInfo = getInstalledLookAndFeels().get(savedTheme);
        if (null != savedInfo) {
            lookAndFeelTypes.add(savedInfo.getClassName());
        } else if (null != savedTheme) {
            lg.info("Remembered theme {} is not available here; following the system", savedTheme);
        }

        // With a valid remembered theme the fallbacks match its saved darkness, else the OS theme
        // decides both.
        boolean dark = null != savedInfo ? isStartingDark() : themeDetector.isDark();
        lookAndFeelTypes.addAll(getLookAndFeelClassNamesToTry(dark));

        // Tell the Mac the expected appearance before setting the look and feel.
        if (osInfo.isMac()) {
            MacOSAppearance.setDarkOnEventThread(dark);
        }

        // The result is ignored here because the last candidate is the cross-platform look and
        // feel.
        setFirstAvailableLookAndFeel(lookAndFeelTypes);

        boolean endedDark = VCellColors.isDarkTheme();
        if (osInfo.isMac()) {
            // Falling back past the remembered theme can land on a theme of the other darkness, so
            // the native appearance is corrected to what was actually set.
            if (endedDark != dark) {
                // The look and feel that got set has a different appearance than expected; follow it.
                MacOSAppearance.setDarkOnEventThread(endedDark);
            }
            matchAquaTabTitles(endedDark);
        }
        lg.info("After setting, we're using: {}", UIManager.getLookAndFeel().getName());
    }

    // The requester is the component the change task is dispatched from.
    public static void changeVCellLookAndFeel(Component requester, LookAndFeelInfo lafInfo) {
        // A null choice is ignored and nothing is dispatched.
        if (null == lafInfo) {
            return;
        }
        // Only the chosen class is tried, with no fallbacks, and its display name is what gets
        // remembered.
        switchLookAndFeel(requester, List.of(lafInfo.getClassName()), lafInfo.getName());
    }

    public static void followSystemLookAndFeel(Component requester) {
        // Passing null as the theme to remember writes null to both saved keys instead of a theme
        // name.
        switchLookAndFeel(requester, getLookAndFeelClassNamesToTry(themeDetector.isDark()), null);
    }

    private static void switchLookAndFeel(Component requester, List<String> lookAndFeelTypes, String themeToRemember) {
        AsynchClientTask changeTask = new AsynchClientTask("Change LookAndFeel", 3) {
            @Override
            public void run(Hashtable<String, Object> hashTable) throws Exception {

                // Throwing lets the dispatcher report the failure; nothing has been saved or
                // refreshed by then.
                if (!setFirstAvailableLookAndFeel(lookAndFeelTypes)) {
                    throw new UnsupportedLookAndFeelException("Could not set the theme: " + lookAndFeelTypes);
                }

                saveValue(SAVED_THEME_KEY, themeToRemember);
                // The dark flag is taken from the look and feel that was actually set, and only
                // when a named theme is remembered.
                saveValue(SAVED_THEME_IS_DARK_KEY, null == themeToRemember ? null : Boolean.toString(VCellColors.isDarkTheme()));

                if (osInfo.isMac()) {
                    performAdditionalMacSetup();
                }

                // Runs after the Mac setup so the Aqua tab colors are already in the defaults when
                // components reinstall their UIs.
                VCellLookAndFeel.refreshAllWindows();

                if (osInfo.isMac()) {
                    MacOSAppearance.setWindowsDark(VCellColors.isDarkTheme());
                }
            }

            // Sets the macOS appearance and Aqua tab colors from the darkness of the look and feel
            // just installed.
            private static void performAdditionalMacSetup() {

                boolean dark = VCellColors.isDarkTheme();

                MacOSAppearance.setDark(dark);

                matchAquaTabTitles(dark);
            }
        };

        ClientTaskDispatcher.dispatch(requester, new Hashtable<String, Object>(), new AsynchClientTask[] {changeTask});
    }

    // Make Aqua's tab titles readable in the current appearance.
    private static void matchAquaTabTitles(boolean dark) {
        // Only the Aqua look and feel is touched; any other look and feel returns unchanged.
        if (!"Aqua".equals(UIManager.getLookAndFeel().getID())) {
            return;
        }
        // Wrapped as ColorUIResource so the colors count as look and feel defaults rather than
        // values set by the application.
        Color tabTitle = new ColorUIResource(dark ? Color.white : Color.black);
        // These are the current look and feel's own defaults, so they are replaced by the next
        // setLookAndFeel; that is why this runs after every set on macOS.
        UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
        uiDefaults.put("TabbedPane.selectedTabTitleNormalColor", tabTitle);
        uiDefaults.put("TabbedPane.focus", tabTitle);
    }

    /**
     * Sets the current look and feel's class again so its defaults are rebuilt; a failure is only
     * logged and the existing look and feel stays.
     */
    static void reinstallLookAndFeel() {
        String current = UIManager.getLookAndFeel().getClass().getName();
        if (!setFirstAvailableLookAndFeel(List.of(current))) {
            lg.warn("Could not reinstall {} for a font size change", current);
        }
    }

    // The act of refreshing marks every component current, so this is the only place we increment the generation.
    static void refreshAllWindows() {
        // The first refresh installs the listener that refreshes stale components as they are shown.
        if (0 == lookAndFeelGeneration++) {
            Toolkit.getDefaultToolkit().addAWTEventListener(VCellLookAndFeel::refreshIfStale, HierarchyEvent.HIERARCHY_EVENT_MASK);
        }
        for (Window w : Window.getWindows()) {
            // Update every tree and then mark every component current.
            updateTreeUI(w);
            markCurrent(w);
        }
    }

    /**
     * Only showing changes count; a stale JComponent that is now showing triggers one deferred
     * refresh of all showing windows rather than a refresh of itself.
     */
    private static void refreshIfStale(AWTEvent event) {
        if (!refreshPending && event instanceof HierarchyEvent hierarchyEvent) {
            if ((hierarchyEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
                return;
            }
            if (hierarchyEvent.getComponent() instanceof JComponent component && component.isShowing() && isStale(component)) {
                refreshPending = true;
                SwingUtilities.invokeLater(VCellLookAndFeel::refreshStaleComponents);
            }
        }
    }

    // Runs a pending refresh right away instead of waiting for the event queue.
    public static void refreshStaleComponentsIfPending() {
        // Lets a caller apply the queued refresh immediately; a later queued run then finds
        // nothing stale.
        if (refreshPending) {
            refreshStaleComponents();
        }
    }

    private static void refreshStaleComponents() {
        // Cleared before the walk so hierarchy events raised during the refresh can queue another
        // one.
        refreshPending = false;
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                refreshStaleComponents(w);
            }
        }
    }

    // Refresh all the components in a hierarchy with a single call to update the tree.
    private static void refreshStaleComponents(Component component) {
        // A stale JComponent is refreshed with its whole subtree and the walk stops there; a
        // current one is only descended into, since JComponent is also a Container.
        if (component instanceof JComponent jComponent && isStale(jComponent)) {
            updateTreeUI(jComponent);
            markCurrent(jComponent);
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                refreshStaleComponents(child);
            }
        }
    }

    /**
     * Updates every component UI under root while keeping the application's own table renderers,
     * then updates trees again and refreshes fonts.
     */
    private static void updateTreeUI(Component root) {

        // Remember the tables' own default renderers so they can be put back after the update.
        Map<JTable, Map<Class<?>, TableCellRenderer>> ownRenderers = new HashMap<>();
        forEachComponent(root, c -> {
            if (c instanceof JTable table) {
                Map<Class<?>, TableCellRenderer> renderers = new HashMap<>();
                for (Class<?> type : SYNTH_RENDERED_CLASSES) {
                    TableCellRenderer renderer = table.getDefaultRenderer(type);
                    // Null renderers and UIResource renderers belong to the look and feel and are
                    // left for the update to replace.
                    if (null == renderer || renderer instanceof UIResource) {
                        continue;
                    }
                    renderers.put(type, renderer);
                }
                ownRenderers.put(table, renderers);
            }
        });

        SwingUtilities.updateComponentTreeUI(root);

        ownRenderers.forEach( (table, renderers) -> {
            renderers.forEach((type, renderer) -> {
                // A renderer is set back only when the update replaced it.
                if (table.getDefaultRenderer(type) != renderer) {
                    table.setDefaultRenderer(type, renderer);
                }
            });
        });

        // Update each tree once more after the whole hierarchy has been updated.
        forEachComponent(root, c -> {
            if (c instanceof JTree tree) {
                tree.updateUI();
            }
        });

        // Fonts are refreshed last, after all of the updates above.
        VCellFonts.refresh(root);
    }

    /**
     * Visits the component and then its children depth first; a JMenu's items live in its popup
     * menu, so getMenuComponents is used to reach them.
     */
    static void forEachComponent(Component component, Consumer<Component> action) {
        action.accept(component);
        if (component instanceof Container container) {
            Component[] children = container instanceof JMenu menu ? menu.getMenuComponents() : container.getComponents();
            for (Component child : children) {
                forEachComponent(child, action);
            }
        }
    }

    private static boolean isStale(JComponent component) {
        // A component that was never marked has no property, and null never equals the Integer, so
        // it counts as stale.
        return !Integer.valueOf(lookAndFeelGeneration).equals(component.getClientProperty(LOOK_AND_FEEL_GENERATION));
    }

    private static void markCurrent(Component component) {
        forEachComponent(component, c -> {
            if (c instanceof JComponent jComponent) {
                // Every JComponent in the subtree, menu items included, gets the current
                // generation, so later SHOWING_CHANGED events for them do nothing.
                jComponent.putClientProperty(LOOK_AND_FEEL_GENERATION, lookAndFeelGeneration);
            }
        });
    }

    /**
     * Turns the OS load order into class names, skipping names that aren't installed. For dark on
     * Linux this yields the Darcula, DarkNimbus and Metal classes followed by the cross-platform
     * class, which may repeat Metal; repeats are harmless because trying stops at the first
     * success.
     */
    private static List<String> getLookAndFeelClassNamesToTry(boolean dark) {

        Map<String, LookAndFeelInfo> lookAndFeels = getInstalledLookAndFeels();
        Map<OsType, String[]> loadOrder = dark ? osDarkLookAndFeelLoadOrder : osLightLookAndFeelLoadOrder;

        List<String> classNames = new ArrayList<>();
        for (String themeToLoad : loadOrder.get(osInfo.getOsType())) {

            if (_DEFAULT_SYSTEM.equals(themeToLoad)) {
                classNames.add(UIManager.getSystemLookAndFeelClassName());
            } else if (lookAndFeels.containsKey(themeToLoad)) {
                classNames.add(lookAndFeels.get(themeToLoad).getClassName());
            }
        }

        // putting it last in the load order ensures that at least one L and F is configured for this session.
        classNames.add(UIManager.getCrossPlatformLookAndFeelClassName());

        return classNames;
    }

    private static Map<String, LookAndFeelInfo> getInstalledLookAndFeels() {
        // Installed look and feels keyed by display name; if two share a name, the first one
        // listed is kept.
        return Arrays.stream(UIManager.getInstalledLookAndFeels()).collect(Collectors.toMap(
                LookAndFeelInfo::getName, Function.identity(), (first, second) -> first));
    }

    /**
     * Returns true as soon as one class is accepted; false only when every candidate failed, and
     * an empty list also gives false.
     */
    private static boolean setFirstAvailableLookAndFeel(List<String> lookAndFeelTypes) {
        for (String lookAndFeelType : lookAndFeelTypes) {
            try {
                UIManager.setLookAndFeel(lookAndFeelType);
                return true;
            } catch (Exception e) {
                // Don't throw - catch any exceptions thrown by UIManager.setLookAndFeel and keep trying.
                lg.warn("Error while setting look and feel {}, trying the next:", lookAndFeelType, e);
            }
        }
        return false;
    }

    /**
     * Orders look and feels by display name using String.compareTo, which is case-sensitive, so
     * names starting in uppercase sort before lowercase ones.
     */
    public static class LookAndFeelComparator implements Comparator<LookAndFeelInfo> {
        // Provide more specific message than NullPointerException.
        @Override
        public int compare(LookAndFeelInfo o1, LookAndFeelInfo o2) {
            if (null == o1) {
                throw new NullPointerException("first argument is null");
            }
            if (null == o2) {
                throw new NullPointerException("second argument is null");
            }
            String s1 = o1.getName();
            if (null == s1) {
                throw new NullPointerException("firstArgument::getName is null");
            }
            String s2 = o2.getName();
            if (null == s2) {
                throw new NullPointerException("secondArgument::getName is null");
            }
            return s1.compareTo(s2);
        }
    }
}
