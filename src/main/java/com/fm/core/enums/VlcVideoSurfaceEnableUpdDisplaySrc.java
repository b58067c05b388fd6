/*
 * Names the two call sites that switch display updates of the VLC video surface.
 */
package com.fm.core.enums;

/**
 * Tags the source of a change of the VLC video surface display gate.
 */
public enum VlcVideoSurfaceEnableUpdDisplaySrc {
    VideoPlayerPaneVlc_createAttachVideoSurfaceRunnable,
    VideoPlayerPaneVlc_startResize
}
