/*
 * Jackson-mapped bean with public fields; containsTime is its only logic.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A time window of a track: from startMsec, durationMsec long.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaSegment {

    public String url;
    public long startMsec;
    public long durationMsec;

    public MediaSegment() {
    }

    public MediaSegment(String url, long startMsec, long durationMsec) {
        this.url = url;
        this.startMsec = startMsec;
        this.durationMsec = durationMsec;
    }

    /**
     * Both ends are inclusive, so the position at the very end of the track still belongs to it.
     */
    public boolean containsTime(long positionMs) {
        // With start 1000 and duration 500, positions 1000 and 1500 are inside, while 999 and 1501
        // are outside.
        return positionMs >= startMsec && positionMs <= startMsec + durationMsec;
    }
}
