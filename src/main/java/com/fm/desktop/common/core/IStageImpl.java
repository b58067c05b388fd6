/*
 * Adapts a JavaFX Stage to the IStage interface, so callers can show, hide, move, resize and query
 * a window without depending on Stage directly. createInstance hands the stage to a private
 * builder, which returns an anonymous implementation that forwards every method to the captured
 * stage.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.libcore4all.core.PointFM;

import javafx.stage.Stage;

public class IStageImpl {

    /**
     * Returns null when the stage is null, so callers must check the result.
     */
    public static IStage createInstance( Stage stage ){
        return createIStageFromStage( stage );
    }

    private static IStage createIStageFromStage(Stage stage) {
        IStage result = null;
        if( stage != null ){
            // The stage is captured by reference, so every getter reads the live stage value at
            // the time of the call and every setter changes the stage itself.
            result = new IStage() {
                @Override
                public boolean isIconified() {
                    return stage.isIconified();
                }

                @Override
                public void setIconified(boolean newVal) {
                    stage.setIconified( newVal );
                }

                @Override
                public void setMaximized(boolean newVal) {
                    stage.setMaximized(newVal);
                }

                @Override
                public void toFront() {
                    stage.toFront();
                }

                @Override
                public void show() {
                    stage.show();
                }

                @Override
                public void hide() {
                    stage.hide();
                }

                @Override
                public boolean isShowing() {
                    return stage.isShowing();
                }

                @Override
                public PointFM getWindowSize() {
                    // Builds a new PointFM from width and height on each call; it is a snapshot
                    // and does not follow later resizes.
                    return new PointFM( stage.getWidth(), stage.getHeight() );
                }

                @Override
                public PointFM getWindowCoords() {
                    // Same pattern as the size, using the stage's x and y position.
                    return new PointFM( stage.getX(), stage.getY() );
                }

                @Override
                public double getWidth() {
                    return stage.getWidth();
                }

                @Override
                public double getHeight() {
                    return stage.getHeight();
                }

                @Override
                public double getX() {
                    return stage.getX();
                }

                @Override
                public double getY() {
                    return stage.getY();
                }

                @Override
                public boolean isFocused() {
                    return stage.isFocused();
                }

                @Override
                public void setX(double newX) {
                    stage.setX( newX );
                }

                @Override
                public void setY(double newY) {
                    stage.setY( newY );
                }

                @Override
                public void setWidth(double newWidth) {
                    stage.setWidth( newWidth );
                }

                @Override
                public void setHeight(double newHeight) {
                    stage.setHeight( newHeight );
                }
            };
        }

        return result;
    }
}
