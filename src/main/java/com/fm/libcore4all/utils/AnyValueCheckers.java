/*
 * Guard helpers that turn a failed condition into an IllegalArgumentException whose message
 * carries the offending values, plus one classifier for JavaFX media errors.
 */
package com.fm.libcore4all.utils;

import javafx.scene.media.MediaException;

/**
 * Checks that throw IllegalArgumentException when their condition holds. Ranges are inclusive.
 */
public class AnyValueCheckers {

    public static void throwIfClassCallerNoEqualsToEtalon(String caller, String etalon) {
        if (!ObjectUtils.nullSafeEquals(caller, etalon)) {
            throw new IllegalArgumentException("Caller '" + caller + "' is not equal to '" + etalon + "'");
        }
    }

    public static void throwIfFalse(boolean value) {
        if (!value) {
            throw new IllegalArgumentException("The value is false");
        }
    }

    public static void throwIfTrue(boolean value) {
        if (value) {
            throw new IllegalArgumentException("The value is true");
        }
    }

    public static void throwIfValueNotIn0to1(float value) {
        throwIfValueNotInRange(value, 0f, 1f);
    }

    public static void throwIfValueNotInRange(float value, float min, float max) {
        // The test is written as a negated in-range check so that NaN, which fails every
        // comparison, is rejected too; with [0, 1], 1.0 passes and 1.5 throws.
        if (!(value >= min && value <= max)) {
            throw new IllegalArgumentException("The value " + value + " is not in [" + min + ", " + max + "]");
        }
    }

    public static void throwIfValueNotInRangeForInt(int value, int min, int max) {
        // Both ends are inclusive: with [0, 10], 0 and 10 pass and 11 throws.
        if (value < min || value > max) {
            throw new IllegalArgumentException("The value " + value + " is not in [" + min + ", " + max + "]");
        }
    }

    /**
     * JavaFX puts the source player into the message ("[...GSTMediaPlayer@...] ..."), so an error of
     * the GStreamer media player is recognised by that name.
     */
    public static boolean isGstMediaPlayerError(MediaException error) {
        boolean result = false;
        if (error != null && error.getMessage() != null) {
            // Lower-casing the message makes the match case-insensitive; a null error or a null
            // message gives false.
            result = error.getMessage().toLowerCase().contains("gstmediaplayer");
        }
        return result;
    }
}
