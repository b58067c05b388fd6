/*
 * Defines how the application drives a media player and hears back from it. A Player is prepared
 * with PrepareParams, reports through the PlayerListener set on it, and shows its View inside a
 * ViewGroup handed to it. Most Player calls declare Throwable, so callers must handle any failure.
 * PlayerStatePI holds the states passed to onPlayerChangeState, including two negative
 * placeholders: no report yet, and no underlying player.
 */
package com.fm.core.interfaces;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

/**
 * The media player contract, its listener and its states. Times are in ms.
 */
public interface PlayerInterfaces {

    interface Player {

        /**
         * doneCallback gets true when the track is ready, false on an error.
         */
        void prepareWithParams(PrepareParams params, RunnableWithParam<Boolean> doneCallback) throws Throwable;

        void setAutoPlay(boolean autoPlay);

        void setMute(boolean mute) throws Throwable;

        void setListener(PlayerListener listener);

        boolean isReady();

        long getPositionMsec() throws Throwable;

        MediaSegment getCurrentSegment() throws Throwable;

        void applyNewSoundOptionsToAllActivePlayers() throws Throwable;

        void setNullForInnerParams() throws Throwable;

        void setLayout(ViewContainer.ViewGroup viewGroup);

        ViewContainer.View getView();

        /**
         * This 0..1 scale is the one SoundOptions.convertSoundCacheProvValueToJfxVolume produces
         * from a 0..100 setting.
         */
        void setVolume(float volumeFrom0to1);

        long getDurationMsec() throws Throwable;

        void fadeOut(long delayMs, long durationMs) throws Throwable;

        boolean isCrossFadeSupported();

        PlayerStatePI getPlayerState() throws Throwable;

        boolean isPlaying() throws Throwable;

        void release() throws Throwable;

        void seek(long positionMs) throws Throwable;

        void pause() throws Throwable;

        void play() throws Throwable;
    }

    interface PlayerListener {

        void onPlayerChangeState(PlayerStatePI state, long positionMs, MediaSegment currSegment);

        void onCompleted();

        /**
         * needToPublishError is false for errors the user need not see.
         */
        void onError(PrepareParams params, Throwable error, boolean needToPublishError);

        void onLoaded(boolean loaded);

        /**
         * Receives the released player itself, so one listener can tell several players apart.
         */
        void onRelease(Player player);
    }

    enum PlayerStatePI {
        // nothing reported yet
        STATE_MINUS_1,
        // no underlying player
        STATE_MINUS_100,
        STATE_UNLOADED,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_PLAYING_FINISHED
    }
}
