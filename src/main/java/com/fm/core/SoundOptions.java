/*
 * Keeps the sound settings and converts a 0..100 setting into the 0..1 volume the players take.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.SoundVolTrackType;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's sound settings on a 0..100 scale: the general volume and, optionally, a volume per
 * kind of track that replaces it for that kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundOptions {

    private static final float MAX_SOUND_CACHE_PROV_VALUE = 100f;

    public float soundVolume = MAX_SOUND_CACHE_PROV_VALUE;
    /**
     * Starts empty, so every kind of track uses soundVolume until an entry is added.
     */
    public Map<SoundVolTrackType, Float> volumesByTrackType = new HashMap<>();

    public SoundOptions() {
    }

    /**
     * 0..100 to the 0..1 volume of the players, kept inside 0..1.
     */
    public static float convertSoundCacheProvValueToJfxVolume(float value0to100) {
        // Example: 50 gives 0.5; 150 gives 1.5 and is cut to 1 below; -10 gives -0.1 and is raised
        // to 0.
        float result = value0to100 / MAX_SOUND_CACHE_PROV_VALUE;
        return Math.max(0f, Math.min(1f, result));
    }
}
