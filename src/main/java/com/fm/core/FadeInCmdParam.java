/*
 * Bean with a no-arg constructor and setters for deserialization, plus an all-fields constructor
 * that the factory uses. One float serves all three commands: the factory passes the start volume
 * for FADE_IN, the end volume for FADE_OUT and the start opacity for FADE_IN_OPACITY.
 */
package com.fm.core;

/**
 * Params of the FADE_IN, FADE_OUT and FADE_IN_OPACITY commands: the fade starts at an absolute
 * time, lasts fadeInOutDuration ms and goes from (fade in) or to (fade out) the given fraction of
 * the full value.
 */
public class FadeInCmdParam {
    /**
     * Epoch milliseconds, as the factory passes its startAtEpochMs argument.
     */
    private long systemTimeToFadeStartMs;
    /**
     * In milliseconds, as the factory passes durationMs.
     */
    private long fadeInOutDuration;
    /**
     * A fraction from 0 to 1, as the factory's parameter names state; nothing here checks the
     * range.
     */
    private float startVolumeFrom0to1inPercents;

    public FadeInCmdParam() {
    }

    public FadeInCmdParam(long systemTimeToFadeStartMs, long fadeInOutDuration, float startVolumeFrom0to1inPercents) {
        this.systemTimeToFadeStartMs = systemTimeToFadeStartMs;
        this.fadeInOutDuration = fadeInOutDuration;
        this.startVolumeFrom0to1inPercents = startVolumeFrom0to1inPercents;
    }

    public long getSystemTimeToFadeStartMs() {
        return systemTimeToFadeStartMs;
    }

    public void setSystemTimeToFadeStartMs(long systemTimeToFadeStartMs) {
        this.systemTimeToFadeStartMs = systemTimeToFadeStartMs;
    }

    public long getFadeInOutDuration() {
        return fadeInOutDuration;
    }

    public void setFadeInOutDuration(long fadeInOutDuration) {
        this.fadeInOutDuration = fadeInOutDuration;
    }

    public float getStartVolumeFrom0to1inPercents() {
        return startVolumeFrom0to1inPercents;
    }

    public void setStartVolumeFrom0to1inPercents(float startVolumeFrom0to1inPercents) {
        this.startVolumeFrom0to1inPercents = startVolumeFrom0to1inPercents;
    }
}
