/*
 * Mirrors libVLC's player states, so an integer state id can be turned into a constant by its
 * position in the enum.
 */
package com.fm.core.enums;

/**
 * libVLC player states (libvlc_state_t), in id order.
 */
public enum LibVlcState {
    libvlc_NothingSpecial,
    libvlc_Opening,
    libvlc_Buffering,
    libvlc_Playing,
    libvlc_Paused,
    libvlc_Stopped,
    libvlc_Ended,
    libvlc_Error;

    /**
     * The id is libvlc_state_t's value (vlcj State.intValue()); an unknown id gives
     * libvlc_NothingSpecial.
     */
    public static LibVlcState createById(int id) {
        LibVlcState result = libvlc_NothingSpecial;
        // Example: 3 gives libvlc_Playing. Both -1 and 8 fall outside 0..7 and keep the default.
        if (id >= 0 && id < values().length) {
            result = values()[id];
        }
        return result;
    }
}
