/*
 * Plays audio through a separate player process: each action becomes a batch of commands sent by
 * PlayersHolder to a pooled PlayerProcessState, and the process's replies are mapped back to
 * PlayerInterfaces states. Preparing a track checks the URL, stops and frees the held process,
 * takes a free one from the pool, then sends one batch: sound options, prepare paused with
 * Config's streaming settings, seek, an optional play, and mute. On full success readyToPlay and
 * the track duration are set and the done callback gets true before the listener hears onLoaded;
 * otherwise command errors are collected and the callback gets false. Later controls send short
 * batches to the held process, and release() stops it, frees it and clears the listener, ready
 * flag and duration.
 */
package com.fm.desktop.common.wrappers.player;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.InterProcessCmdFtResultsFactory;
import com.fm.core.MediaSegment;
import com.fm.core.PlayerProcessState;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PlayerProcessStateDescrFtLastUpdTime;
import com.fm.core.PlayersHolder;
import com.fm.core.PrepareParams;
import com.fm.core.SetSoundMuteCmdParam;
import com.fm.core.SoundOptions;
import com.fm.core.ViewContainer;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.core.enums.LibVlcState;
import com.fm.core.enums.StreamType;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.SeparateProcessPlayerProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.providers.SoundCacheProvider;
import com.fm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class VLCAudioPlayerSPWithStreaming implements PlayerInterfaces.Player {

    /**
     * Used as the log tag and as the prefix of the error texts built during prepare.
     */
    private static final String TAG = VLCAudioPlayerSPWithStreaming.class.getSimpleName();

    /**
     * The pooled process this instance holds. It is null before the first prepare, after release,
     * and whenever no free process was found, so the controls below that check for null then send
     * nothing.
     */
    private volatile PlayerProcessState player = null;

    /**
     * Only notifyOnReady sets this; each prepare clears it at its start and release clears it too.
     * getDurationMsec, getPositionMsec and fadeOut give no real result while it is false.
     */
    private final AtomicBoolean readyToPlay = new AtomicBoolean(false);
    /**
     * Read only while a prepare batch is built: when true, a play command is added to that batch,
     * so a change takes effect at the next prepare.
     */
    private final AtomicBoolean autoPlay = new AtomicBoolean(false);

    /**
     * Set by setListener and cleared by release, after onRelease has been called on it.
     */
    private PlayerInterfaces.PlayerListener listener = null;

    //***

    private final AtomicLong trackDuration = new AtomicLong(0);

    /**
     * Cache shared by all state queries through getActualPlayerProcessStateDescr. Each prepare
     * replaces it with a fresh instance.
     */
    private final Model<PlayerProcessStateDescrFtLastUpdTime> lastActualPlayerProcessStateDescrModelAudio =
            new Model<>(new PlayerProcessStateDescrFtLastUpdTime());

    //***

    public VLCAudioPlayerSPWithStreaming(Object classCaller) throws Throwable {
        // Construction is refused on the visual thread, and the check below requires the caller to
        // be a VLCAudioPlayerSP instance.
        super();

        ThreadType.checkNoVisualThread();

        //***

        AnyValueCheckers.throwIfFalse(classCaller instanceof VLCAudioPlayerSP);
    }

    /**
     * Clearing the ready flag and the cached state first means isReady is false for the whole
     * prepare, so duration and position read 0 until it succeeds.
     */
    @Override
    public void prepareWithParams(PrepareParams prepareParamsNew, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        readyToPlay.set(false);

        lastActualPlayerProcessStateDescrModelAudio.setObject(new PlayerProcessStateDescrFtLastUpdTime());

        //***

        String errorsWhenCheckUrl = getErrorsWhenCheckUrl(prepareParamsNew.url, prepareParamsNew);

        // A non-empty text means the URL failed. For example, an empty url gives "TAG,
        // prepareWithParams(): empty prepareParams.url value". The callback then gets false, and
        // the currently held process is neither stopped nor freed.
        if (!StringUtils.isEmpty(errorsWhenCheckUrl)) {
            Exception exception = new Exception(errorsWhenCheckUrl);

            notifyOnError(prepareParamsNew, exception, doneRunnableWhenSuccessOrError);
        } else {
            prepareWithParamsAfterUrlChecked(prepareParamsNew, doneRunnableWhenSuccessOrError);
        }
    }

    /**
     * Runs only after the URL check has passed. Every outcome ends in one call to notifyOnReady or
     * notifyOnError.
     */
    protected void prepareWithParamsAfterUrlChecked(PrepareParams prepareParamsNew, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        prepareParamsNew = VLCFadelessAudioPlayer.correctPreparedParamsNew(prepareParamsNew);

        //*** Every track streams on the same port, so the previous process is stopped and freed first

        List<InterProcessCmdFtResults> stopCmds = Arrays.asList(getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.CANCEL_FADE_ANIMATORS),
                getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.STOP));
        // The reply to this stop batch is ignored. Only the later prepare batch, sent with its
        // last argument true, has its reply checked.
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, stopCmds, getVisualUpdaterProviderThreadId(), false);
        // setAudioPlayerAsFree always returns null, so player stays null until createPlayer below
        // finds a free process.
        player = setAudioPlayerAsFree(player);

        // Passing null excludes no process. When the pool has none free, player stays null, the
        // callback gets false, and play, pause and seek do nothing until a later prepare succeeds.
        player = createPlayer(null);
        if (player == null) {
            notifyOnError(prepareParamsNew, new Exception(TAG + ": prepareWithParams(): no free player process"), doneRunnableWhenSuccessOrError);
            return;
        }

        //***

        player.getPlayerProcessStateDescr().setPrepareParams(prepareParamsNew);

        // Empty in this class; a subclass can override it to inspect the newly taken process.
        addDebugInfo(player);

        //*** VLC Player Supports only 300 ms as fade-in delay

        long maxFadeInDelaySupportedByVlcPlayer = 300;

        // Any delay above 300 ms is spent sleeping on this thread, and only 300 ms is passed on.
        // For example, fadeInDelay 1000 sleeps 700 ms, then fadeInDelay becomes 300, which the
        // play time below uses.
        if (prepareParamsNew.fadeInDelay > maxFadeInDelaySupportedByVlcPlayer) {
            long sleepTimeMs = prepareParamsNew.fadeInDelay - maxFadeInDelaySupportedByVlcPlayer;

            getThreadUtils().safeSleep(sleepTimeMs);

            //***

            prepareParamsNew.fadeInDelay = maxFadeInDelaySupportedByVlcPlayer;
        }

        //***

        List<InterProcessCmdFtResults> cmdsForPlayer = new ArrayList<>();

        //***

        InterProcessCmdFtResults setSoundCacheProviderOpts = getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(getSoundCacheProvider().getCurrSoundOptionsAsSafe());
        // Goes first, so the batch opens with the current sound options before the track is
        // prepared.
        cmdsForPlayer.add(setSoundCacheProviderOpts);

        //***

        boolean streamingMode = Config.getInstance().isStreamingMode();

        // Streaming mode, type and port are read from the Config singleton on every prepare, so a
        // config change applies from the next track.
        StreamType streamType = Config.getInstance().getStreamType();
        String streamPort = Config.getInstance().getStreamingPort();

        // Prepares the track without starting it, carrying the streaming mode, type and port read
        // above.
        InterProcessCmdFtResults prepareFtPauseCmd = getInterProcessCmdFtResultsFactory().createPrepareNextTrackFtPauseCommand(prepareParamsNew, 0.0f, streamingMode, streamType, streamPort);

        cmdsForPlayer.add(prepareFtPauseCmd);

        //***

        InterProcessCmdFtResults seekMsCmd = getInterProcessCmdFtResultsFactory().createSeekMsCommand(prepareParamsNew.positionMsec);

        // Placed after the prepare command in the same batch, so the position applies to the track
        // just prepared.
        cmdsForPlayer.add(seekMsCmd);

        //***

        if (autoPlay.get()) {
            // The start time is absolute: now plus the possibly clamped delay. For example, with a
            // 300 ms delay, play starts 300 ms after the batch is built.
            InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(System.currentTimeMillis() + prepareParamsNew.fadeInDelay);
            cmdsForPlayer.add(playCmd);
        }

        //*** Player is always prepared muted

        boolean mute = true;

        //***

        prepareParamsNew.mute = mute;

        // mute is true here, and createSetMuteCmd would force true in streaming mode anyway, so
        // every prepared track starts muted.
        InterProcessCmdFtResults muteCmd = createSetMuteCmd(prepareParamsNew.mute);

        cmdsForPlayer.add(muteCmd);

        //*** If player isn't muted then create a fade-in command for it

        SetSoundMuteCmdParam setSoundMuteCmdParam = (SetSoundMuteCmdParam) muteCmd.getCmdParams();

        if (!setSoundMuteCmdParam.isMute()) {
            InterProcessCmdFtResults createFadeInCommand = getInterProcessCmdFtResultsFactory().createFadeInCommand(getAppLogger(), System.currentTimeMillis() + prepareParamsNew.fadeInDelay, prepareParamsNew.fadeInDuration, VLCAudioPlayerSPWithFades.MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS);
        }

        //***

        PlayerProcessStateDescr answer = getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmdsForPlayer, getVisualUpdaterProviderThreadId(), true);

        //***

        boolean fullSuccess = false;

        List<InterProcessCmdFtResults> unGotOrNotDoneCmds = new ArrayList<>();

        // When the reply is invalid, fullSuccess stays false and the list of failed commands stays
        // empty, so the error text is built from the player alone.
        if (!PlayerProcessStateDescr.isWrongPlayerProcessDescr(answer)) {
            unGotOrNotDoneCmds = getPlayersHolder().getUnsuccessOrNoDoneCmds(getAppLogger(), answer, cmdsForPlayer);

            fullSuccess = CollectionUtilsFm.isEmpty(unGotOrNotDoneCmds);
        }

        //***

        if (fullSuccess) {
            // Taken from the prepare params' segments; getDurationMsec returns this value once
            // isReady is true.
            trackDuration.set(prepareParamsNew.getSegmentsDuration());

            notifyOnReady(doneRunnableWhenSuccessOrError);
        } else {
            // Gathers the errors of the failed or unanswered commands into the text passed to
            // notifyOnError.
            StringBuilder sbErrors = PlayerProcessState.collectAllErrorsByPlayerFtCmds(player, unGotOrNotDoneCmds);

            Exception exception = new Exception(sbErrors.toString());

            notifyOnError(prepareParamsNew, exception, doneRunnableWhenSuccessOrError);
        }
    }

    /**
     * The ready flag is set before any callback runs, so callbacks already see isReady true. The
     * done callback runs first; if it throws, the error is logged and listener.onLoaded is
     * skipped.
     */
    protected void notifyOnReady(RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) {
        readyToPlay.set(true);

        //***

        try {
            if (doneRunnableWhenSuccessOrError != null) {
                doneRunnableWhenSuccessOrError.run(true);
            }

            //***

            if (listener != null) {
                listener.onLoaded(true);
            }
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "notifyOnReady() failed", t);
        }
    }

    /**
     * Only stored here; it is read by the next prepare.
     */
    @Override
    public void setAutoPlay(boolean value) {
        autoPlay.set(value);
    }

    /**
     * State, position and segment are each read through the cached state before the listener is
     * called. Errors from those reads propagate to the caller; only exceptions from the listener
     * are caught and logged.
     */
    protected void notifyOnChangeState() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        PlayerInterfaces.PlayerStatePI state = getPlayerState();

        long position = getPositionMsec();

        MediaSegment currSegment = getCurrentSegment();

        if (listener != null) {
            try {
                listener.onPlayerChangeState(state, position, currSegment);
            } catch (Exception ex) {
                getAppLogger().logError(TAG, "notifyOnChangeState() failed", ex);
            }
        }
    }

    /**
     * Streaming mode overrides the requested value. For example, setMute(false) with streaming on
     * still sends a mute-true command.
     */
    protected InterProcessCmdFtResults createSetMuteCmd(boolean value) {
        boolean realMute = value;

        //*** Auto mute when Streaming mode is ON
        if (Config.getInstance().isStreamingMode()) {
            realMute = true;
        }

        //***

        InterProcessCmdFtResults muteCommand = getInterProcessCmdFtResultsFactory().createSetMuteCommand(realMute);

        //***

        return muteCommand;
    }

    /**
     * The value actually sent can differ from the argument (see createSetMuteCmd), and the reply
     * is not checked.
     */
    @Override
    public void setMute(boolean value) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        InterProcessCmdFtResults muteCmd = createSetMuteCmd(value);

        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(muteCmd), getVisualUpdaterProviderThreadId(), false);
    }

    /**
     * Nothing is held here that needs clearing.
     */
    @Override
    public void setNullForInnerParams() throws Throwable {

    }

    /**
     * Clearing the busy mark lets PlayersHolder hand the process out again. The method returns
     * null in every case, and each caller stores that result back into player.
     */
    protected PlayerProcessState setAudioPlayerAsFree(PlayerProcessState playerProcessState) {
        if (playerProcessState != null) {
            playerProcessState.setBusyPlayer(false);

            playerProcessState = null;
        }

        return playerProcessState;
    }

    /**
     * This player has no visual output: the layout is ignored and getView returns null.
     */
    @Override
    public void setLayout(ViewContainer.ViewGroup viewGroup) {

    }

    @Override
    public ViewContainer.View getView() {
        return null;
    }

    /**
     * Returns an empty string when the URL passes. Online tracks skip the file-existence check;
     * local tracks need an existing file.
     */
    private String getErrorsWhenCheckUrl(String url, PrepareParams prepareParamsNew) {
        String errors = "";

        if (StringUtils.isEmpty(url)) {
            errors = String.format("%s, %s", TAG, "prepareWithParams(): empty prepareParams.url value");
        } else {
            // The url is turned into a path by FileUtils.getUriPath and checked as a local file.
            File file = new File(FileUtils.getUriPath(url));

            if (file == null) {
                errors = String.format("%s, %s [%s]", TAG, "prepareWithParams(): invalid prepareParams.url value", url);
            } else {
                // For example, with needToPlayOnline false and no file at the path, the text
                // becomes "TAG, prepareWithParams(): file not exists [absolute path]".
                if ((!prepareParamsNew.needToPlayOnline) && (!file.exists())) {
                    errors = String.format("%s, %s [%s]", TAG, "prepareWithParams(): file not exists", file.getAbsolutePath());
                }
            }
        }

        return errors;
    }

    /**
     * The callback gets false, and any exception it throws is logged. The listener is not told,
     * and readyToPlay keeps the false set at the start of prepare.
     */
    public void notifyOnError(PrepareParams preparedParams, Throwable t, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) {
        try {
            if (doneRunnableWhenSuccessOrError != null) {
                doneRunnableWhenSuccessOrError.run(false);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

        //***

        if (t != null) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    /**
     * Unlike the other controls, failures here are caught and logged rather than thrown. The value
     * is passed on unchanged.
     */
    @Override
    public void setVolume(float valueOf0to1) {
        try {
            InterProcessCmdFtResults setSoundVolumeCmd = getInterProcessCmdFtResultsFactory().createSetSoundVolumeCommand(valueOf0to1);

            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(setSoundVolumeCmd), getVisualUpdaterProviderThreadId(), false);
            //***
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    //----------------------------------- Fields value as safe

    @Override
    public long getDurationMsec() throws Throwable {
        // Returns 0 until a prepare has succeeded, and again after release, which also resets
        // trackDuration to 0.
        ThreadType.checkNoVisualThread();

        //***

        long result = 0;

        if (isReady()) {
            result = trackDuration.get();
        }

        //***

        return result;
    }

    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        PlayerInterfaces.PlayerStatePI playerState = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;

        if (player != null) {
            PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);

            if (answer != null) {
                LibVlcState libVlcState = answer.getLibVlcState();

                if (libVlcState == LibVlcState.libvlc_Playing) {
                    playerState = PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
                } else if (libVlcState == LibVlcState.libvlc_Paused) {
                    playerState = PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
                } else if (libVlcState == LibVlcState.libvlc_Ended || libVlcState == LibVlcState.libvlc_Stopped) {
                    playerState = PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED;
                }
            }
        }

        //***

        return playerState;
    }

    /**
     * Equal to getPlayerState() == STATE_PLAYING, so it costs one state query per call.
     */
    @Override
    public boolean isPlaying() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        PlayerInterfaces.PlayerStatePI actualPlayerState = getPlayerState();

        return actualPlayerState == PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    //----------------------------------- ConstantFields

    @Override
    public boolean isCrossFadeSupported() {
        // Fixed value, independent of the held process.
        return true;
    }


    public int getContentType() {
        return 0;
    }

    /**
     * Listener errors are logged so that release can go on to stop the process.
     */
    private void notifyOnRelease() {
        if (listener != null) {
            try {
                listener.onRelease(this);
            } catch (Throwable t) {
                getAppLogger().logError(TAG, "notifyOnRelease() failed", t);
            }
        }
    }

    @Override
    public void setListener(PlayerInterfaces.PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is told first, while the process is still held. Fades are cancelled and the
     * process stopped in one batch; it is then freed, and the listener, ready flag and duration
     * are cleared, so later controls do nothing until the next prepare.
     */
    @Override
    public void release() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        notifyOnRelease();

        List<InterProcessCmdFtResults> cmds = new ArrayList<>();

        InterProcessCmdFtResults cancelFadesCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.CANCEL_FADE_ANIMATORS);

        cmds.add(cancelFadesCmd);

        InterProcessCmdFtResults stopCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.STOP);

        cmds.add(stopCmd);


        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);

        player = setAudioPlayerAsFree(player);

        listener = null;

        readyToPlay.set(false);

        trackDuration.set(0);
    }

    /**
     * Sends the flag to re-create the separate process player.
     */
    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
        // Passes the held process, which may be null after release or a failed prepare, to
        // PlayerProcessState.
        PlayerProcessState.sendFlagToReCreatePlayerAsSafe(getAppLogger(), player, successSwitching);
    }

    /**
     * The answer comes from VLCAudioPlayerSP.isPlayerAliveForAnyPlayerSP for the held process,
     * which may be null.
     */
    public boolean isPlayerAliveForSP() throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean alive = VLCAudioPlayerSP.isPlayerAliveForAnyPlayerSP(player);

        //***

        return alive;
    }

    /**
     * Sent only when a process is held and the last prepare succeeded. The start time is absolute;
     * for example, delay 0 and duration 2000 start a two-second fade right away, using the same
     * minimum-volume constant as the fades class.
     */
    @Override
    public void fadeOut(long delay, long duration) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        if (player != null) {
            if (isReady()) {
                InterProcessCmdFtResults fadeOutCmd = getInterProcessCmdFtResultsFactory().createFadeOutCommand(getAppLogger(), System.currentTimeMillis() + delay, duration, VLCAudioPlayerSPWithFades.MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS);

                getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(fadeOutCmd), getVisualUpdaterProviderThreadId(), false);
            }
        }
    }

    /**
     * Needs only a held process, not readiness, and unlike play and pause it does not notify the
     * listener of a state change.
     */
    @Override
    public void seek(long msec) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        if (player != null) {
            List<InterProcessCmdFtResults> cmds = new ArrayList<>();

            InterProcessCmdFtResults seekMsCommand = getInterProcessCmdFtResultsFactory().createSeekMsCommand(msec);

            cmds.add(seekMsCommand);

            //***

            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);
        }
    }

    /**
     * The listener is notified after the pause batch returns, so it gets the state read back from
     * the process.
     */
    @Override
    public void pause() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        if (player != null) {
            List<InterProcessCmdFtResults> cmds = new ArrayList<>();

            InterProcessCmdFtResults pauseCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.PAUSE);

            cmds.add(pauseCmd);

            //***

            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);

            //***

            notifyOnChangeState();
        }
    }

    /**
     * Like pause, the state is read back after the batch and passed to the listener.
     */
    @Override
    public void play() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        if (player != null) {
            List<InterProcessCmdFtResults> cmds = new ArrayList<>();

            // The prepare batch passes an absolute start time to createPlayCommand; this call
            // passes 0 instead.
            InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

            cmds.add(playCmd);

            //***

            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);

            //***

            notifyOnChangeState();
        }
    }

    /**
     * True only between a successful prepare and the next prepare or release.
     */
    @Override
    public boolean isReady() {
        return readyToPlay.get();
    }

    /**
     * Takes the first free pooled player other than playerToExclude and marks it busy. This may
     * return null when none is free. Each busy mark is undone by setAudioPlayerAsFree in the next
     * prepare or in release().
     */
    protected PlayerProcessState createPlayer(PlayerProcessState playerToExclude) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        PlayerProcessState playerProcessState = null;

        //***

        playerProcessState = getPlayersHolder().getFirstFreePlayerByType(playerToExclude, true);

        if (playerProcessState != null) {
            playerProcessState.setBusyPlayer(true);
        }

        //***

        return playerProcessState;
    }

    //***

    @Override
    public long getPositionMsec() throws Throwable {
        // Returns 0 before readiness or when the reply is null, the reported position once ready,
        // and -1 when ready but no process is held.
        ThreadType.checkNoVisualThread();

        //***

        long currPositionMs = 0;

        //***

        if (isReady()) {
            if (player == null) {
                currPositionMs = -1;
            } else {
                //*** Get current position of active player.

                PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);

                //***

                if (answer != null) {
                    currPositionMs = answer.getCurrPositionMs();
                }
            }
        }

        //***

        return currPositionMs;
    }

    /**
     * Every state, position and segment query goes through here, sharing
     * lastActualPlayerProcessStateDescrModelAudio with
     * VLCAudioPlayerSPWithFades.getActualPlayerProcessStateDescrForAll.
     */
    protected PlayerProcessStateDescr getActualPlayerProcessStateDescr(PlayerProcessState playerOrShadowPlayer) throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        PlayerProcessStateDescr result = VLCAudioPlayerSPWithFades.getActualPlayerProcessStateDescrForAll(playerOrShadowPlayer, lastActualPlayerProcessStateDescrModelAudio);

        //***

        return result;
    }

    @Override
    public MediaSegment getCurrentSegment() throws Throwable {
        // Unlike position and duration, there is no readiness check here; the held process is
        // queried as it is, even when null.
        ThreadType.checkNoVisualThread();

        //***

        PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);

        MediaSegment result = null;

        if (answer != null) {
            result = answer.getCurrentSegment();
        }

        //***

        return result;
    }

    /**
     * Sends the current options only to the process held by this instance, using the applying
     * variant of the command rather than the one in the prepare batch.
     */
    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();

        //***

        if (player != null) {
            SoundOptions soundOptions = getSoundCacheProvider().getCurrSoundOptionsAsSafe();

            //***

            InterProcessCmdFtResults setSoundCacheProviderOptsCommand = getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsCommand(soundOptions);

            //***

            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(setSoundCacheProviderOptsCommand), getVisualUpdaterProviderThreadId(), false);
        }
    }

    /**
     * Hook called by prepare right after a process is taken; it does nothing here.
     */
    protected void addDebugInfo(PlayerProcessState playerProcessState) {

    }

    //----------------------------------- Support Functions

    protected static InterProcessCmdFtResultsFactory getInterProcessCmdFtResultsFactory() {
        return InterProcessCmdFtResultsFactory.getInstance();
    }

    /**
     * These accessors look up their singleton or provider on every call, so nothing is cached in
     * the instance; the non-static ones can be overridden by a subclass.
     */
    protected static PlayersHolder getPlayersHolder() {
        return PlayersHolder.getInstance();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected static ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected ILocalization getILocalization() {
        return Localization.instance;
    }

    protected SeparateProcessPlayerProvider getSeparateProcessPlayerProvider() {
        return SeparateProcessPlayerProvider.getInstance();
    }

    /**
     * The visual updater's thread id is sent with every command batch in this class.
     */
    protected static long getVisualUpdaterProviderThreadId() {
        return Provider.getAppWrapper().getVisualUpdaterProvider().getThreadId();
    }
}
