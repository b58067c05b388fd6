/*
 * Describes one main-queue entry for JSON: the queue it came from and a nested track that holds a
 * playlist. Every level ignores unknown JSON properties.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.PrivacyQueueEnum;

import java.util.List;

/**
 * An item of the main play queue: the track and the queue it comes from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TotalMainQTrack {

    /**
     * A track with the playlist it belongs to.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlayerTrack {
        /**
         * Points to a Playlist whose tracks are again PlayerTrack items, so the data can nest to
         * any depth.
         */
        public Playlist playlist;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Playlist {
        /**
         * Null until set or read from JSON; callers check it before iterating.
         */
        private List<PlayerTrack> tracks;

        public List<PlayerTrack> getTracks() {
            return tracks;
        }

        public void setTracks(List<PlayerTrack> tracks) {
            this.tracks = tracks;
        }
    }

    private PrivacyQueueEnum queueId;
    private PlayerTrack playerTrack;

    public TotalMainQTrack() {
    }

    public PrivacyQueueEnum getQueueId() {
        return queueId;
    }

    public void setQueueId(PrivacyQueueEnum queueId) {
        this.queueId = queueId;
    }

    public PlayerTrack getPlayerTrack() {
        return playerTrack;
    }

    public void setPlayerTrack(PlayerTrack playerTrack) {
        this.playerTrack = playerTrack;
    }
}
