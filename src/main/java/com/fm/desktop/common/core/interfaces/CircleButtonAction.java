/*
 * Single-method callback that receives a circle button and a mouse event; it may throw any
 * Throwable, so the caller must handle that.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.desktop.common.controllers.component.CircleButton;

import javafx.scene.input.MouseEvent;

@FunctionalInterface
public interface CircleButtonAction {

    void perform(CircleButton circleButton, MouseEvent event) throws Throwable;

}
