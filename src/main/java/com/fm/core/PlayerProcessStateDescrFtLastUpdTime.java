/*
 * Pairs a player process's last state answer with its arrival time in ms as two independent plain
 * fields; setting one never touches the other, so a caller changing both sets them together to
 * keep them consistent.
 */
package com.fm.core;

/**
 * The last state answer of a player process and when it came. A new instance is stale: time 0 and
 * no answer. Callers do the locking.
 */
public class PlayerProcessStateDescrFtLastUpdTime {
    private long lastAnswerTimeMs = 0;
    private PlayerProcessStateDescr playerProcessStateDescr = null;

    public PlayerProcessStateDescrFtLastUpdTime() {
    }

    public long getLastAnswerTimeMs() {
        return lastAnswerTimeMs;
    }

    public void setLastAnswerTimeMs(long lastAnswerTimeMs) {
        this.lastAnswerTimeMs = lastAnswerTimeMs;
    }

    public PlayerProcessStateDescr getPlayerProcessStateDescr() {
        return playerProcessStateDescr;
    }

    public void setPlayerProcessStateDescr(PlayerProcessStateDescr playerProcessStateDescr) {
        this.playerProcessStateDescr = playerProcessStateDescr;
    }
}
