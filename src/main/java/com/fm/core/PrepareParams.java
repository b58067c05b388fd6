/*
 * Plain mutable bean with public fields, sent to players in JSON and read by
 * PlayerProcessStateDescr.getSegment; unknown JSON properties are ignored, and @JsonIgnore keeps
 * getSegmentsDuration out of the JSON.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.SoundVolTrackType;

import java.util.List;

/**
 * What a player needs to prepare a track. Times are in ms. The players change some fields in
 * place (url, fadeInDelay, mute, ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrepareParams {

    // a local path or an http URL
    public String url;
    public List<MediaSegment> mediaSegments;
    // start position in the track
    public long positionMsec;
    public long fadeInDelay;
    public long fadeInDuration;
    public long fadeOutDelay;
    public long fadeOutDuration;
    public boolean mute;
    public boolean needToPlayOnline;
    public SoundVolTrackType soundVolTrackType;
    public TotalMainQTrack currentTrack;
    // the looped silence track, played when there is nothing else to play
    public boolean silenceTrack;

    public PrepareParams() {
    }

    /**
     * The sum of the segment durations; 0 without segments.
     */
    @JsonIgnore
    public long getSegmentsDuration() {
        // Example: segments of 1000 and 2500 ms give 3500; null or empty mediaSegments give 0.
        long result = 0;
        if (mediaSegments != null) {
            for (MediaSegment segment : mediaSegments) {
                result += segment.durationMsec;
            }
        }
        return result;
    }

    public static boolean isParamsContainsSilenceTrack(PrepareParams params) {
        // A null params counts as no silence track.
        return params != null && params.silenceTrack;
    }
}
