/*
 * Plain mutable holder for output mute, volume, jack state and free text, with public fields; a
 * new instance means no device info until a caller fills it in.
 */
package com.fm.core;

/**
 * State of the default audio output. Defaults mean "no info": supportDeviceInfo false and
 * jackStatus null.
 */
public class AudioDeviceInfo {

    public enum JackStatus {
        ATTACHE,
        DETACHED
    }

    // true only when the jack state was found
    public boolean supportDeviceInfo = false;
    public boolean mute = false;
    public float volume = 0f;
    public JackStatus jackStatus = null;
    public String otherInfo = null;

    public AudioDeviceInfo() {
    }
}
