/*
 * Lists the Windows video player choices: JavaFX media, libVLC in this process, or the
 * separate-process libVLC player.
 */
package com.fm.core.enums;

/**
 * Video player implementation chosen by the build on Windows.
 */
public enum VideoPlayerTypeInWin {
    JFX_VIDEO_PLAYER,
    // VlcVideoPlayer, libVLC in this (server) process
    VLC_VIDEO_PLAYER_IN_SERVER_PROCESS,
    VLC_VIDEO_PLAYER_SEPAR_THREADS
}
