/*
 * Drives one video clip at a time in a separate player process by sending batches of inter-process
 * commands through PlayersHolder, while the previous clip's process fades out as a "shadow".
 * prepareWithParams checks the URL, swaps processes (frees the old shadow, demotes the current
 * player to shadow, reserves a new free process) and sends the new one a prepare batch. The
 * outcome reaches both the done callback and the listener. A tick thread runs state notifications
 * while enableTicks is true. Window visibility is decided on the visual-updater thread from the
 * no-net-clients window state and whether the main stage is iconified.
 */
package com.fm.desktop.common.wrappers.player;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.InterProcessCmdFtResultsFactory;
import com.fm.core.MainViewPlayerInfo;
import com.fm.core.MediaSegment;
import com.fm.core.PlayerProcessState;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PlayerProcessStateDescrFtLastUpdTime;
import com.fm.core.PlayersHolder;
import com.fm.core.PrepareParams;
import com.fm.core.SetSoundMuteCmdParam;
import com.fm.core.SoundOptions;
import com.fm.core.TotalMainQTrack;
import com.fm.core.ViewContainer;
import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.core.enums.LibVlcState;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.StreamType;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.core.enums.NoNetClientsWindowState;
import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.interfaces.IMainStage;
import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.providers.DesktopProvider;
import com.fm.desktop.common.providers.SPPlayerProvider;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.player.PlayerProvider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.lib.service.tasks.SeparateProcessPlayerProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.providers.SoundCacheProvider;
import com.fm.providers.tasks.PlayerTickThread;
import com.fm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Almost every public method first calls ThreadType.checkNoVisualThread(), so the whole API is
 * meant to be driven from a non-visual thread; the inter-process round trips happen on that
 * calling thread.
 */
public class VLCVideoPlayerSP implements PlayerInterfaces.Player {
    private static final String TAG = VLCVideoPlayerSP.class.getSimpleName();

    /**
     * Caller tag passed from the queued visibility event and checked inside
     * updateVisibilityForPlayersByState, so that method is only run from that event.
     */
    private static final String ADD_EVENT_TO_UPD_VISIBILITY_PLAYERS_FUNC_CALLER = "addEventToUpdVisibilityPlayers";

    /**
     * Duration of the window opacity fade-in added as the last command of every prepare batch.
     */
    private static final long FADE_IN_OUT_OPACITY_DURATION_MS = 1_000;

    /**
     * Waiting time handed to the tick thread; each tick may query the player process and notify
     * the listener.
     */
    private static final long PLAYER_TICK_THREAD_TIME_WAITING_MILLIS = 3000L;

    /**
     *
     * "player" - player that play; "shadowPlayer" - last player that plays
     *
     */
    private volatile PlayerProcessState player = null;
    /**
     * Both fields are reassigned together only in swapPlayersFtCreateNewPlayerAsSafe and release;
     * a process sits in at most one of them, because createPlayer excludes the shadow when
     * reserving.
     */
    private volatile PlayerProcessState shadowPlayer = null;


    /**
     * Set false at the start of each prepare, true only in notifyOnReadyAsSafe, false again in
     * release; position, duration and tick notifications are gated on it.
     */
    private final AtomicBoolean readyToPlay = new AtomicBoolean(false);

    /**
     * Read when a prepare batch is built: true adds a play command right after the prepare-paused
     * command, so the clip starts without a separate play() call.
     */
    private final AtomicBoolean autoPlay = new AtomicBoolean(false);

    /**
     * Receives onLoaded, onPlayerChangeState and onRelease; cleared in release after onRelease is
     * sent.
     */
    private PlayerInterfaces.PlayerListener listener = null;

    /**
     * Started once in the constructor and kept for the object's life; nothing here stops it, only
     * enableTicks switches its work on and off.
     */
    private volatile PlayerTickThread playerTickThread;

    /**
     * Both the tick on/off flag and the monitor the tick thread locks while it reads the flag and
     * notifies.
     */
    private final Model<Boolean> enableTicks = new Model<>(false);

    /**
     * Cache passed to the shared state-query helper; replaced with an empty instance on every
     * prepare so a new clip never sees the previous clip's cached state.
     */
    private final Model<PlayerProcessStateDescrFtLastUpdTime> lastActualPlayerProcessStateDescrModelVideo = new Model<>(new PlayerProcessStateDescrFtLastUpdTime());


    /**
     * Hook called once per successful process reservation in prepare, with the new player before
     * its commands go out; empty here, for subclasses.
     */
    protected void addDebugInfo(PlayerProcessState playerProcessState) {
        //nothing here
    }

    /**
     * This and the following getters return shared singletons through protected methods, so a
     * subclass can substitute any of them.
     */
    protected InterProcessCmdFtResultsFactory getInterProcessCmdFtResultsFactory() {
        return InterProcessCmdFtResultsFactory.getInstance();
    }

