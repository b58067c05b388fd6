/*
 * Drives the no-net-clients design, which is built around a separate limited-function stage. It
 * creates, shows and closes that stage, and forwards place id, statuses, alerts, player position
 * and player info to it. It also moves the view between the expanded manage pane, the collapsed
 * overview and the tray, toggles the stage in the dock panel, and holds the video-window state.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.core.Alert;
import com.fm.core.MainViewPlayerInfo;
import com.fm.core.MainViewStatusInfo;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.desktop.common.core.enums.CircleButtonType;
import com.fm.desktop.common.core.enums.NavigationPaneType;
import com.fm.desktop.common.core.enums.NoNetClientsWindowState;

import java.util.List;

public interface INoNetClientsDesignProvider {

    /**
     * Returns the current limited-function stage; the result before createAndShowLimitedFuncStage
     * or after closeLimitedFuncStage is left to the implementation.
     */
    ILimitedFuncStage getLimitedFuncStage();

    void createAndShowLimitedFuncStage() throws Throwable;

    void closeLimitedFuncStage() throws Throwable;

    void updatePlaceId(String placeId) throws Throwable;

    void updateStatuses(List<MainViewStatusInfo> statuses) throws Throwable;

    void updateAlerts(List<Alert> alerts) throws Throwable;

    void updatePlayerPositionForLimitedFuncStage(long position, long duration) throws Throwable;

    void updatePlayerInfoForLimitedFuncStage(MainViewPlayerInfo playerInfo) throws Throwable;

    void showStageInBackThread(IStage stage) throws Throwable;

    void hideStageInBackThread() throws Throwable;

    void openManageExpandedPane(VisualUpdaterEventType event);

    void openManageExpandedPaneFromLimitedStage() throws Throwable;

    void openManageCollapsedPaneFromLimitedStage() throws Throwable;

    void openCollapsedOverViewPane();

    void updateStyleForInformationCircleButton(final CircleButtonType newCircleButtonType) throws Throwable;

    void hideToTrayFromLimitedStage() throws Throwable;

    void showStageFromTrayInBackThread() throws Throwable;

    void showHideLimitedFuncStageInDockPanel(boolean showEvent) throws Throwable;

    void navigateFromSourceToTargetPane(NavigationPaneType source, NavigationPaneType target) throws Throwable;

    String getShortSkinFolder();

    NoNetClientsWindowState getNoNetClientsWindowState();

    /**
     * Changes the video-window state, taking along the visual-updater event behind the change;
     * openManageExpandedPane accepts the same event type.
     */
    void setNoNetClientsWindowState(NoNetClientsWindowState noNetClientsWindowState, VisualUpdaterEventType event) throws Throwable;

}
