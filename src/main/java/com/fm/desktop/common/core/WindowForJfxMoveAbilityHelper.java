/*
 * Builds IWindowForJfxMoveAbility instances whose isFullScreen asks either the IMain's main stage
 * or the window holding a given node, answering false whenever that source is missing.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.interfaces.IMainStage;
import com.fm.desktop.common.core.interfaces.IWindowForJfxMoveAbility;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;

import javafx.scene.Parent;
import javafx.stage.Window;

public class WindowForJfxMoveAbilityHelper {
	
	public static IWindowForJfxMoveAbility createInstance(IMain iMain) {
		return new IWindowForJfxMoveAbility() {		
			@Override
			public boolean isFullScreen() {
				boolean result = false;
				// False when iMain or its stage is null.
				if (iMain != null && iMain.getIMainStage() != null) {
					result = iMain.getIMainStage().isFullScreenMode();
				}
				return result;
			}
		};
	}	
	
	public static IWindowForJfxMoveAbility createInstance(Parent nodeOnStage) {
		return new IWindowForJfxMoveAbility() {		
			@Override
			public boolean isFullScreen() {
				boolean result = false;
				// The window is looked up on each call, so the answer follows the node into
				// whatever window holds it. Only a window implementing IMainStage can report full
				// screen.
				Window window = JavaFxUtilsIVWrapper.getInstance().getWindowByComponent(nodeOnStage);
				if (window != null && (window instanceof IMainStage)) {
					result = ((IMainStage) window).isFullScreenMode();
				}
				return result;
			}
		};
	}
}