    protected PlayersHolder getPlayersHolder() {
        return PlayersHolder.getInstance();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    protected ILocalization getILocalization() {
        return Localization.instance;
    }

    protected ThreadUtils getThreadUtils(){return ThreadUtils.getInstance();}

    protected SeparateProcessPlayerProvider getSeparateProcessPlayerProvider() {
        return SeparateProcessPlayerProvider.getInstance();
    }

    /**
     * Starting the tick thread here means ticks exist before any prepare, but they do nothing
     * until startTimer sets enableTicks.
     */
    public VLCVideoPlayerSP() throws Throwable {
        ThreadType.checkNoVisualThread();
        playerTickThread = createTickControlProviderAndStart();
    }

    /**
     * Entry point for a new clip; the reset steps run before URL checks, so a failing URL still
     * leaves the player not ready and with ticks off.
     */
    @Override
    public void prepareWithParams(PrepareParams prepareParamsNew, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) throws Throwable {
        ThreadType.checkNoVisualThread();
        readyToPlay.set(false);
        // Stops tick notifications so the listener gets no state change from the outgoing clip
        // while the new one loads.
        stopTimer();
        lastActualPlayerProcessStateDescrModelVideo.setObject(new PlayerProcessStateDescrFtLastUpdTime());
        // An empty string means the URL passed; any text is the error message used for the
        // exception given to notifyOnError.
        String errorsWhenCheckUrl = getErrorsWhenCheckUrl(prepareParamsNew.url, prepareParamsNew);
        if (!StringUtils.isEmpty(errorsWhenCheckUrl)) {
            Exception exception = new Exception(errorsWhenCheckUrl);
            notifyOnError(prepareParamsNew, exception, doneRunnableWhenSuccessOrError);
            return;
        } else {
            prepareWithParamsAfterUrlChecked(prepareParamsNew, doneRunnableWhenSuccessOrError);
        }
    }


    /**
     * Reached from prepareWithParams once the URL has passed; reports its result only through
     * notifyOnReadyAsSafe or notifyOnError and does not throw for a failed command batch.
     */
    protected void prepareWithParamsAfterUrlChecked(PrepareParams prepareParamsNew, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) throws Throwable{
        ThreadType.checkNoVisualThread();
        // The params are normalised by the fadeless audio player's helper, so both player kinds
        // apply the same corrections before commands are built.
        prepareParamsNew =VLCFadelessAudioPlayer.correctPreparedParamsNew(prepareParamsNew);
        // The swap also sets the field itself; the assignment stores the same reserved process, or
        // null when none was free.
        player = swapPlayersFtCreateNewPlayerAsSafe();
        if (player == null) {
            // No free player process: the previous clip still fades out and the prepare fails.
            fadeOutForShadowPlayer(prepareParamsNew);
            notifyOnError(prepareParamsNew, new Exception(TAG + ": prepareWithParams(): no free player process"), doneRunnableWhenSuccessOrError);
            return;
        }
        // The new process's state description records what it was prepared with before any command
        // is sent.
        player.getPlayerProcessStateDescr().setPrepareParams(prepareParamsNew);
        addDebugInfo(player);
        // The old clip's fade-out is sent before the new clip's prepare batch, so the two overlap
        // as a cross-fade.
        fadeOutForShadowPlayer(prepareParamsNew);

        List<InterProcessCmdFtResults> cmdsForPlayer = createCmdsForPlayerForNextTrack(prepareParamsNew);

        // The whole prepare batch goes out in one call to the new process; the answer says which
        // commands were received and done.
        PlayerProcessStateDescr answer = getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmdsForPlayer, getVisualUpdaterProviderThreadId(), true);
        // Stays false when the answer is judged wrong as a whole; then unGotOrNotDoneCmds stays
        // empty and the error text comes only from the player state.
        boolean fullSuccess = false;
        List<InterProcessCmdFtResults> unGotOrNotDoneCmds = new ArrayList<>();
        if (!(PlayerProcessStateDescr.isWrongPlayerProcessDescr(answer))) {
            unGotOrNotDoneCmds = getPlayersHolder().getUnsuccessOrNoDoneCmds(getAppLogger(), answer, cmdsForPlayer);
            fullSuccess = CollectionUtilsFm.isEmpty(unGotOrNotDoneCmds);
        }
        // Only in a service build is a visibility update queued after a prepare, whether it
        // succeeded or not.
        boolean service = BuildConfigHelper.getInstance().isService();
        if(service) {
            addEventToUpdVisibilityPlayersAsSafe(VisualUpdaterEventType.VLCVideoPlayerSP_prepareWithParamsAfterUrlChecked);
        }

        // Success needs every command in the batch confirmed; one missing or failed command, e.g.
        // the seek, turns the whole prepare into an error.
        if (fullSuccess) {
            notifyOnReadyAsSafe(prepareParamsNew, doneRunnableWhenSuccessOrError);
        } else {
            // Builds the error message from the player's own errors plus the commands that were
            // not received or not done.
            StringBuilder sbErrors = PlayerProcessState.collectAllErrorsByPlayerFtCmds(player, unGotOrNotDoneCmds);
            Exception exception = new Exception(sbErrors.toString());
            notifyOnError(prepareParamsNew, exception, doneRunnableWhenSuccessOrError);
        }
    }

