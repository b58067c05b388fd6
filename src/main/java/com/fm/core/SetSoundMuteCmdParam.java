/*
 * Holds the single flag of the mute command; the one-argument constructor sets it directly.
 */
package com.fm.core;

/** Params of the SET_MUTE command. */
public class SetSoundMuteCmdParam {
    private boolean mute;

    public SetSoundMuteCmdParam() {
    }

    public SetSoundMuteCmdParam(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
