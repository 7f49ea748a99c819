package cbit.vcell.client;

import cbit.vcell.client.desktop.TopLevelWindow;

/**
 * Keeps the child windows of one top-level window.
 */
public class ChildWindowManager {
	private final TopLevelWindow topLevelWindow;

	public ChildWindowManager(TopLevelWindow topLevelWindow) {
		this.topLevelWindow = topLevelWindow;
	}
}
