package com.fm.core.enums;

/**
 * Audio player implementation chosen by the build on Linux.
 */
public enum AudioPlayerTypeInLinux {
    // JFXAudioPlayer, JavaFX media in this process
    JFX_AUDIO_PLAYER,
    // VLCFadelessAudioPlayer, libVLC in this process
    VLC_FADELESS_AUDIO_PLAYER,
    // VLCAudioPlayerSP, libVLC in separate player processes
    VLC_PLAYER_SEPAR_THREADS
}
