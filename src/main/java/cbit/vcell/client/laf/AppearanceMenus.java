package cbit.vcell.client.laf;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The appearance items of a window's Window menu: the theme, following the system's theme, the
 * font size and the font. Each choice acts through {@link VCellLookAndFeel} or {@link VCellFonts}
 * on behalf of the window the menu belongs to.
 */
public final class AppearanceMenus {

	private AppearanceMenus() {
	}

	/** The appearance items for the given window's Window menu. */
	public static JMenuItem[] create(Component window) {
		JMenu theme = new JMenu("Theme");
		theme.setName("ThemeMenu");
		onOpen(theme, () -> fillThemes(theme, window));

		JMenuItem followSystem = new JMenuItem("Follow System Theme");
		followSystem.setName("FollowSystemThemeMenuItem");
		followSystem.addActionListener(e -> VCellLookAndFeel.followSystemLookAndFeel(window));

		JMenu size = new JMenu("Font Size");
		size.setName("FontSizeMenu");
		ButtonGroup sizes = new ButtonGroup();
		for (Float points : VCellFonts.getSizeChoices()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(Math.round(points) + " pt");
			item.addActionListener(e -> VCellFonts.chooseSize(points));
			sizes.add(item);
			size.add(item);
		}
		onOpen(size, () -> {
			List<Float> choices = VCellFonts.getSizeChoices();
			for (int i = 0; i < choices.size(); i++) {
				((JRadioButtonMenuItem) size.getMenuComponent(i)).setSelected(choices.get(i) == VCellFonts.getSize());
			}
		});

		JMenuItem font = new JMenuItem("Font...");
		font.setName("FontMenuItem");
		font.addActionListener(e -> FontChooser.show(window));
		return new JMenuItem[] {theme, followSystem, size, font};
	}

	/** Lists the installed looks by name, ticking the one in use, matched by its class. */
	private static void fillThemes(JMenu theme, Component window) {
		theme.removeAll();
		String current = UIManager.getLookAndFeel().getClass().getName();
		LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
		Arrays.sort(installed, new VCellLookAndFeel.LookAndFeelComparator());
		ButtonGroup group = new ButtonGroup();
		for (LookAndFeelInfo info : installed) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName(), info.getClassName().equals(current));
			item.addActionListener(e -> VCellLookAndFeel.changeVCellLookAndFeel(window, info));
			group.add(item);
			theme.add(item);
		}
	}

	private static void onOpen(JMenu menu, Runnable action) {
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				action.run();
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
	}
}
