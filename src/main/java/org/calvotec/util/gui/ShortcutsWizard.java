package org.calvotec.util.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.calvotec.util.OperatingSystemInfo;

/**
 * Binds the common edit shortcuts of a component to its own actions, with the platform's
 * shortcut key: Cmd on a Mac, Ctrl elsewhere.
 */
public class ShortcutsWizard {

	/** The shortcuts a component can take over. */
	public enum Shortcut {
		COPY(KeyEvent.VK_C),
		SELECT_ALL(KeyEvent.VK_A);

		private final int keyCode;

		Shortcut(int keyCode) {
			this.keyCode = keyCode;
		}
	}

	/** The action key under which an action keeps the input map condition it is bound in. */
	private static final String CONDITION = "ShortcutsWizard.condition";

	private final JComponent component;

	public ShortcutsWizard(JComponent component) {
		this.component = component;
	}

	/** The shortcut's key with the platform's shortcut modifier. */
	public static KeyStroke keyStrokeFor(Shortcut shortcut) {
		int modifier = OperatingSystemInfo.getInstance().isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
		return KeyStroke.getKeyStroke(shortcut.keyCode, modifier);
	}

	/**
	 * An action that runs the listener.
	 *
	 * @param condition the input map the action is bound in: {@link JComponent#WHEN_FOCUSED},
	 *        {@link JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT} or
	 *        {@link JComponent#WHEN_IN_FOCUSED_WINDOW}
	 */
	public Action createAction(String name, int condition, ActionListener listener) {
		Action action = new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent event) {
				listener.actionPerformed(event);
			}
		};
		action.putValue(CONDITION, condition);
		return action;
	}

	/** Binds Copy to the action. */
	public void configureCopy(Action action) {
		bind(Shortcut.COPY, action);
	}

	/** Binds Select All to the action. */
	public void configureSelectAll(Action action) {
		bind(Shortcut.SELECT_ALL, action);
	}

	private void bind(Shortcut shortcut, Action action) {
		KeyStroke stroke = keyStrokeFor(shortcut);
		action.putValue(Action.ACCELERATOR_KEY, stroke);
		Object key = action.getValue(Action.NAME);
		component.getInputMap((Integer) action.getValue(CONDITION)).put(stroke, key);
		component.getActionMap().put(key, action);
	}
}
