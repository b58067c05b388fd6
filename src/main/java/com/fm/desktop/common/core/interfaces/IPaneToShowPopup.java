/*
 * The pane operations a popup needs: show or remove dialog nodes, test containment, and map screen
 * bounds into local bounds. IMainStageRootPane declares the same six methods but does not extend
 * this interface.
 */
package com.fm.desktop.common.core.interfaces;

import javafx.geometry.Bounds;
import javafx.scene.Node;

public interface IPaneToShowPopup {

    void removeAnyChild(Node child);

    void showDialogPanel(Node node);

    Bounds getLayoutBounds();

    void removeAnyChildByClass(Class childClass);

    Bounds screenToLocal(Bounds screenBounds);

    boolean isContainsChild(Node child);

}
