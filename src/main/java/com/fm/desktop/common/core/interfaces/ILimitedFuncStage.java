/*
 * A stage that, on top of the window operations of IStage, shows player position, duration and
 * player info, and can be shown or hidden in the dock panel.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.core.MainViewPlayerInfo;

public interface ILimitedFuncStage extends IStage {

    void updatePlayerPosition(long position, long duration) throws Throwable;

    void updatePlayerInfo(MainViewPlayerInfo playerInfo) throws Throwable;

    void showHideStageInDockPanel(boolean show) throws Throwable;

}
