package com.fm.core.enums;

/**
 * Video player implementation chosen by the build on Linux.
 */
public enum VideoPlayerTypeInLinux {
    // VideoPlayer, JavaFX media in this process
    JFX_VIDEO_PLAYER,
    // VLCVideoPlayerSP, libVLC in separate player processes
    VLC_VIDEO_PLAYER_SEPAR_THREADS
}
