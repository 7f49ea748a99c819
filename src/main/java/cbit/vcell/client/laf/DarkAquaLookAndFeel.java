package cbit.vcell.client.laf;

import java.awt.Color;
import java.util.Map;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The macOS Aqua look in the Dark Aqua appearance: the system's own look, created by name so
 * that nothing here refers to Apple's classes, with the application switched to Dark Aqua and
 * the main colours taken from the system's dark semantic colours. Supported only on a Mac.
 */
public class DarkAquaLookAndFeel extends LookAndFeel {

	private static final Logger lg = LogManager.getLogger(DarkAquaLookAndFeel.class);

	/** The semantic colours read, and the defaults each one sets. */
	private static final Map<String, String[]> SEMANTIC_KEYS = Map.of(
		"windowBackgroundColor", new String[] {"Panel.background", "control", "MenuBar.background"},
		"controlBackgroundColor", new String[] {"Table.background", "List.background", "Tree.background",
			"TextArea.background", "TextField.background", "EditorPane.background", "TextPane.background"},
		"labelColor", new String[] {"Label.foreground", "Panel.foreground", "Table.foreground",
			"List.foreground", "Tree.textForeground", "TextArea.foreground", "TextField.foreground"},
		"selectedContentBackgroundColor", new String[] {"Table.selectionBackground", "List.selectionBackground",
			"Tree.selectionBackground"},
		"gridColor", new String[] {"Table.gridColor"});

	/** The system's Aqua look; null where there is none. */
	private final LookAndFeel aqua;

	public DarkAquaLookAndFeel() {
		LookAndFeel system = null;
		try {
			system = UIManager.createLookAndFeel("Mac OS X");
		} catch (UnsupportedLookAndFeelException e) {
			lg.debug("No Aqua look here", e);
		}
		aqua = system;
	}

	@Override
	public String getName() {
		return "Mac OSX Dark";
	}

	@Override
	public String getID() {
		return "Aqua";
	}

	@Override
	public String getDescription() {
		return "The macOS look in the Dark Aqua appearance";
	}

	@Override
	public boolean isNativeLookAndFeel() {
		return true;
	}

	@Override
	public boolean isSupportedLookAndFeel() {
		return aqua != null && aqua.isSupportedLookAndFeel();
	}

	@Override
	public void initialize() {
		// The appearance is set first, so that Aqua reads its colours in the dark.
		MacOSAppearance.setDarkOnEventThread(true);
		aqua.initialize();
	}

	@Override
	public void uninitialize() {
		aqua.uninitialize();
	}

	@Override
	public UIDefaults getDefaults() {
		UIDefaults defaults = aqua.getDefaults();
		Map<String, Color> colors = MacOSSemanticColors.read(true, SEMANTIC_KEYS.keySet().toArray(new String[0]));
		colors.forEach((name, color) -> {
			for (String key : SEMANTIC_KEYS.get(name)) {
				defaults.put(key, new ColorUIResource(color));
			}
		});
		return defaults;
	}
}
