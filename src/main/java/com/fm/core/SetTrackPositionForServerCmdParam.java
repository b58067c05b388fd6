/*
 * Holds the playback position, in milliseconds, that a player process asks the server to seek to;
 * it is zero until set.
 */
package com.fm.core;

/** Params of the SET_TRACK_POSITION_FOR_SERVER command a player process sends to the server. */
public class SetTrackPositionForServerCmdParam {
    private long positionMs;

    public SetTrackPositionForServerCmdParam() {
    }

    public long getPositionMs() {
        return positionMs;
    }

    public void setPositionMs(long positionMs) {
        this.positionMs = positionMs;
    }
}
