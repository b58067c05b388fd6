/*
 * Carries the params of one PREPARE_NEXT_TRACK_FT_PAUSE command as a Jackson-friendly bean, with a
 * no-arg constructor and getter/setter pairs, holding the PrepareParams to load plus a volume and
 * the streaming settings.
 */
package com.fm.core;

import com.fm.core.enums.StreamType;

/** Params of the PREPARE_NEXT_TRACK_FT_PAUSE command: the track is loaded paused at this volume. */
public class PrepareNextTrackFtPauseCmdParam {
    private PrepareParams prepareParams;
    private float volume;
    /**
     * streamType and streamPort are kept as given; nothing here checks them against streamingMode,
     * and streamPort is held as text, not a number.
     */
    private boolean streamingMode;
    private StreamType streamType;
    private String streamPort;

    public PrepareNextTrackFtPauseCmdParam() {
    }

    public PrepareParams getPrepareParams() {
        return prepareParams;
    }

    public void setPrepareParams(PrepareParams prepareParams) {
        this.prepareParams = prepareParams;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public boolean isStreamingMode() {
        return streamingMode;
    }

    public void setStreamingMode(boolean streamingMode) {
        this.streamingMode = streamingMode;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public String getStreamPort() {
        return streamPort;
    }

    public void setStreamPort(String streamPort) {
        this.streamPort = streamPort;
    }
}
