/*
 * Audio manager for the desktop platform whose isMusicActive always returns true without checking
 * any audio state.
 */
package com.fm.desktop.common.wrappers;

import com.fm.lib.platform.Interfaces.AudioManagerWrapper;

public class PlatformAudioManager implements AudioManagerWrapper {
    @Override
    public boolean isMusicActive(){
        return true;
    }
}
