/*
 * Drives the simple design around a limited-function stage. It creates, shows, hides and closes
 * that stage, forwards place id, statuses, alerts, player position and player info, and moves
 * between the collapsed overview, the collapsed manage pane and the tray. Unlike
 * INoNetClientsDesignProvider, it has no video-window state, no dock-panel toggle and no way to
 * open the expanded manage pane, and its showStageInBackThread takes no stage argument.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.core.Alert;
import com.fm.core.MainViewPlayerInfo;
import com.fm.core.MainViewStatusInfo;
import com.fm.desktop.common.core.enums.CircleButtonType;
import com.fm.desktop.common.core.enums.NavigationPaneType;

import java.util.List;

public interface ISimpleDesign1Provider {

    ILimitedFuncStage getLimitedFuncStage();

    void createAndShowLimitedFuncStage() throws Throwable;

    void closeLimitedFuncStage() throws Throwable;

    void updatePlaceId(String placeId) throws Throwable;

    void updateStatuses(List<MainViewStatusInfo> statuses) throws Throwable;

    void updateAlerts(List<Alert> alerts) throws Throwable;

    void updatePlayerPositionForLimitedFuncStage(long position, long duration) throws Throwable;

    void updatePlayerInfoForLimitedFuncStage(MainViewPlayerInfo playerInfo) throws Throwable;

    void showStageInBackThread() throws Throwable;

    void hideStageInBackThread() throws Throwable;

    void showStageFromTrayInBackThread() throws Throwable;

    void openManageCollapsedPaneFromLimitedStage() throws Throwable;

    void openCollapsedOverViewPane();

    void updateStyleForInformationCircleButton(CircleButtonType newCircleButtonType) throws Throwable;

    void hideToTrayFromLimitedStage() throws Throwable;

    void navigateFromSourceToTargetPane(NavigationPaneType source, NavigationPaneType target) throws Throwable;

    String getShortSkinFolder();

}
