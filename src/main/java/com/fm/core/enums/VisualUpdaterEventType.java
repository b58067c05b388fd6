/*
 * Tags visual-updater work by its origin: two node operations, then constants named
 * <class>_<method> after the code that queued the work.
 */
package com.fm.core.enums;

/**
 * Tags a VisualUpdaterEvent with what queued it.
 */
public enum VisualUpdaterEventType {
    MOVE_NODE,
    RESIZE_NODE,
    SPCmdsExecutor_createRunnableByCmd_1,
    SPCmdsExecutor_createRunnableByCmd_2,
    SPCmdsExecutor_createRunnableByCmd_3,
    VLCVideoPlayerSP_prepareWithParamsAfterUrlChecked,
    resizableBackImage_changeBounds,
    vlcVideoPlayer_videoPlayer_onRepaint
}
