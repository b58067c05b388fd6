/*
 * Entry point to the UI layer, giving access to the main stage, its root pane, a dev-mode flag and
 * the three design providers.
 */
package com.fm.desktop.common.core.interfaces;

public interface IMain {

    IMainStage getIMainStage();

    IMainStageRootPane getIMainStageRootPane();

    boolean isDevMode();

    INetClientsDesignProvider getINetClientsDesignProvider();

    INoNetClientsDesignProvider getINoNetClientsDesignProvider();

    ISimpleDesign1Provider getISimpleDesign1Provider();

}