    /**
     * Exceptions from the timer, the callback or the listener are logged and never reach the
     * preparing caller.
     */
    protected void notifyOnReadyAsSafe(PrepareParams prepareParamsNew, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError){
        try {
            // Set before the callbacks run, so a callback that calls getPositionMsec or play
            // already sees the player as ready.
            readyToPlay.set(true);
            // Ticks may stay off here: advert tracks never enable them.
            startTimer(prepareParamsNew);
            if (doneRunnableWhenSuccessOrError != null) {
                doneRunnableWhenSuccessOrError.run(true);
            }
            if (listener != null) {
                listener.onLoaded(true);
            }
        }catch(Throwable e){
            getAppLogger().logError(TAG, "notifyOnReady() failed", e);
        }
    }

    @Override
    public void setAutoPlay(boolean value) {
        autoPlay.set(value);
    }

    /**
     * Streaming mode overrides the request: setMute(false) while streaming still sends mute=true,
     * and the prepare batch then skips the fade-in.
     */
    protected InterProcessCmdFtResults createSetMuteCmd(boolean value) {
        boolean realMute = value;
        if (Config.getInstance().isStreamingMode()) {
            realMute = true;
        }
        InterProcessCmdFtResults muteCommand = getInterProcessCmdFtResultsFactory().createSetMuteCommand(realMute);
        return muteCommand;
    }

