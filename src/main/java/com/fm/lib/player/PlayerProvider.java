/*
 * Keeps one lazily created player per kind in a two-slot array, audio at index 0 and video at
 * index 1, and asks the platform's factory only while a slot is empty.
 */
package com.fm.lib.player;

import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.app.Provider;
import com.fm.lib.platform.Interfaces.IPlayerFactory;

/**
 * Owns the current audio and video player. Each is made once, on first request, by the platform
 * player factory, and the same instance is returned afterwards. Not for the visual thread.
 */
public class PlayerProvider {

    private static final int AUDIO_PLAYER = 0;
    private static final int VIDEO_PLAYER = 1;

    private static final PlayerProvider instance = new PlayerProvider();

    private final PlayerInterfaces.Player[] players = new PlayerInterfaces.Player[2];

    public static PlayerProvider getInstance() {
        return instance;
    }

    private PlayerProvider() {}

    /**
     * kind is 0 for the audio player, 1 for the video player. The result is null when the build config names no
     * player of that kind.
     */
    public synchronized PlayerInterfaces.Player preparePlayer(int kind) throws Throwable {
        // A null from the factory leaves the slot empty, so the next call asks the factory again.
        // Any kind other than 0 or 1 throws ArrayIndexOutOfBoundsException here.
        if (players[kind] == null) {
            IPlayerFactory playerFactory = Provider.getPlatformWrapper().getPlayerFactory();
            // This runs under the method's lock, so two callers cannot both create a player for
            // the same slot.
            players[kind] = (kind == VIDEO_PLAYER) ? playerFactory.createVideoPlayer() : playerFactory.createAudioPlayer();
        }
        return players[kind];
    }

    public PlayerInterfaces.Player prepareVideoPlayer() throws Throwable {
        return preparePlayer(VIDEO_PLAYER);
    }
}
