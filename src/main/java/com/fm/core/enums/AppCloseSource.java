/*
 * Lists the three call sites that may ask for an application close or restart.
 */
package com.fm.core.enums;

/**
 * Where an application close or restart was asked for: each constant is named <Class>_<method>
 * after its call site.
 */
public enum AppCloseSource {
    SPAudioPlayerProvider_startNewPlayerIfNeed,
    SPVideoPlayerProvider_startNewPlayerIfNeed,
    trayHelper_closeApplication
}
