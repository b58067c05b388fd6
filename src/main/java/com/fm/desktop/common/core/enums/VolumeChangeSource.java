/*
 * Enumerates seventeen sources of volume change, each with an id from 0 to 16 in declaration
 * order, so each id equals ordinal(). Constants that share a prefix and differ only by a numeric
 * suffix are still distinct values with distinct ids.
 */
package com.fm.desktop.common.core.enums;

public enum VolumeChangeSource {
    VlcAudioFader_setNewVolume_fadeIn(0),
    VlcAudioFader_setNewVolume_fadeOut(1),
    VlcVideoPlayer_prepareNextTrackFtPause_1(2),
    VlcVideoPlayer_prepareNextTrackFtPause_2(3),
    CmdExecQueueProvider_fadeIn(4),
    CmdExecQueueProvider_SET_SOUND_VOLUME(5),
    CmdExecQueueProvider_fadeOut(6),
    VlcVideoPlayer_applyNewSoundOptionsToAllActivePlayers_1(7),
    VlcVideoPlayer_applyNewSoundOptionsToAllActivePlayers_2(8),
    VlcVideoPlayer_startAndPause_1(9),
    VlcVideoPlayer_startAndPause_2(10),
    VlcVideoPlayer_startAndPause_3(11),
    VlcVideoPlayer_startAndPause_4(12),
    VlcVideoPlayer_startAndPause_5(13),
    VlcVideoPlayer_fadeOut(14),
    VlcVideoPlayer_setVolume(15),
    VlcVideoPlayer_prepareNextTrackWoPause(16);


    private int id;

    VolumeChangeSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
