/*
 * Counts created SPPlayers and records when the first one since the last reset was created.
 * resetMe zeroes both values, and equals and hashCode compare both.
 */
package com.fm.desktop.common.core;

import java.util.Objects;

public class SPPlayersCountFtTime {

    private int createdSPPlayersCount = 0;
    private long startTimeMs = 0L;

    public int getCreatedSPPlayersCount() {
        return createdSPPlayersCount;
    }

    public void setCreatedSPPlayersCount(int createdSPPlayersCount) {
        this.createdSPPlayersCount = createdSPPlayersCount;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public void resetMe() {
        this.createdSPPlayersCount = 0;
        this.startTimeMs = 0L;
    }

    /**
     * Only a call made while the start time is zero or less stamps the clock; later calls just
     * count. Example: calls at 1000 and 1500 ms leave a count of 2 and a start of 1000.
     */
    public void updateValuesAfterSPPlayerCreating() {
        this.createdSPPlayersCount++;
        if (this.startTimeMs <= 0L) {
            this.startTimeMs = System.currentTimeMillis();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SPPlayersCountFtTime)) return false;
        SPPlayersCountFtTime that = (SPPlayersCountFtTime) o;
        return createdSPPlayersCount == that.createdSPPlayersCount && startTimeMs == that.startTimeMs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(createdSPPlayersCount, startTimeMs);
    }
}
