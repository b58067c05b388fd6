/*
 * Names every command exchanged between the server and the player processes, grouped by direction.
 * SET_MUTE carries SetSoundMuteCmdParam, UPDATE_PLAYER_POSITION carries
 * UpdatePlayerPositionCmdParam, and SET_TRACK_POSITION_FOR_SERVER carries
 * SetTrackPositionForServerCmdParam.
 */
package com.fm.core.enums;

/**
 * Types of the commands exchanged between this process and the separate player processes.
 * Server to player: everything except the *_FOR_SERVER, OPEN_* and COLLAPSE_TO_TRAY commands,
 * which the player processes send to the server.
 */
public enum InterProcessCommandType {
    // server to player
    GET_CURRENT_STATE,
    SET_SOUND_CACHE_PROVIDER_OPTS_WO_APPLY,
    SET_SOUND_CACHE_PROVIDER_OPTS,
    PREPARE_NEXT_TRACK_FT_PAUSE,
    SEEK_MS,
    PLAY,
    PAUSE,
    STOP,
    SET_MUTE,
    SET_SOUND_VOLUME,
    FADE_IN,
    FADE_OUT,
    CANCEL_FADE_ANIMATORS,
    UPDATE_PLAYER_POSITION,
    UPDATE_NEXT_TRACK,
    UPDATE_PLAYER_INFO,
    SHOW_VIDEO_PLAYER_FT_HIDE_BG_IMAGE,
    SET_VISIBILITY,
    TO_FRONT,
    TO_BACK,
    SET_SIZES,
    SET_COORDS_XY,
    FADE_IN_OPACITY,
    LETS_DIE,

    // player to server
    OPEN_MANAGE_EXPANDED_PANE,
    OPEN_LIMITED_FUNC_STAGE,
    COLLAPSE_TO_TRAY,
    PREV_TRACK_FOR_SERVER,
    PLAY_OR_PAUSE_FOR_SERVER,
    NEXT_TRACK_FOR_SERVER,
    SET_TRACK_POSITION_FOR_SERVER
}
