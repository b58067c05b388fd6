/*
 * Adapts an IMainStageRootPane to IPaneToShowPopup by forwarding every call unchanged to the pane
 * given at construction. Popups and dialogs are therefore added to, removed from and measured
 * against that root pane.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.core.interfaces.IMainStageRootPane;
import com.fm.desktop.common.core.interfaces.IPaneToShowPopup;

import javafx.geometry.Bounds;
import javafx.scene.Node;

public class PaneToShowPopupOfMainWnd implements IPaneToShowPopup {

    private IMainStageRootPane iMainStageRootPane;

    /**
     * The pane is not checked, so a null pane makes every forwarded call throw
     * NullPointerException.
     */
    public PaneToShowPopupOfMainWnd(IMainStageRootPane iMainStageRootPane) {
        this.iMainStageRootPane = iMainStageRootPane;
    }

    public IMainStageRootPane getIMainStageRootPane() {
        return iMainStageRootPane;
    }

    @Override
    public void removeAnyChild(Node nodeToDel) {
        getIMainStageRootPane().removeAnyChild(nodeToDel);
    }

    @Override
    public void showDialogPanel(Node dialogPane) {
        getIMainStageRootPane().showDialogPanel(dialogPane);
    }

    @Override
    public Bounds getLayoutBounds() {
        return getIMainStageRootPane().getLayoutBounds();
    }

    @Override
    public void removeAnyChildByClass(Class clazz) {
        // The raw Class is passed through as received, with no check of its own.
        getIMainStageRootPane().removeAnyChildByClass(clazz);
    }

    @Override
    public Bounds screenToLocal(Bounds screenBounds) {
        return getIMainStageRootPane().screenToLocal(screenBounds);
    }

    @Override
    public boolean isContainsChild(Node node) {
        return getIMainStageRootPane().isContainsChild(node);
    }
}
