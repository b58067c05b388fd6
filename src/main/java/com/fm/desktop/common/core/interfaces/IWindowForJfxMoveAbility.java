/*
 * Exposes only a full-screen check, matching the signature of Stage.isFullScreen.
 */
package com.fm.desktop.common.core.interfaces;

public interface IWindowForJfxMoveAbility {

    boolean isFullScreen();

}
