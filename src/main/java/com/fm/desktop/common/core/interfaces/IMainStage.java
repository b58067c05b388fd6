package com.fm.desktop.common.core.interfaces;

import javafx.geometry.Rectangle2D;

/**
 * The main window, with its root pane and full-screen state.
 */
public interface IMainStage extends IStage {

    IMainStageRootPane getMainStageRootPane();

    boolean isFullScreenMode();

    // Applied coords (x, y) and size
    void applyCoordsFtSize(Rectangle2D mainWindowCoords);

}