    /**
     * Sent only to the current player; the fading shadow keeps its own mute state.
     */
    @Override
    public void setMute(boolean value) throws Throwable {
        ThreadType.checkNoVisualThread();
        InterProcessCmdFtResults muteCmd = createSetMuteCmd(value);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(muteCmd), getVisualUpdaterProviderThreadId(), false);
    }

    /**
     * Rotation order matters: free the old shadow first, then demote the current player, then
     * reserve a process other than the new shadow. Example: player A, shadow B gives B freed,
     * shadow A, player C; with no free process, player becomes null while A still fades.
     */
    protected PlayerProcessState swapPlayersFtCreateNewPlayerAsSafe() throws Throwable {
        ThreadType.checkNoVisualThread();
        // setAudioPlayerAsFree always returns null, so this clears the field after releasing the
        // busy flag.
        shadowPlayer = setAudioPlayerAsFree(shadowPlayer);
        shadowPlayer = player;
        player = createPlayer(shadowPlayer);
        return player;
    }

    /**
     * Clears the busy flag so PlayersHolder can hand the process out again; callers must assign
     * the returned null back to their field.
     */
    protected PlayerProcessState setAudioPlayerAsFree(PlayerProcessState playerProcessState) {
        if (playerProcessState != null) {
            playerProcessState.setBusyPlayer(false);
            playerProcessState = null;
        }
        return playerProcessState;
    }


    /**
     * An empty URL is an error; a local file must exist unless needToPlayOnline is set, so online
     * URLs are not checked against the file system.
     */
    private String getErrorsWhenCheckUrl(String url, PrepareParams prepareParamsNew) {
        String errors = "";
        if (StringUtils.isEmpty(url)) {
            errors = String.format("%s, %s", TAG, "prepareWithParams(): empty prepareParams.url value");
        } else {
            File file = new File(FileUtils.getUriPath(url));
            if (file == null) {
                errors = String.format("%s, %s [%s]", TAG, "prepareWithParams(): invalid prepareParams.url value", url);
            } else if (!prepareParamsNew.needToPlayOnline && !file.exists()) {
                errors = String.format("%s, %s [%s]", TAG, "prepareWithParams(): file not exists", file.getAbsolutePath());
            }
        }
        return errors;
    }

    /**
     * Reports failure as run(false) on the done callback; the listener gets no callback on error,
     * and readyToPlay stays false from the start of the prepare.
     */
    protected void notifyOnError(PrepareParams preparedParams, Throwable t, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) {
        try {
            if (doneRunnableWhenSuccessOrError != null) {
                doneRunnableWhenSuccessOrError.run(false);
            }
        }catch(Throwable ex){
            // A failing callback is logged and the original error is still logged after it.
            getAppLogger().logError(TAG, "", ex);
        }
        if (t != null) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    @Override
    public void setListener(PlayerInterfaces.PlayerListener playerListener) {
        listener = playerListener;
    }

    /**
     * Reserves the first free process from PlayersHolder other than playerToExclude and marks it
     * busy; returns null when none is free.
     */
    protected PlayerProcessState createPlayer(PlayerProcessState playerToExclude) throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerProcessState playerProcessState = getPlayersHolder().getFirstFreePlayerByType(playerToExclude, false);
        if (playerProcessState != null) {
            playerProcessState.setBusyPlayer(true);
        }
        return playerProcessState;
    }

    @Override
    public boolean isReady() {
        return readyToPlay.get();
    }

    /**
     * Returns 0 while not ready, -1 when ready but the process was swapped away and none was free
     * (as after fadeOut), otherwise the process's position.
     */
    @Override
    public long getPositionMsec() throws Throwable {
        ThreadType.checkNoVisualThread();
        long currPositionMs = 0L;
        if (isReady()) {
            if (player == null) {
                currPositionMs = -1L;
            } else {
                PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);
                if (answer != null) {
                    currPositionMs = answer.getCurrPositionMs();
                }
            }
        }
        return currPositionMs;
    }

    /**
     * Shared with the audio players; the video player's own cache model is passed in, so its
     * cached state is kept apart from theirs.
     */
    protected PlayerProcessStateDescr getActualPlayerProcessStateDescr(PlayerProcessState playerOrShadowPlayer) throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerProcessStateDescr result = VLCAudioPlayerSPWithFades.getActualPlayerProcessStateDescrForAll(
                playerOrShadowPlayer, lastActualPlayerProcessStateDescrModelVideo);
        return result;
    }

    /**
     * Returns null when the process state cannot be obtained.
     */
    @Override
    public MediaSegment getCurrentSegment() throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);
        MediaSegment result = null;
        if (answer != null) {
            result = answer.getCurrentSegment();
        }
        return result;
    }


    /**
     * Only the current player gets the options; the fading shadow is not updated.
     */
    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player == null) {
            return;
        }
        SoundOptions soundOptions = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
        InterProcessCmdFtResults setSoundCacheProviderOptsCommand = getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsCommand(soundOptions);

        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(setSoundCacheProviderOptsCommand), getVisualUpdaterProviderThreadId(), false);
    }

    @Override
    public void setNullForInnerParams() throws Throwable {
        ThreadType.checkNoVisualThread();
        //nothing here;
    }

    @Override
    public void setLayout(ViewContainer.ViewGroup viewGroup) {
        //nothing here;
    }

    @Override
    public ViewContainer.View getView() {
        return null;
    }

    /**
     * Errors are logged rather than thrown, unlike the other command senders.
     */
    @Override
    public void setVolume(float valueOf0to1) {
        try {
            InterProcessCmdFtResults setSoundVolumeCmd = getInterProcessCmdFtResultsFactory().createSetSoundVolumeCommand(valueOf0to1);
            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(setSoundVolumeCmd), getVisualUpdaterProviderThreadId(), false);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Returns -1 until ready or when no state is obtained; the thread check happens inside
     * getActualPlayerProcessStateDescr.
     */
    @Override
    public long getDurationMsec() throws Throwable {
        long result = -1L;
        if (isReady()) {
            PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);
            if (answer != null) {
                result = answer.getDurationByVlcPlayerMs();
            }
        }
        return result;
    }

    /**
     * One batch holds the position update and, when nextTrack is given, the next-track update; the
     * same batch is sent to the current player and the shadow.
     */
    public void updatePlayerPosition(long positionMs, long durationMs, TotalMainQTrack nextTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        List<InterProcessCmdFtResults> commands = new ArrayList<>();
        InterProcessCmdFtResults updatePlayerPositionCmd = getInterProcessCmdFtResultsFactory().createUpdatePlayerPositionCommand(positionMs, durationMs);
        commands.add(updatePlayerPositionCmd);
        if (nextTrack != null) {
            InterProcessCmdFtResults updateNextTrackCmd = getInterProcessCmdFtResultsFactory().createUpdateNextTrackCommand(nextTrack);
            commands.add(updateNextTrackCmd);
        }
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, commands, getVisualUpdaterProviderThreadId(), false);
        // The shadow gets the same commands, so a clip that is still fading out shows the same
        // position and next-track info.
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), shadowPlayer, commands, getVisualUpdaterProviderThreadId(), false);
    }

    /**
     * Sends the same player info to both processes.
     */
    public void updatePlayerInfo(MainViewPlayerInfo playerInfo) throws Throwable {
        ThreadType.checkNoVisualThread();
        InterProcessCmdFtResults updatePlayerInfoCmd = getInterProcessCmdFtResultsFactory().createUpdatePlayerInfoCommand(playerInfo);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(updatePlayerInfoCmd), getVisualUpdaterProviderThreadId(), false);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), shadowPlayer, Arrays.asList(updatePlayerInfoCmd), getVisualUpdaterProviderThreadId(), false);
    }

    /**
     * Sends the next-track update to both processes, like updatePlayerPosition.
     */
    public void updateNextTrack(TotalMainQTrack nextTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        InterProcessCmdFtResults updateNextTrackCmd = getInterProcessCmdFtResultsFactory().createUpdateNextTrackCommand(nextTrack);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, Arrays.asList(updateNextTrackCmd), getVisualUpdaterProviderThreadId(), false);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), shadowPlayer, Arrays.asList(updateNextTrackCmd), getVisualUpdaterProviderThreadId(), false);
    }


    /**
     * Sends the sound options and a fade-out to shadowPlayer, as the audio player does.
     */
    protected void fadeOutForShadowPlayer(PrepareParams prepareParamsNew) throws Throwable {
        ThreadType.checkNoVisualThread();
        List<InterProcessCmdFtResults> cmdsForShadowPlayer = new ArrayList<>();
        cmdsForShadowPlayer.add(getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(getSoundCacheProvider().getCurrSoundOptionsAsSafe()));
        // The fade start is an absolute time: now plus fadeOutDelay, e.g. delay 500 ms and
        // duration 2000 ms starts the fade half a second after the batch is built and ends it 2.5
        // s after.
        cmdsForShadowPlayer.add(getInterProcessCmdFtResultsFactory().createFadeOutCommand(getAppLogger(), System.currentTimeMillis() + prepareParamsNew.fadeOutDelay, prepareParamsNew.fadeOutDuration, VLCAudioPlayerSPWithFades.MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS));
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), shadowPlayer, cmdsForShadowPlayer, getVisualUpdaterProviderThreadId(), false);
    }

    /**
     * Only acts when a prepared player exists. The current process becomes the shadow and fades
     * out with the given delay and duration; a fresh one is reserved, so later play/pause/seek go
     * to the new process. readyToPlay is left as it is.
     */
    @Override
    public void fadeOut(long delay, long duration) throws Throwable {
        ThreadType.checkNoVisualThread();
        // Nothing happens before a successful prepare or after release.
        if (player != null && isReady()) {
            // After this the old process is the shadow; with no free process, player becomes null
            // while readyToPlay stays true, so getPositionMsec returns -1 until the next prepare.
            player = swapPlayersFtCreateNewPlayerAsSafe();
            // A fresh PrepareParams only carries the delay and duration read by
            // fadeOutForShadowPlayer.
            PrepareParams prepareParams = new PrepareParams();
            prepareParams.fadeOutDelay = delay;
            prepareParams.fadeOutDuration = duration;
            fadeOutForShadowPlayer(prepareParams);
        }
    }

    @Override
    public boolean isCrossFadeSupported() {
        return true;
    }

    /**
     * Any libVLC state other than the four mapped ones, or no player or no state answer, reads as
     * STATE_UNLOADED.
     */
    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() throws Throwable {
        ThreadType.checkNoVisualThread();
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
        return playerState;
    }

    /**
     * True only for libvlc_Playing on the current player; a shadow that is still fading does not
     * count.
     */
    @Override
    public boolean isPlaying() throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerInterfaces.PlayerStatePI actualPlayerState = getPlayerState();
        return actualPlayerState == PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    public int getContentType() {
        return 1;
    }

    private void notifyOnRelease(){
        if (listener != null) {
            try {
                listener.onRelease(this);
            }catch(Throwable e){
                getAppLogger().logError(TAG, "notifyOnRelease() failed", e);
            }
        }
    }

    /**
     * The order is stop ticks, tell the listener, then stop both processes and free them, so the
     * listener is notified while the player still holds its processes.
     */
    @Override
    public void release() throws Throwable {
        ThreadType.checkNoVisualThread();
        stopTimer();
        // Runs while listener is still set, which is cleared at the end of this method.
        notifyOnRelease();

        // Fade animators are cancelled before STOP in the same batch, so no running fade acts on a
        // stopped process.
        List<InterProcessCmdFtResults> cmds = new ArrayList<>();
        InterProcessCmdFtResults cancelFadesCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.CANCEL_FADE_ANIMATORS);
        cmds.add(cancelFadesCmd);

        InterProcessCmdFtResults stopCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.STOP);
        cmds.add(stopCmd);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), shadowPlayer, cmds, getVisualUpdaterProviderThreadId(), false);
        // Both processes are freed for reuse; a later prepare starts with no shadow to fade out.
        player = setAudioPlayerAsFree(player);
        shadowPlayer = setAudioPlayerAsFree(shadowPlayer);
        listener = null;
        readyToPlay.set(false);
    }

    /**
     * No-op when no process is reserved; only the current player seeks.
     */
    @Override
    public void seek(long msec) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {
            List<InterProcessCmdFtResults> cmds = new ArrayList<>();
            InterProcessCmdFtResults seekMsCommand = getInterProcessCmdFtResultsFactory().createSeekMsCommand(msec);
            cmds.add(seekMsCommand);
            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);
        }
    }

    /**
     * The listener hears about this only if the process still reports Playing right after the
     * pause command.
     */
    @Override
    public void pause() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {
            List<InterProcessCmdFtResults> cmds = new ArrayList<>();
            InterProcessCmdFtResults pauseCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.PAUSE);
            cmds.add(pauseCmd);
            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);
            notifyOnChangeState();
        }
    }

    /**
     * Play is sent with 0 and is a no-op when no process is reserved.
     */
    @Override
    public void play() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {
            List<InterProcessCmdFtResults> cmds = new ArrayList<>();
            // Same play command as the one autoPlay adds to the prepare batch.
            InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);
            cmds.add(playCmd);
            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), player, cmds, getVisualUpdaterProviderThreadId(), false);
            notifyOnChangeState();
        }
    }


    /**
     * Queries state, position and segment first, then calls the listener only while ready and
     * playing; paused or finished states are not reported through here.
     */
    protected void notifyOnChangeState() throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerInterfaces.PlayerStatePI state = getPlayerState();
        long position = getPositionMsec();
        MediaSegment currSegment = getCurrentSegment();
        if (isReady() && state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING && listener != null) {
            try {
                listener.onPlayerChangeState(state, position, currSegment);
            } catch (Exception e) {
                getAppLogger().logError(TAG, "notifyOnChangeState() failed", e);
            }
        }
    }

    /**
     * Used by the tick thread, where any error is logged and the thread keeps going.
     */
    private void doPlayerChangeStateAsSafe() {
        try {
            notifyOnChangeState();
        }catch(Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Builds an anonymous tick thread with a fixed waiting time whose idle hook notifies only when
     * ticks are enabled, starts it and returns it; it also stores it in the field.
     */
    protected PlayerTickThread createTickControlProviderAndStart() {
        playerTickThread = new PlayerTickThread("videoPlayer") {
            @Override
            protected long determineTimeWaitingMs() {
                // Fixed 3000 ms, regardless of clip length or state.
                return PLAYER_TICK_THREAD_TIME_WAITING_MILLIS;
            }

            @Override
            public void execActionWhenEventsIsEmpty() {
                // Holding the enableTicks monitor during the notification keeps two notifications
                // from this hook from overlapping.
                synchronized (enableTicks) {
                    boolean enablePlayerTick = enableTicks.getObject();
                    if (enablePlayerTick) {
                        doPlayerChangeStateAsSafe();
                    }
                }
            }

            @Override
            public IAppLogger getAppLogger() {
                return VLCVideoPlayerSP.getAppLogger();
            }
        };
        playerTickThread.startThread();
        return playerTickThread;
    }

    /**
     * Only clears the flag; the tick thread keeps running and simply skips the notification.
     */
    private void stopTimer() {
        enableTicks.setObject(false);
    }

    /**
     * Ticks are enabled unless the current track comes from either adverts queue; with null params
     * or no current track they are enabled.
     */
    private void startTimer(PrepareParams prepareParamsNew) {
        boolean enableTicksLoc = true;
        if (prepareParamsNew != null && prepareParamsNew.currentTrack != null) {
            PrivacyQueueEnum privacyQueueEnum = prepareParamsNew.currentTrack.getQueueId();
            // Example: a track from ADVERTS_QUEUE_NO_INTERRUPTED leaves enableTicks false, so no
            // periodic state changes reach the listener during the advert.
            if (privacyQueueEnum == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED || privacyQueueEnum == PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED) {
                enableTicksLoc = false;
            }
        }
        if (enableTicksLoc) {
            enableTicks.setObject(true);
        }
    }

    /**
     * Shows the video window, brings it to front and matches it to the main stage's size and
     * position. With applyToShadowPlayer the shadow is targeted as is, even when null; otherwise a
     * missing current player is first reserved.
     */
    public void toFrontFtIconifiedFalse(boolean applyToShadowPlayer) throws Throwable{
        ThreadType.checkNoVisualThread();
        List<InterProcessCmdFtResults> cmds = new ArrayList<>();
        InterProcessCmdFtResults changeVisibility = getInterProcessCmdFtResultsFactory().createSetVisibilityCommand(true);
        cmds.add(changeVisibility);

        InterProcessCmdFtResults toFront = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.TO_FRONT);
        cmds.add(toFront);

        /*
         *
         * do not comment the next code fragment
         *
         */
        PointFM windowSize = new PointFM(0.0, 0.0);
        // Without a main stage, size and coordinates stay at (0, 0).
        IMainStage iMainStage = getIMain().getIMainStage();
        if(iMainStage != null) {
            windowSize = iMainStage.getWindowSize();
        }
        // Size goes before position in the batch, both after the show and to-front commands.
        InterProcessCmdFtResults setNewSize = getInterProcessCmdFtResultsFactory().createSetSizesCommand(windowSize);
        cmds.add(setNewSize);

        PointFM windowCoords = new PointFM(0.0, 0.0);
        if(iMainStage != null) {
            windowCoords = iMainStage.getWindowCoords();
        }
        // The window is placed at the main stage's coordinates, so it overlays the main window.
        InterProcessCmdFtResults setNewCoords = getInterProcessCmdFtResultsFactory().createSetCoordsXYCommand(windowCoords);
        cmds.add(setNewCoords);
        /*
         *
         * do not comment the previous code fragment
         *
         */
        PlayerProcessState playerProcessState = player;
        if(applyToShadowPlayer){
            playerProcessState = shadowPlayer;
        }else{
            if(playerProcessState == null){
                // This also rotates the processes: the current shadow is freed and the new shadow
                // is the null player, so any clip that is still fading loses its process
                // reservation.
                playerProcessState = swapPlayersFtCreateNewPlayerAsSafe();
            }
        }
        getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), playerProcessState, cmds, getVisualUpdaterProviderThreadId(), false);
    }

    /**
     * Hides the window and sends it to back; unlike toFrontFtIconifiedFalse it never reserves a
     * process and sends nothing when the target is null.
     */
    public void toBackFtIconifiedTrue(boolean applyToShadowPlayer) throws Throwable{
        ThreadType.checkNoVisualThread();
        List<InterProcessCmdFtResults> cmds = new ArrayList<>();
        InterProcessCmdFtResults changeVisibility = getInterProcessCmdFtResultsFactory().createSetVisibilityCommand(false);
        cmds.add(changeVisibility);

        InterProcessCmdFtResults toBack = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.TO_BACK);
        cmds.add(toBack);
        // The current player is the default target; true selects the shadow instead.
        PlayerProcessState playerProcessState = player;
        if(applyToShadowPlayer){
            playerProcessState = shadowPlayer;
        }

        //WARNING: always set playerProcessState to getPlayersHolder().executeCommandsByPlayerAsSafe!!!
        if(playerProcessState != null) {
            getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(), playerProcessState, cmds, getVisualUpdaterProviderThreadId(), false);
        }
    }

    /**
     * Acts only on the current player, not the shadow.
     */
    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
        PlayerProcessState.sendFlagToReCreatePlayerAsSafe(getAppLogger(), player, successSwitching);
    }

    /**
     * Delegates the liveness check for the current player to the audio player's shared helper.
     */
    public boolean isPlayerAliveForSP() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean alive = VLCAudioPlayerSP.isPlayerAliveForAnyPlayerSP(player);
        return alive;
    }

    protected IMain getIMain() {
        return DesktopProvider.getMainWrapper();
    }

    protected static SPPlayerProvider getSPPlayerProvider() {
        return SPPlayerProvider.getInstance();
    }

    protected static PlayerProvider getPlayerProvider() {
        return PlayerProvider.getInstance();
    }


    /**
     * Command order in the batch: sound options without applying them, prepare paused, show the
     * video window, optional play, mute, seek, fade-in, player info, then the opacity fade-in.
     * Fade-in is added only when the effective mute is false, so streaming mode never gets a
     * fade-in.
     */
    protected List<InterProcessCmdFtResults> createCmdsForPlayerForNextTrack(PrepareParams prepareParamsNew) throws Throwable{
        // The batch is built in full here and sent in one call by
        // prepareWithParamsAfterUrlChecked.
        ThreadType.checkNoVisualThread();
        List<InterProcessCmdFtResults> cmdsForPlayer = new ArrayList<>();

        // Sound options go first, without applying them, so the process has them before the
        // prepare command.
        InterProcessCmdFtResults setSoundCacheProviderOpts = getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(getSoundCacheProvider().getCurrSoundOptionsAsSafe());
        cmdsForPlayer.add(setSoundCacheProviderOpts);

        // Streaming settings are read from Config at prepare time and passed inside the prepare
        // command.
        boolean streamingMode = Config.getInstance().isStreamingMode();
        StreamType streamType = Config.getInstance().getStreamType();
        String streamPort = Config.getInstance().getStreamingPort();
        InterProcessCmdFtResults prepareFtPauseCmd  = getInterProcessCmdFtResultsFactory().createPrepareNextTrackFtPauseCommand(prepareParamsNew, 0.0f, streamingMode, streamType, streamPort);
        cmdsForPlayer.add(prepareFtPauseCmd);

        InterProcessCmdFtResults showVideoPlayerCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.SHOW_VIDEO_PLAYER_FT_HIDE_BG_IMAGE);
        cmdsForPlayer.add(showVideoPlayerCmd);

        // autoPlay is read now, so changing it later affects only the next prepare.
        if(autoPlay.get()) {
            InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);
            cmdsForPlayer.add(playCmd);
        }

        InterProcessCmdFtResults muteCmd = createSetMuteCmd(prepareParamsNew.mute);
        // The effective mute is read back from the command, so the streaming override decides
        // whether a fade-in follows.
        SetSoundMuteCmdParam setSoundMuteCmdParam = (SetSoundMuteCmdParam)muteCmd.getCmdParams();
        cmdsForPlayer.add(muteCmd);
        // The seek follows the prepare and optional play, so the clip starts at positionMsec.
        InterProcessCmdFtResults seekMsCmd = getInterProcessCmdFtResultsFactory().createSeekMsCommand(prepareParamsNew.positionMsec);
        cmdsForPlayer.add(seekMsCmd);

        // Example: fadeInDelay 0 and fadeInDuration 1000 ramp the volume up over the first second
        // after the batch is built; a muted clip gets no fade-in.
        if(!setSoundMuteCmdParam.isMute()) {
            InterProcessCmdFtResults fadeInCmd = getInterProcessCmdFtResultsFactory().createFadeInCommand(getAppLogger(), System.currentTimeMillis() + prepareParamsNew.fadeInDelay, prepareParamsNew.fadeInDuration, VLCAudioPlayerSPWithFades.MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS);
            cmdsForPlayer.add(fadeInCmd);
        }

        // Player info is taken from the app's main player at build time.
        MainViewPlayerInfo mainViewPlayerInfo = new MainViewPlayerInfo(Provider.getAppWrapper().getPlayer());
        InterProcessCmdFtResults updatePlayerInfoCmd = getInterProcessCmdFtResultsFactory().createUpdatePlayerInfoCommand(mainViewPlayerInfo);
        cmdsForPlayer.add(updatePlayerInfoCmd);

        // The opacity fade-in starts at build time and lasts FADE_IN_OUT_OPACITY_DURATION_MS,
        // independent of the sound fade-in delay.
        cmdsForPlayer.add(getInterProcessCmdFtResultsFactory().createFadeInOpacityCommand(getAppLogger(), System.currentTimeMillis(), FADE_IN_OUT_OPACITY_DURATION_MS, 0.0f));

        return cmdsForPlayer;
    }


    /**
     * Returns null when the provider's video player is absent or is another implementation, so
     * callers must check the result.
     */
    public static VLCVideoPlayerSP getVLCVideoPlayerSP() throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerInterfaces.Player anyVideoPlayer = getPlayerProvider().prepareVideoPlayer();
        VLCVideoPlayerSP vlcVideoPlayerSP = null;
        if(anyVideoPlayer != null && anyVideoPlayer instanceof VLCVideoPlayerSP){
            vlcVideoPlayerSP = (VLCVideoPlayerSP) anyVideoPlayer;
        }
        return vlcVideoPlayerSP;
    }


    protected static VisualUpdaterProvider getVisualUpdaterProvider() {
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }

    /**
     * Every command send passes this thread id to PlayersHolder.
     */
    protected static long getVisualUpdaterProviderThreadId(){
        return Provider.getAppWrapper().getVisualUpdaterProvider().getThreadId();
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }




    /**
     * Only the current player is sent back, not the shadow; the caller tag limits this to
     * updateVisibilityForPlayersByState.
     */
    protected void toBackAllVideoPlayers(String funcCaller) throws Throwable{
        ThreadType.checkNoVisualThread();
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaller, "updateVisibilityForPlayersByState");
        toBackFtIconifiedTrue(false);
    }



    /**
     * Does not act directly: it queues an event on the visual updater and returns; errors while
     * queuing are logged.
     */
    public static void addEventToUpdVisibilityPlayersAsSafe(VisualUpdaterEventType eventType){
        try {
            // The runnable looks up the video player when it runs, so it acts on whatever video
            // player the provider holds at that moment and does nothing if it is not this class.
            RunnableAsSafe runnableAsSafe = new RunnableAsSafe(getAppLogger(), ()->{
                ThreadType.checkNoVisualThread();
                VLCVideoPlayerSP vlcVideoPlayerSP  = getVLCVideoPlayerSP();
                if(vlcVideoPlayerSP != null) {
                    // Passes the caller tag that updateVisibilityForPlayersByState checks.
                    vlcVideoPlayerSP.updateVisibilityForPlayersByState(eventType, ADD_EVENT_TO_UPD_VISIBILITY_PLAYERS_FUNC_CALLER);
                }
            });
            VisualUpdaterEvent event = new VisualUpdaterEvent();
            event.setRunnableAsSafe(runnableAsSafe);
            event.setEventType(eventType);
            getVisualUpdaterProvider().addEvent(event);
        }catch(Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Decides the video window's place from two inputs. Example: VIDEO_WINDOWS_ON_TOP with the
     * main stage not iconified brings it to front; the same state with the stage iconified, any
     * other state, or no main stage sends it to back.
     */
    protected void updateVisibilityForPlayersByState(VisualUpdaterEventType eventTypeFinal, String funcCaller) throws Throwable{
        ThreadType.checkNoVisualThread();
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaller, ADD_EVENT_TO_UPD_VISIBILITY_PLAYERS_FUNC_CALLER);
        String funcCallerMe = "updateVisibilityForPlayersByState";
        // The no-net-clients state is read before the stage check, so
        // getINoNetClientsDesignProvider() must return a provider even when there is no main
        // stage.
        NoNetClientsWindowState noNetClientsWindowState = getIMain().getINoNetClientsDesignProvider().getNoNetClientsWindowState();
        IStage stage = getIMain().getIMainStage();
        // With no main stage the window goes back and nothing is logged.
        if(stage == null) {
            toBackAllVideoPlayers(funcCallerMe);
            return;
        }
        boolean mainStageIconified = stage.isIconified();
        boolean needMoveVideoWindowToTop = false;
        if (noNetClientsWindowState == NoNetClientsWindowState.VIDEO_WINDOWS_ON_TOP) {
            if (!mainStageIconified) {
                needMoveVideoWindowToTop = true;
            }
        }
        if(needMoveVideoWindowToTop) {
            // Targets the current player, reserving one if it is null.
            toFrontFtIconifiedFalse(false);
        }else{
            toBackAllVideoPlayers(funcCallerMe);
        }


        // The decision and its inputs are written to the spam log only on the paths that have a
        // main stage.
        String message = "updateVisibilityForPlayersByState: eventType = " + eventTypeFinal.toString()
                + "\n needMoveVideoWindowToTop = " + needMoveVideoWindowToTop
                + "\n noNetClientsWindowState = " + noNetClientsWindowState.toString()
                + "\n mainStageIconified = " + mainStageIconified;
        getAppLogger().infoForSpamLog(TAG, message, null);
    }
}
