/*
 * Static holder for a single IMain: init stores it in a volatile field and getMainWrapper returns
 * it, which is null until init runs.
 */
package com.fm.desktop.common.providers;

import com.fm.desktop.common.core.interfaces.IMain;

public class DesktopProvider {
	private static volatile IMain mainWrapper = null;
	public static final String EXIT_FULLSCREEN_HOTKEY = "CTRL+SHIFT+E"; 
	
	public static void init(IMain mainWrapper) {
		DesktopProvider.mainWrapper = mainWrapper;
	}

	public static IMain getMainWrapper() {
		return mainWrapper;
	}
}
