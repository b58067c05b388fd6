/*
 * Lists the Windows audio player choices: JavaFX media in this process, libVLC in this process, or
 * libVLC in separate player processes.
 */
package com.fm.core.enums;

/**
 * Audio player implementation chosen by the build on Windows; same meaning as AudioPlayerTypeInLinux.
 */
public enum AudioPlayerTypeInWin {
    JFX_AUDIO_PLAYER,
    VLC_FADELESS_AUDIO_PLAYER,
    VLC_PLAYER_SEPAR_THREADS
}
