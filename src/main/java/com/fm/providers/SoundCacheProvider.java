/*
 * Holds one SoundOptions object for the whole process and resolves the volume of a track kind,
 * falling back to the general soundVolume. Callers receive the live object, so a change made
 * through getCurrSoundOptionsAsSafe is seen by every later lookup.
 */
package com.fm.providers;

import com.fm.core.SoundOptions;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.lib.app.Provider;

import java.util.Map;

/**
 * Holds the current sound options, which the application changes in place, and answers the
 * volume for a kind of track on a 0..100 scale.
 */
public class SoundCacheProvider {

    private static final String TAG = "SoundCacheProvider";

    private static final SoundCacheProvider instance = new SoundCacheProvider();

    /**
     * The reference is final and never replaced; only the fields of the object change.
     */
    private final SoundOptions currSoundOptions = new SoundOptions();

    private SoundCacheProvider() {
    }

    public static SoundCacheProvider getInstance() {
        return instance;
    }

    public SoundOptions getCurrSoundOptionsAsSafe() {
        return currSoundOptions;
    }

    /**
     * The volume set for this kind of track, else the general volume (also for a null type).
     */
    public float getSoundVolumeBySoundVolTrackTypeAsSafe(SoundVolTrackType soundVolTrackType) {
        SoundOptions soundOptions = currSoundOptions;
        // The general volume is read first so it stands as the result when the lookup fails or
        // finds nothing: soundVolume 80 with a map of {kind: 40} gives 40 for that kind and 80 for
        // all others.
        float result = soundOptions.soundVolume;
        try {
            Map<SoundVolTrackType, Float> volumesByTrackType = soundOptions.volumesByTrackType;
            if (soundVolTrackType != null && volumesByTrackType != null) {
                Float volume = volumesByTrackType.get(soundVolTrackType);
                if (volume != null) {
                    result = volume;
                }
            }
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
        return result;
    }
}
