/*
 * Keys the per-kind volume map in SoundOptions: music tracks or advert tracks.
 */
package com.fm.core.enums;

/**
 * Kind of track, for the volume set per kind in SoundOptions.
 */
public enum SoundVolTrackType {
    MUSIC,
    ADVERT
}
