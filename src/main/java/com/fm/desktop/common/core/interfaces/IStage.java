/*
 * Window operations for stages. All of them except getWindowSize and getWindowCoords match public
 * javafx.stage.Stage methods, so a Stage subclass only has to add those two, which return PointFM
 * values.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.libcore4all.core.PointFM;

public interface IStage {

    boolean isIconified();

    void setIconified(boolean value);

    void setMaximized(boolean maximized);

    void toFront();

    void show();

    void hide();

    boolean isShowing();

    PointFM getWindowSize();

    PointFM getWindowCoords();

    double getWidth();

    double getHeight();

    double getX();

    double getY();

    boolean isFocused();

    void setX(double x);

    void setY(double y);

    void setWidth(double width);

    void setHeight(double height);

}
