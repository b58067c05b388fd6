/*
 * Design provider for the net-clients layout: it receives place id, status and alert updates and
 * can bring the stage back from the tray.
 */
package com.fm.desktop.common.core.interfaces;

import com.fm.core.Alert;
import com.fm.core.MainViewStatusInfo;

import java.util.List;

public interface INetClientsDesignProvider {

    void updatePlaceId(String placeId) throws Throwable;

    void updateStatuses(List<MainViewStatusInfo> statuses) throws Throwable;

    void updateAlerts(List<Alert> alerts) throws Throwable;

    void showStageFromTrayInBackThread() throws Throwable;

}
