/*
 * Operations on the main window's root pane. They add and remove child nodes such as dialog
 * panels, convert screen bounds to local bounds, and switch between the expanded manage pane and
 * the collapsed overview. They also push place id, statuses and alerts into the view and navigate
 * between panes.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.core.Alert;
import com.fm.core.MainViewStatusInfo;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.desktop.common.core.enums.CircleButtonType;
import com.fm.desktop.common.core.enums.NavigationPaneType;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;

public interface IMainStageRootPane {

    void removeAnyChild(Node child);

    void showDialogPanel(Node node);

    boolean isContainsChild(Node child);

    Bounds getLayoutBounds();

    void removeAnyChildByClass(Class childClass);

    Bounds screenToLocal(Bounds screenBounds);

    void openManageExpandedPane(VisualUpdaterEventType event);

    void openCollapsedOverViewPane();

    /**
     * Changes the information button's look to the style class that the given CircleButtonType
     * carries.
     */
    void updateStyleForInformationCircleButton(final CircleButtonType newCircleButtonType) throws Throwable;

    void updateAlerts(List<Alert> alerts);

    void updatePlaceId(String placeId) throws Throwable;

    void updateStatuses(List<MainViewStatusInfo> statuses);

    void navigateFromSourceToTargetPane(NavigationPaneType source, NavigationPaneType target) throws Throwable;

    void setEnableUpdateDisplayOfMainStageState(boolean enable) throws Throwable;

}
