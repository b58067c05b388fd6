/*
 * Singleton that numbers commands. Every create method funnels into createCommand, which takes the
 * next id from one shared AtomicLong and wraps the given params object. The caller then sends the
 * command and matches answers by id. The counter is atomic, so concurrent callers never get the
 * same id within one class load.
 */
package com.fm.core;

import com.fm.core.enums.InterProcessCommandType;
import com.fm.core.enums.StreamType;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds the commands for the separate player processes. Each command gets its own id, so the
 * answer of a player can be matched to the sent command. Building a command has no side effects.
 */
public class InterProcessCmdFtResultsFactory {
    private static final String TAG = "InterProcessCmdFtResultsFactory";

    private static final InterProcessCmdFtResultsFactory instance = new InterProcessCmdFtResultsFactory();

    /**
     * Starts at 0 and is read with incrementAndGet, so the first command gets id 1 and the second
     * id 2.
     */
    private final AtomicLong lastCmdId = new AtomicLong(0);

    public static InterProcessCmdFtResultsFactory getInstance() {
        return instance;
    }

    protected InterProcessCmdFtResults createCommand(InterProcessCommandType commandType, Object cmdParams) {
        InterProcessCmdFtResults cmd = new InterProcessCmdFtResults();
        cmd.setCmdId(lastCmdId.incrementAndGet());
        cmd.setCommandType(commandType);
        cmd.setCmdParams(cmdParams);
        return cmd;
    }

    public InterProcessCmdFtResults createCommandWOParams(InterProcessCommandType commandType) {
        // Such commands carry null params.
        return createCommand(commandType, null);
    }

    /** The player keeps the options but does not apply them to the playing track. */
    public InterProcessCmdFtResults createSetSoundCacheProviderOptsWoApplyCommand(SoundOptions soundOptions) {
        // This and the next method send the same SoundOptions object; only the command type
        // differs.
        return createCommand(InterProcessCommandType.SET_SOUND_CACHE_PROVIDER_OPTS_WO_APPLY, soundOptions);
    }

    public InterProcessCmdFtResults createSetSoundCacheProviderOptsCommand(SoundOptions soundOptions) {
        return createCommand(InterProcessCommandType.SET_SOUND_CACHE_PROVIDER_OPTS, soundOptions);
    }

    public InterProcessCmdFtResults createPrepareNextTrackFtPauseCommand(PrepareParams prepareParams, float volume,
            boolean streamingMode, StreamType streamType, String streamPort) {
        // Bundles the five values into one params object; prepareParams is stored by reference,
        // not copied.
        PrepareNextTrackFtPauseCmdParam param = new PrepareNextTrackFtPauseCmdParam();
        param.setPrepareParams(prepareParams);
        param.setVolume(volume);
        param.setStreamingMode(streamingMode);
        param.setStreamType(streamType);
        param.setStreamPort(streamPort);
        return createCommand(InterProcessCommandType.PREPARE_NEXT_TRACK_FT_PAUSE, param);
    }

    public InterProcessCmdFtResults createSeekMsCommand(long positionMs) {
        // The position goes as a bare Long, and PLAY also sends a bare Long, so only the command
        // type tells the two apart.
        return createCommand(InterProcessCommandType.SEEK_MS, Long.valueOf(positionMs));
    }

    /** startAtEpochMs is an absolute time; 0 means now. */
    public InterProcessCmdFtResults createPlayCommand(long startAtEpochMs) {
        return createCommand(InterProcessCommandType.PLAY, Long.valueOf(startAtEpochMs));
    }

    public InterProcessCmdFtResults createSetMuteCommand(boolean mute) {
        // Mute is wrapped in its own params class, while volume below is sent as a bare Float.
        return createCommand(InterProcessCommandType.SET_MUTE, new SetSoundMuteCmdParam(mute));
    }

    public InterProcessCmdFtResults createFadeInCommand(IAppLogger appLogger, long startAtEpochMs, long durationMs, float startVolumeFrom0to1) {
        // For example, a 3000 ms fade from 0.2 starting at t becomes FADE_IN with
        // FadeInCmdParam(t, 3000, 0.2).
        return createCommand(InterProcessCommandType.FADE_IN, new FadeInCmdParam(startAtEpochMs, durationMs, startVolumeFrom0to1));
    }

    public InterProcessCmdFtResults createFadeOutCommand(IAppLogger appLogger, long startAtEpochMs, long durationMs, float endVolumeFrom0to1) {
        // The end volume goes into the field that is named for the start volume.
        return createCommand(InterProcessCommandType.FADE_OUT, new FadeInCmdParam(startAtEpochMs, durationMs, endVolumeFrom0to1));
    }

    public InterProcessCmdFtResults createFadeInOpacityCommand(IAppLogger appLogger, long startAtEpochMs, long durationMs, float fromOpacity) {
        // The starting opacity also goes into that volume field.
        return createCommand(InterProcessCommandType.FADE_IN_OPACITY, new FadeInCmdParam(startAtEpochMs, durationMs, fromOpacity));
    }

    public InterProcessCmdFtResults createSetSoundVolumeCommand(float volume0to1) {
        // The volume is sent as given, without clamping to the 0 to 1 range its name states.
        return createCommand(InterProcessCommandType.SET_SOUND_VOLUME, Float.valueOf(volume0to1));
    }

    public InterProcessCmdFtResults createUpdatePlayerPositionCommand(long positionMs, long durationMs) {
        UpdatePlayerPositionCmdParam param = new UpdatePlayerPositionCmdParam();
        // Both values are in milliseconds.
        param.setPositionMs(positionMs);
        param.setDurationMs(durationMs);
        return createCommand(InterProcessCommandType.UPDATE_PLAYER_POSITION, param);
    }

    public InterProcessCmdFtResults createUpdateNextTrackCommand(TotalMainQTrack nextTrack) {
        // The track and player info objects are stored by reference, not copied.
        return createCommand(InterProcessCommandType.UPDATE_NEXT_TRACK, nextTrack);
    }

    public InterProcessCmdFtResults createUpdatePlayerInfoCommand(MainViewPlayerInfo playerInfo) {
        return createCommand(InterProcessCommandType.UPDATE_PLAYER_INFO, playerInfo);
    }

    public InterProcessCmdFtResults createSetVisibilityCommand(boolean visible) {
        return createCommand(InterProcessCommandType.SET_VISIBILITY, Boolean.valueOf(visible));
    }

    public InterProcessCmdFtResults createSetSizesCommand(PointFM size) {
        // Size and coordinates both travel as a PointFM, so only the command type decides what the
        // point means.
        return createCommand(InterProcessCommandType.SET_SIZES, size);
    }

    public InterProcessCmdFtResults createSetCoordsXYCommand(PointFM xy) {
        return createCommand(InterProcessCommandType.SET_COORDS_XY, xy);
    }
}
