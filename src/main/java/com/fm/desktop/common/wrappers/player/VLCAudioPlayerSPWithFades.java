/*
 * Plays one audio track at a time through separate player processes taken from the shared
 * PlayersHolder pool, talking to them only through batches of inter-process commands. Two process
 * slots are kept: player holds the current track and shadowPlayer holds the previous one while it
 * fades out. Preparing a track swaps the slots and reserves a fresh free process, then fades out
 * the old one. It then sends options, prepare-paused, seek, optional play, mute and fade-in as one
 * batch, and reports success to the callback and listener but failure only to the callback. State
 * queries go through a state snapshot cached for 600 ms, and most public methods that talk to a
 * process first check that they are not on the visual thread.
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
import com.fm.core.ViewContainer.View;
import com.fm.core.ViewContainer.ViewGroup;
import com.fm.core.enums.LibVlcState;
import com.fm.core.enums.StreamType;
import com.fm.core.interfaces.PlayerInterfaces.Player;
import com.fm.core.interfaces.PlayerInterfaces.PlayerListener;
import com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.SeparateProcessPlayerProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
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

import static com.fm.core.enums.InterProcessCommandType.CANCEL_FADE_ANIMATORS;
import static com.fm.core.enums.InterProcessCommandType.GET_CURRENT_STATE;
import static com.fm.core.enums.InterProcessCommandType.PAUSE;
import static com.fm.core.enums.InterProcessCommandType.STOP;
import static com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
import static com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
import static com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED;
import static com.fm.libcore4all.core.ThreadType.checkNoVisualThread;
import static com.fm.libcore4all.utils.AnyValueCheckers.throwIfFalse;

public class VLCAudioPlayerSPWithFades implements Player {
	private static final String TAG = VLCAudioPlayerSPWithFades.class.getSimpleName();

	/**
	 * Passed as the last argument of both the fade-in and the fade-out commands built here.
	 */
	public static final float MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS = 0.35f;

	/**
	 * Process of the current track; null before the first prepare, when no free process was found,
	 * and after release.
	 */
	private volatile PlayerProcessState player = null;
	/**
	 * Process of the previous track, kept busy while it fades out; it is freed on the next swap or
	 * on release.
	 */
	private volatile PlayerProcessState shadowPlayer = null;

	/**
	 * True only after a prepare whose whole command batch succeeded; cleared at the start of each
	 * prepare and on release, and it gates position and duration.
	 */
	private final AtomicBoolean readyToPlay = new AtomicBoolean(false);
	/**
	 * When set, prepare adds a play command so the track starts on its own after the fade-in
	 * delay; otherwise it stays paused until play().
	 */
	private final AtomicBoolean autoPlay = new AtomicBoolean(false);

	private PlayerListener listener = null;

	/**
	 * Total segment duration of the last successfully prepared track, reported only while ready.
	 */
	private final AtomicLong trackDuration = new AtomicLong(0);

	/**
	 * Last state answer and its time, shared by all state queries; replaced with a fresh object on
	 * each prepare so the previous process's state is not served for the new track.
	 */
	private final Model<PlayerProcessStateDescrFtLastUpdTime> lastActualPlayerProcessStateDescrModelAudio =
			new Model<PlayerProcessStateDescrFtLastUpdTime>(new PlayerProcessStateDescrFtLastUpdTime());

	/**
	 * Throws unless the argument is a VLCAudioPlayerSP instance, and refuses to run on the visual
	 * thread.
	 */
	public VLCAudioPlayerSPWithFades(Object classCallerForCheck) throws Throwable {
		checkNoVisualThread();
		throwIfFalse(classCallerForCheck instanceof VLCAudioPlayerSP);
	}

	/**
	 * Validates the url first; on a bad url the callback gets false and no process is swapped or
	 * reserved.
	 */
	@Override
	public void prepareWithParams(PrepareParams prepareParamsSrc, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError)
			throws Throwable {
		checkNoVisualThread();
		// Cleared before anything else, so isReady, getPositionMsec and getDurationMsec report
		// not-ready while the prepare runs and after it fails.
		readyToPlay.set(false);
		lastActualPlayerProcessStateDescrModelAudio.setObject(new PlayerProcessStateDescrFtLastUpdTime());

		PrepareParams prepareParamsNew = prepareParamsSrc;

		// An empty result means the url passed; any text is the error message.
		String errorsWhenCheckUrl = getErrorsWhenCheckUrl(prepareParamsNew.url, prepareParamsNew);
		if (!StringUtils.isEmpty(errorsWhenCheckUrl)) {
			Exception exception = new Exception(errorsWhenCheckUrl);
			notifyOnError(prepareParamsNew, exception, doneRunnableWhenSuccessOrError);
		} else {
			prepareWithParamsAfterUrlChecked(prepareParamsNew, doneRunnableWhenSuccessOrError);
		}
	}

	/**
	 * Blocks the calling thread while it sleeps off any long fade-in delay and while the player
	 * process answers the batch.
	 */
	protected void prepareWithParamsAfterUrlChecked(final PrepareParams prepareParamsSrc, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError)
			throws Throwable {
		checkNoVisualThread();
		final PrepareParams prepareParamsNew = VLCFadelessAudioPlayer.correctPreparedParamsNew(prepareParamsSrc);
		// Frees the old shadow, moves the current process into shadowPlayer and reserves another
		// free process as player.
		player = swapPlayersFtCreateNewPlayerAsSafe();
		if (player == null) {
			// No free player process: the previous track still fades out and the prepare fails.
			fadeOutForShadowPlayer(prepareParamsNew);
			notifyOnError(prepareParamsNew, new Exception(TAG + ": prepareWithParams(): no free player process"), doneRunnableWhenSuccessOrError);
			return;
		}
		// Stores the corrected params on the process state description of the newly reserved
		// process.
		player.getPlayerProcessStateDescr().setPrepareParams(prepareParamsNew);
		addDebugInfo(player);

		// The old track starts fading out before the sleep below, so its fade runs while the new
		// one waits.
		fadeOutForShadowPlayer(prepareParamsNew);

			/*
			Any fade-in delay above 300 ms is waited out here, so the player
			    gets at most fadeDelayMin as its fade-in delay.
			 */
			long fadeDelayMin = 300;

			// Example: a fadeInDelay of 1000 sleeps 700 ms here and leaves fadeInDelay at 300; a
			// delay of 300 or less is passed on unchanged.
			if (prepareParamsNew.fadeInDelay > fadeDelayMin) {
				long sleepTimeMs = prepareParamsNew.fadeInDelay - fadeDelayMin;
				getThreadUtils().safeSleep(sleepTimeMs);
				prepareParamsNew.fadeInDelay = fadeDelayMin;
			}

		// Commands are added in this order: options, prepare paused, seek, optional play, mute,
		// then fade-in.
		List<InterProcessCmdFtResults> cmdsForPlayer = new ArrayList<>();

		InterProcessCmdFtResults setSoundCacheProviderOpts = getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(
				getSoundCacheProvider().getCurrSoundOptionsAsSafe()
		);
		cmdsForPlayer.add(setSoundCacheProviderOpts);

		boolean isStreamingMode = Config.getInstance().isStreamingMode();
		StreamType streamType = Config.getInstance().getStreamType();
		String streamPort = Config.getInstance().getStreamingPort();
		// Prepares the next track paused, so nothing is heard until the play command below or a
		// later play().
		InterProcessCmdFtResults prepareFtPauseCmd = getInterProcessCmdFtResultsFactory()
				.createPrepareNextTrackFtPauseCommand(prepareParamsNew, 0.0f, isStreamingMode, streamType, streamPort);
		cmdsForPlayer.add(prepareFtPauseCmd);

		InterProcessCmdFtResults seekMsCmd = getInterProcessCmdFtResultsFactory().createSeekMsCommand(prepareParamsNew.positionMsec);
		cmdsForPlayer.add(seekMsCmd);

		// Play time and fade-in start are both set to about now plus the clamped fadeInDelay, so
		// the fade-in begins as playback does; with a delay of 300 both point 300 ms ahead.
		if (autoPlay.get()) {
			InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(
					System.currentTimeMillis() + prepareParamsNew.fadeInDelay
			);
			cmdsForPlayer.add(playCmd);
		}

		InterProcessCmdFtResults muteCmd = createSetMuteCmd(prepareParamsNew.mute);
		cmdsForPlayer.add(muteCmd);
		// The mute value is read back from the built command because streaming mode forces mute
		// regardless of prepareParamsNew.mute.
		SetSoundMuteCmdParam setSoundMuteCmdParam = (SetSoundMuteCmdParam) muteCmd.getCmdParams();
		// No fade-in is queued when muted, so in streaming mode the batch never contains one.
		if (!setSoundMuteCmdParam.isMute()) {
			InterProcessCmdFtResults fadeInCmd = getInterProcessCmdFtResultsFactory().createFadeInCommand(
					getAppLogger(), System.currentTimeMillis() + prepareParamsNew.fadeInDelay,
					prepareParamsNew.fadeInDuration, MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS
			);
			cmdsForPlayer.add(fadeInCmd);
		}

		// The whole batch goes to the process in one exchange; the answer is then checked for
		// commands that failed or were never run.
		PlayerProcessStateDescr answer = getPlayersHolder().executeCommandsByPlayerAsSafe(
				getAppLogger(), getJacksonMapper(), this.player, cmdsForPlayer, getVisualUpdaterProviderThreadId(), true);

		boolean fullSuccess = false;
		List<InterProcessCmdFtResults> unGotOrNotDoneCmds = new ArrayList<>();
		// A wrong answer leaves fullSuccess false and the failed list empty, so the error text is
		// built from the player with an empty command list.
		if (!PlayerProcessStateDescr.isWrongPlayerProcessDescr(answer)) {
			unGotOrNotDoneCmds = getPlayersHolder().getUnsuccessOrNoDoneCmds(getAppLogger(), answer, cmdsForPlayer);
			fullSuccess = CollectionUtilsFm.isEmpty(unGotOrNotDoneCmds);
		}
		// The duration is stored before notifying, so callbacks already see it through
		// getDurationMsec.
		if (fullSuccess) {
			// success
			trackDuration.set(prepareParamsNew.getSegmentsDuration());
			notifyOnReady(doneRunnableWhenSuccessOrError);
		} else {
			// error
			StringBuilder sbErrors = PlayerProcessState.collectAllErrorsByPlayerFtCmds(this.player, unGotOrNotDoneCmds);
			Exception exception = new Exception(sbErrors.toString());
			notifyOnError(prepareParamsNew, exception, doneRunnableWhenSuccessOrError);
		}
	}


	/**
	 * Sets readyToPlay before the callbacks so they see isReady as true. The done callback runs
	 * before listener.onLoaded; if it throws, the error is logged and onLoaded is skipped.
	 */
	protected void notifyOnReady(RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) {
		readyToPlay.set(true);
		try {
			if (doneRunnableWhenSuccessOrError != null) {
				doneRunnableWhenSuccessOrError.run(true);
			}
			if (listener != null) {
				listener.onLoaded(true);
			}
		} catch (Throwable throwable) {
			getAppLogger().logError(TAG, "notifyOnReady() failed", throwable);
		}
	}

	/**
	 * Takes effect on the next prepare only; a track already prepared and paused is not started by
	 * this call.
	 */
	@Override
	public void setAutoPlay(boolean newState) {
		autoPlay.set(newState);
	}

	/**
	 * Queries state, position and segment before checking the listener, so those process queries
	 * happen even when no listener is set; listener exceptions are logged.
	 */
	protected void notifyOnChangeState() throws Throwable {
		checkNoVisualThread();
		PlayerStatePI audioPlayerState = getPlayerState();
		long positionMs = getPositionMsec();
		MediaSegment currSegment = getCurrentSegment();
		if (listener != null) {
			try {
				listener.onPlayerChangeState(audioPlayerState, positionMs, currSegment);
			} catch (Exception ex) {
				getAppLogger().logError(TAG, "notifyOnChangeState() failed", ex);
			}
		}
	}

	/**
	 * In streaming mode mute is always forced on; otherwise shouldMute is used as given.
	 */
	protected InterProcessCmdFtResults createSetMuteCmd(boolean shouldMute) {
		boolean isStreamingMode = Config.getInstance().isStreamingMode();
		boolean setMute = isStreamingMode
				? true
				: shouldMute;
		InterProcessCmdFtResults result = getInterProcessCmdFtResultsFactory().createSetMuteCommand(setMute);
		return result;
	}

	/**
	 * Sends the mute command to the current process only; the shadow keeps its fade.
	 */
	@Override
	public void setMute(boolean mute) throws Throwable {
		checkNoVisualThread();

		InterProcessCmdFtResults muteCmd = createSetMuteCmd(mute);
		getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
				this.player, Arrays.asList(muteCmd), getVisualUpdaterProviderThreadId(), false);
	}

	/**
	 * Order matters: the old shadow is freed first so its process can be chosen again, and the new
	 * shadow is excluded so the fading process is not picked as the new player. Returns null when
	 * no other process is free, while shadowPlayer still holds the previous track.
	 */
	protected PlayerProcessState swapPlayersFtCreateNewPlayerAsSafe() throws Throwable {
		checkNoVisualThread();
		shadowPlayer = setAudioPlayerAsFree(shadowPlayer);

		shadowPlayer = player;
		player = createPlayer(shadowPlayer);

		return player;
	}

	/**
	 * Always returns null, clearing the busy flag when given a process, so callers can free and
	 * clear a slot in one assignment.
	 */
	protected PlayerProcessState setAudioPlayerAsFree(PlayerProcessState playerProcessState) {
		if (playerProcessState != null) {
			playerProcessState.setBusyPlayer(false);
			playerProcessState = null;
		}
		return playerProcessState;
	}

	/**
	 * Audio only: no layout is used and getView returns null.
	 */
	@Override
	public void setLayout(ViewGroup layout) {
	}

	@Override
	public View getView() {
		return null;
	}

	/**
	 * Returns "" when the url passes. An empty url fails; otherwise the file at the url's path
	 * must exist unless needToPlayOnline is set.
	 */
	private String getErrorsWhenCheckUrl(String url, PrepareParams prepareParamsNew) {
		String result = "";
		if (StringUtils.isEmpty(url)) {
			result = String.format("%s, %s", TAG, "prepareWithParams(): empty prepareParams.url value");
		} else {
			File file = new File(FileUtils.getUriPath(url));
			if (file == null) {
				result = String.format("%s, %s [%s]", TAG, "prepareWithParams(): invalid prepareParams.url value", url);
			} else if (!prepareParamsNew.needToPlayOnline && !file.exists()) {
				result = String.format("%s, %s [%s]", TAG, "prepareWithParams(): file not exists", file.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * Unlike notifyOnReady, it does not call the listener and leaves readyToPlay false; a throwing
	 * callback is logged and t is still logged.
	 */
	public void notifyOnError(final PrepareParams preparedParams, final Throwable t, RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) {
		try {
			if (doneRunnableWhenSuccessOrError != null) {
				doneRunnableWhenSuccessOrError.run(false);
			}
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
		if (t != null) {
			getAppLogger().logError(TAG, "", t);
		}
	}

	@Override
	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Asks the pool for the first free process other than playerToExclude and marks it busy; null
	 * when none is free.
	 */
	protected PlayerProcessState createPlayer(PlayerProcessState playerToExclude) throws Throwable {
		checkNoVisualThread();
		PlayerProcessState playerProcessState = getPlayersHolder().getFirstFreePlayerByType(playerToExclude, true);
		if (playerProcessState != null) {
			playerProcessState.setBusyPlayer(true);
		}
		return playerProcessState;
	}

	/**
	 * These getters return shared singletons, so every instance uses the same pool, command
	 * factory and logger.
	 */
	protected static InterProcessCmdFtResultsFactory getInterProcessCmdFtResultsFactory() {
		return InterProcessCmdFtResultsFactory.getInstance();
	}

	protected static PlayersHolder getPlayersHolder() {
		return PlayersHolder.getInstance();
	}

	protected static IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}

	protected SoundCacheProvider getSoundCacheProvider() {
		return SoundCacheProvider.getInstance();
	}

	protected ILocalization getILocalization() {
		return Localization.instance;
	}

	protected SeparateProcessPlayerProvider getSeparateProcessPlayerProvider() {
		return SeparateProcessPlayerProvider.getInstance();
	}

	/**
	 * Thread id of the visual updater, passed with every command batch.
	 */
	protected static long getVisualUpdaterProviderThreadId() {
		return Provider.getAppWrapper().getVisualUpdaterProvider().getThreadId();
	}

	protected static ObjectMapper getJacksonMapper() {
		return Provider.getAppWrapper().getJacksonMapper();
	}

	protected ThreadUtils getThreadUtils() {
		return ThreadUtils.getInstance();
	}


	@Override
	public boolean isReady() {
		return readyToPlay.get();
	}

	/**
	 * Returns 0 while not ready, -1 when ready but no process is held, otherwise the cached or
	 * freshly queried position; a missing answer also gives 0.
	 */
	@Override
	public long getPositionMsec() throws Throwable {
		checkNoVisualThread();
		long currPositionMs = 0;
		if (isReady()) {
			if (player == null) {
				currPositionMs = -1;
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
	 * Uses this instance's cache model, so position, segment and state calls within 600 ms share
	 * one answer.
	 */
	protected PlayerProcessStateDescr getActualPlayerProcessStateDescr(PlayerProcessState playerOrShadowPlayer) throws Throwable {
		checkNoVisualThread();

		PlayerProcessStateDescr result = getActualPlayerProcessStateDescrForAll(
				playerOrShadowPlayer, lastActualPlayerProcessStateDescrModelAudio);

		return result;
	}

	/**
	 * Returns the cached state if it is at most 600 ms old, else asks the process with
	 * GET_CURRENT_STATE and stores the answer with the current time. Example: with the last answer
	 * at 1000 ms, a call at 1500 ms reuses it and a call at 1700 ms queries again. A null answer
	 * is stored but reads back as null, so the next call queries again.
	 */
	public static PlayerProcessStateDescr getActualPlayerProcessStateDescrForAll(PlayerProcessState playerOrShadowPlayer, Model<PlayerProcessStateDescrFtLastUpdTime> lastActualPlayerProcessStateDescrModel) throws Throwable {
		checkNoVisualThread();
		long updateIntervalMs = 600;
		PlayerProcessStateDescr result = null;
		// The lock is held only while reading and writing the model, not during the process call,
		// so concurrent callers may both query.
		synchronized (lastActualPlayerProcessStateDescrModel) {
			PlayerProcessStateDescrFtLastUpdTime playerProcessStateDescrFtLastUpdTime = lastActualPlayerProcessStateDescrModel.getObject();
			long currTimeMs = System.currentTimeMillis();
			long diffMs = currTimeMs - playerProcessStateDescrFtLastUpdTime.getLastAnswerTimeMs();
			result = (diffMs > updateIntervalMs)
					? null
					: playerProcessStateDescrFtLastUpdTime.getPlayerProcessStateDescr();
		}
		if (result == null) {
			List<InterProcessCmdFtResults> cmds = new ArrayList<>();
			InterProcessCmdFtResults getCurrStateCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(GET_CURRENT_STATE);
			cmds.add(getCurrStateCmd);
			result = getPlayersHolder().executeCommandsByPlayerAsSafe(
					getAppLogger(), getJacksonMapper(), playerOrShadowPlayer, cmds, getVisualUpdaterProviderThreadId(), true);
			synchronized (lastActualPlayerProcessStateDescrModel) {
				lastActualPlayerProcessStateDescrModel.getObject().setPlayerProcessStateDescr(result);
				lastActualPlayerProcessStateDescrModel.getObject().setLastAnswerTimeMs(System.currentTimeMillis());
			}
		}
		return result;
	}

	/**
	 * Returns null when no state answer is available; otherwise the segment comes from the cached
	 * or queried state.
	 */
	@Override
	public MediaSegment getCurrentSegment() throws Throwable {
		checkNoVisualThread();
		PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);
		MediaSegment result = null;
		if (answer != null) {
			result = answer.getCurrentSegment();
		}
		return result;
	}

	/**
	 * Sends the current sound options to the current process only; nothing is sent when no process
	 * is held, and the shadow is untouched.
	 */
	@Override
    public void applyNewSoundOptionsToAllActivePlayers()  throws Throwable {
        checkNoVisualThread();
        if (player != null) {
            SoundOptions soundOptions = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
            InterProcessCmdFtResults setSoundCacheProviderOptsCommand = getInterProcessCmdFtResultsFactory().
                    createSetSoundCacheProviderOptsCommand(soundOptions);
			getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
                    this.player,  Arrays.asList(setSoundCacheProviderOptsCommand),
                    getVisualUpdaterProviderThreadId(), false);
        }
    }


    @Override
	public void setNullForInnerParams() throws Throwable {
	}


	/**
	 * Does not check for the visual thread; any failure is logged rather than thrown.
	 */
	@Override
	public void setVolume(float valueOf0to1) {
		try {
			InterProcessCmdFtResults setSoundVolumeCmd = getInterProcessCmdFtResultsFactory().createSetSoundVolumeCommand(valueOf0to1);
			getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
					this.player,  Arrays.asList(setSoundVolumeCmd),
					getVisualUpdaterProviderThreadId(), false);
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	/**
	 * Returns 0 until a prepare succeeds, then the stored segment duration.
	 */
	@Override
	public long getDurationMsec() throws Throwable {
		checkNoVisualThread();
		long result = 0;
		if (isReady()) {
			result = trackDuration.get();
		}
		return result;
	}

	/**
	 * Sends the current sound options and a fade-out starting at now plus fadeOutDelay and lasting
	 * fadeOutDuration to shadowPlayer.
	 */
	protected void fadeOutForShadowPlayer(PrepareParams prepareParamsNew) throws Throwable {
		checkNoVisualThread();
		List<InterProcessCmdFtResults> cmdsForShadowPlayer = new ArrayList<>();

		InterProcessCmdFtResults setSoundCacheProviderOpts = getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(
				getSoundCacheProvider().getCurrSoundOptionsAsSafe());
		cmdsForShadowPlayer.add(setSoundCacheProviderOpts);

		InterProcessCmdFtResults fadeOutCmd = getInterProcessCmdFtResultsFactory().createFadeOutCommand(
				getAppLogger(), System.currentTimeMillis() + prepareParamsNew.fadeOutDelay,
				prepareParamsNew.fadeOutDuration, MIN_SOUND_VOLUME_OF_0_1_ESPECIAL_TO_VLC_FOR_FADE_IN_IN_PERCENTS);
		cmdsForShadowPlayer.add(fadeOutCmd);

		getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
				this.shadowPlayer, cmdsForShadowPlayer, getVisualUpdaterProviderThreadId(), false);
	}

	/**
	 * Acts only when ready with a process held. The current track moves to the shadow slot and
	 * fades out, a fresh free process becomes player, and readyToPlay is not cleared here.
	 */
	@Override
	public void fadeOut(long delayFadeOutMs, long durationFadeOutMs) throws Throwable {
		checkNoVisualThread();
		if (player != null && isReady()) {
			player = swapPlayersFtCreateNewPlayerAsSafe();

			// A fresh PrepareParams carrying only the fade-out delay and duration, the only fields
			// fadeOutForShadowPlayer reads.
			PrepareParams prepareParams = new PrepareParams();
			prepareParams.fadeOutDelay = delayFadeOutMs;
			prepareParams.fadeOutDuration = durationFadeOutMs;
			fadeOutForShadowPlayer(prepareParams);
		}
	}

	@Override
	public boolean isCrossFadeSupported() {
		return false;
	}


	/**
	 * Maps libvlc Playing, Paused, and Ended or Stopped to player states; any other libvlc state,
	 * a null answer or no process gives STATE_UNLOADED.
	 */
	@Override
	public PlayerStatePI getPlayerState() throws Throwable {
		checkNoVisualThread();
		PlayerStatePI actualPlayerState = PlayerStatePI.STATE_UNLOADED;
		if (player != null) {
			PlayerProcessStateDescr answer = getActualPlayerProcessStateDescr(player);
			if (answer != null) {
				LibVlcState libVlcState = answer.getLibVlcState();
				if (libVlcState == LibVlcState.libvlc_Playing) {
					actualPlayerState = STATE_PLAYING;
				} else if (libVlcState == LibVlcState.libvlc_Paused) {
					actualPlayerState = STATE_PAUSED;
				} else if (libVlcState == LibVlcState.libvlc_Ended || libVlcState == LibVlcState.libvlc_Stopped) {
					actualPlayerState = STATE_PLAYING_FINISHED;
				}
			}
		}
		return actualPlayerState;
	}

	/**
	 * True only when getPlayerState maps to STATE_PLAYING, which may reuse a cached answer.
	 */
	@Override
	public boolean isPlaying() throws Throwable {
		checkNoVisualThread();
		PlayerStatePI actualPlayerState = getPlayerState();
		return (actualPlayerState == STATE_PLAYING);
	}

	public int getContentType() {
		return 0;
	}

	/**
	 * Listener exceptions are logged so release can continue.
	 */
	private void notifyOnRelease() {
		if (listener != null) {
			try {
				listener.onRelease(this);
			} catch (Throwable throwable) {
				getAppLogger().logError(TAG, "notifyOnRelease() failed", throwable);
			}
		}
	}

	/**
	 * Notifies the listener first, while it is still set, then sends the same cancel-fades and
	 * stop batch to both slots. It then frees both processes and resets the ready flag, duration
	 * and listener.
	 */
	@Override
	public void release() throws Throwable {
		checkNoVisualThread();
		notifyOnRelease();

		List<InterProcessCmdFtResults> cmds = new ArrayList<>();
		InterProcessCmdFtResults cancelFadesCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(CANCEL_FADE_ANIMATORS);
		cmds.add(cancelFadesCmd);
		InterProcessCmdFtResults stopCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(STOP);
		cmds.add(stopCmd);
		getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
				this.player, cmds,
				getVisualUpdaterProviderThreadId(), false);
		getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
				this.shadowPlayer, cmds,
				getVisualUpdaterProviderThreadId(), false);
		player = setAudioPlayerAsFree(player);
		shadowPlayer = setAudioPlayerAsFree(shadowPlayer);
		listener = null;

		readyToPlay.set(false);
		trackDuration.set(0);
	}

	/**
	 * Passes only the current process and the caller's flag to PlayerProcessState.
	 */
	public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
		PlayerProcessState.sendFlagToReCreatePlayerAsSafe(getAppLogger(), player, successSwitching);
	}

	/**
	 * Checks only the current process, not the shadow.
	 */
	public boolean isPlayerAliveForSP() throws Throwable {
		checkNoVisualThread();
		boolean result = VLCAudioPlayerSP.isPlayerAliveForAnyPlayerSP(player);
		return result;
	}

	/**
	 * Ignored when no process is held; unlike play and pause, no state notification follows.
	 */
	@Override
	public void seek(long msec) throws Throwable {
		checkNoVisualThread();
		if (player != null) {
			List<InterProcessCmdFtResults> cmds = new ArrayList<>();
			InterProcessCmdFtResults seekMsCmd = getInterProcessCmdFtResultsFactory().createSeekMsCommand(msec);
			cmds.add(seekMsCmd);
			getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
					this.player, cmds, getVisualUpdaterProviderThreadId(), false);
		}
	}

	/**
	 * After sending pause, queries the new state and reports it to the listener.
	 */
	@Override
	public void pause() throws Throwable {
		checkNoVisualThread();
		if (player != null) {
			List<InterProcessCmdFtResults> cmds = new ArrayList<>();
			InterProcessCmdFtResults pauseCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(PAUSE);
			cmds.add(pauseCmd);
			getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
					this.player, cmds, getVisualUpdaterProviderThreadId(), false);
			notifyOnChangeState();
		}
	}

	/**
	 * Sends play with 0 rather than the scheduled timestamp used in prepare, then reports the new
	 * state.
	 */
	@Override
	public void play() throws Throwable {
		checkNoVisualThread();
		if (player != null) {
			List<InterProcessCmdFtResults> cmds = new ArrayList<>();
			InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);
			cmds.add(playCmd);
			getPlayersHolder().executeCommandsByPlayerAsSafe(getAppLogger(), getJacksonMapper(),
					this.player, cmds, getVisualUpdaterProviderThreadId(), false);
			notifyOnChangeState();
		}
	}

	// Hook for subclasses; does nothing here.
	protected void addDebugInfo(PlayerProcessState playerProcessState) {
	}
}
