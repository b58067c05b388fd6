/*
 * Names the two ways the player's output can be streamed.
 */
package com.fm.core.enums;

/**
 * How the player streams its output; HTTP unless RTP is chosen.
 */
public enum StreamType {
    HTTP,
    RTP
}
