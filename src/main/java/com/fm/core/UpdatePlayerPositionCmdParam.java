/*
 * Carries the main player's position and the track's duration, both in milliseconds, as plain
 * mutable fields that stay zero until set.
 */
package com.fm.core;

/** Params of the UPDATE_PLAYER_POSITION command: the main player's position and duration. */
public class UpdatePlayerPositionCmdParam {
    private long positionMs;
    private long durationMs;

    public UpdatePlayerPositionCmdParam() {
    }

    public long getPositionMs() {
        return positionMs;
    }

    public void setPositionMs(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }
}
