/*
 * Plays video through a single shared VLC media player that draws into a JavaFX ImageView and
 * reports its progress to one PlayerListener. getInstance builds the shared instance, which
 * creates the VlcVideoPlayerFtParam holder of the native player and starts a tick thread;
 * initVideoSurface must run once before prepareWithParams, or preparation reports false. Preparing
 * a track silences the previous one, loads the URL, plays and pauses it, forces volume 0, then
 * unpauses, applies mute with a fade-in and seeks. While enabled, the tick thread reads the libvlc
 * state and passes state, position and segment to the listener, and it disables itself when
 * playback stops or ends. Completion and error callbacks from the holder post a delayed blanking
 * of the ImageView, which the next preparation removes so the new track's frames stay visible.
 */
package com.fm.desktop.common.wrappers.player;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.FadeInCmdParam;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.InterProcessCmdFtResultsFactory;
import com.fm.core.MediaSegment;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PrepareParams;
import com.fm.core.SoundOptions;
import com.fm.core.TotalMainQTrack;
import com.fm.core.ViewContainer;
import com.fm.core.enums.LibVlcState;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.core.enums.VlcVideoSurfaceEnableUpdDisplaySrc;
import com.fm.core.interfaces.AudioFaderListener;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.controllers.component.ImageViewVideoSurfaceByAI;
import com.fm.desktop.common.core.VlcVideoPlayerFtParam;
import com.fm.desktop.common.core.enums.VolumeChangeSource;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.enums.ThreadTypeEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ProcessesUtil;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.providers.BaseAudioFader;
import com.fm.providers.SoundCacheProvider;
import com.fm.providers.tasks.PlayerTickThread;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.image.ImageView;

import uk.co.caprica.vlcj.media.InfoApi;
import uk.co.caprica.vlcj.player.base.MediaApi;
import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public class VlcVideoPlayer implements PlayerInterfaces.Player {

    private static final String TAG = VlcVideoPlayer.class.getSimpleName();

    private static final String STREAM_IP = "127.0.0.1";

    /**
     * Cap on waits, kept with the other tuning constants of this player.
     */
    private static final int MAX_TIMES_TO_WAIT = 8;

    private static final int VALUE_VOLUME_3 = 3;

    /**
     * Delay before the ImageView image is cleared after completion or error; a new preparation
     * inside this window removes the pending clear.
     */
    private static final long SET_NULL_FOR_INNER_PARAMS_OF_PLAYER_DELAY_MS = 1000;

    /**
     * Divisor that maps VLC's integer volume back to a 0..1 fraction in getPlayerVolume.
     */
    private static final float REAL_MAX_SOUND_VOLUME_FOR_VLC = 100f;

    /**
     * Caching for online playback; prepareNextTrackWoPause passes it to VLC as
     * ":network-caching=5000".
     */
    private static final int NETWORK_CACHING_MS = 5000;

    /**
     * Upper bound for the Windows-only wait in startFtPause until the holder reports that the
     * media changed.
     */
    private final static long MAX_WAITING_TIME_OF_NEXT_STARTING_TRACK_MS = 3000;

    /**
     * Holds the native player, the current PrepareParams, duration, position and the media-changed
     * counter; almost every method reads it.
     */
    private volatile VlcVideoPlayerFtParam playerFtParam = null;

    /**
     * Kept as one instance so that prepareNextTrackWoPause can remove exactly the runnable that
     * setNullForInnerParamsOfPlayer posted.
     */
    private RunnableAsSafe runnableForSetNullForInnerParamsOfPlayer = null;

    /**
     * False while a track is being prepared; getPositionMsec returns -1 while it is false.
     */
    private final AtomicBoolean readyToPlay = new AtomicBoolean(false);

    /**
     * Current fade animators; each new fade first cancels whichever of them has started.
     */
    private volatile VlcAudioFaderForVlcVideoPlayer fadeInAnimator;
    private volatile VlcAudioFaderForVlcVideoPlayer fadeOutAnimator;

    /**
     * One scheduler thread runs the repeated mute task, so at most one mute task runs at a time.
     */
    private final ScheduledExecutorService muteExecutor = Executors.newSingleThreadScheduledExecutor();
    private volatile Future<?> muteScheduledTask = null;
    /**
     * Counter that numbers mute tasks for debug output; it starts at -1, so the first task gets
     * number 0.
     */
    private volatile AtomicLong countMutedTasks = new AtomicLong(-1);

    private volatile RxHandler rxHandler = new RxHandler();

    /**
     * Gate for the tick thread: prepareNextTrackWoPause sets it true, and playerTickProc sets it
     * false on Stopped or Ended.
     */
    private volatile Model<Boolean> enableToWorkPlayerTickModel = new Model(false);
    private volatile PlayerTickThread playerTickThread;

    //JavaFx API
    protected volatile ImageViewVideoSurfaceByAI imageViewVideoSurface = null;


    //========== Common properties&procedures implementation: ========================================
    private volatile PlayerInterfaces.PlayerListener listener = null;

    /**
     * Static holder of the shared player; the monitor on it also serialises getInstance.
     */
    private static final Model<VlcVideoPlayer> vlcVideoPlayerModel = new Model(null);

    /**
     * Returns the stored player and creates it on the first call; the check and the store run
     * under one lock, so concurrent first calls still get a single instance.
     */
    public static VlcVideoPlayer getInstance() {
        VlcVideoPlayer result = null;
        synchronized (vlcVideoPlayerModel) {
            result = vlcVideoPlayerModel.getObject();
            if (result == null) {
                result = new VlcVideoPlayer();
            }
            vlcVideoPlayerModel.setObject(result);
        }
        return result;
    }

    /**
     * Builds the parameter holder with no params, starts the tick thread and prepares the clearing
     * runnable; any failure is logged and not rethrown, so fields after the failing step keep
     * their initial values.
     */
    private VlcVideoPlayer() {
        try {
            this.playerFtParam = createVlcVideoPlayerFtParam(null, null);
            this.playerTickThread = createTickControlProviderAndStart();

            this.runnableForSetNullForInnerParamsOfPlayer = createRunnableForSetNullForInnerParamsOfPlayer();
        } catch (Throwable ex) {
            String message = "\n\n Can not to create vlc player. Something very wrong in OS or program...\n This player process will be destroyed right now! \n\n";
            getAppLogger().logError(TAG, message, ex);
        }
    }


    @Override
    public void prepareWithParams(PrepareParams prepareParams, RunnableWithParam<Boolean> prepareCallback) throws Throwable {
        // Without a video surface from initVideoSurface the track cannot be shown, so the callback
        // gets false and nothing is loaded.
        if (this.imageViewVideoSurface == null) {
            prepareCallback.run(false);
        } else {
            prepareNextTrackWoPause(prepareParams, false, "", prepareCallback);
        }
    }


    /**
     * Loads and starts a track on a non-UI thread; the steps run in a fixed order and the callback
     * gets true only after all of them succeed.
     */
    public void prepareNextTrackWoPause(PrepareParams prepareParams
            , boolean streamingMode
            , String streamOptions, RunnableWithParam<Boolean> prepareCallback) throws Throwable {
        ThreadType.checkNoVisualThread();

        // Removes any pending image clear from the previous completion or error, so it cannot
        // blank the first frames of this track.
        rxHandler.removeCallbacks(runnableForSetNullForInnerParamsOfPlayer);

        readyToPlay.set(false);

        // Read before the new media is prepared, so that startFtPause can tell when the holder's
        // counter moves past this value.
        long mediaChangedCyclicSeqValueOld = playerFtParam.getMediaChangedCyclicSeqValue();
        PrepareParams prepareParamsOld = playerFtParam.getParams();

        // Silences the previous track before the media is switched; this is skipped when no track
        // was prepared before.
        fixVolumeFromPrevTrack(prepareParamsOld);

        // Duration and last segment are reset before the new params are stored, so a tick in
        // between does not combine the old duration with the new track.
        playerFtParam.setAlDurationMs(0);
        playerFtParam.setLastSegment(null);
        playerFtParam.setParams(prepareParams);

        // In streaming mode the caller's sout option string is used; otherwise online URLs get the
        // network-caching option and local ones get none.
        if (streamingMode) {
            getPlayer().prepare(prepareParams.url, streamOptions);
        } else {
            boolean needToPlayOnline = playerFtParam.getParams().needToPlayOnline;
            if (needToPlayOnline) {
                String[] options = {":network-caching=" + NETWORK_CACHING_MS};
                getPlayer().prepare(prepareParams.url, options);
            } else {
                getPlayer().prepare(prepareParams.url);
            }
        }

        // Asks VLC to parse the new media for its metadata.
        getPlayer().parsing().parse();

        // Resets the surface's frame timing, so values from the previous track do not affect the
        // new one.
        this.imageViewVideoSurface.updateLastFrameTimestamp(null);
        this.imageViewVideoSurface.updateLastSleepTimestampNs(null);

        // The duration comes from the first segment of the prepare params, not from VLC;
        // getPositionMsec scales VLC's fractional position by it.
        MediaSegment videoMediaSegment = PlayerProcessStateDescr.getSegment(prepareParams, 0);
        playerFtParam.setAlDurationMs(videoMediaSegment.durationMsec);

        // Plays, pauses, waits on Windows and forces volume 0, so the track starts silent until
        // setMuteFtSoundWhenNextTrack fades it in.
        this.startFtPause(mediaChangedCyclicSeqValueOld);

        play();

        readyToPlay.set(true);
        // Ticks resume only after readyToPlay is true, so the first tick reports a real position
        // and not -1.
        enableToWorkPlayerTickModel.setObject(true);

        setMuteFtSoundWhenNextTrack();

        setSeekCmdWhenNextTrack();

        prepareCallback.run(true);
    }


    /**
     * Seeks only for a positive start position; 0 or negative values leave the track at its start.
     */
    protected void setSeekCmdWhenNextTrack() throws Throwable {
        ThreadType.checkNoVisualThread();
        PrepareParams prepareParams = playerFtParam.getParams();
        if (prepareParams.positionMsec > 0) {
            this.seek(prepareParams.positionMsec);
        }
    }

    /**
     * Applies the requested mute state and, for unmuted tracks, starts a fade-in from 0.35 of the
     * maximum volume.
     */
    protected void setMuteFtSoundWhenNextTrack() throws Throwable {
        ThreadType.checkNoVisualThread();
        PrepareParams prepareParams = playerFtParam.getParams();
        setMute(prepareParams.mute);
        if (!prepareParams.mute) {
            // The command carries an absolute start time of now plus fadeInDelay; fadeInProc turns
            // it back into a delay, so a fadeInDelay of 500 gives a delay of about 500 ms.
            InterProcessCmdFtResults interProcessCmdFtResults = InterProcessCmdFtResultsFactory.getInstance()
                    .createFadeInCommand(getAppLogger(), System.currentTimeMillis() + prepareParams.fadeInDelay
                            , prepareParams.fadeInDuration
                            , 0.35f);
            FadeInCmdParam param = (FadeInCmdParam) interProcessCmdFtResults.getCmdParams();

            this.fadeInProc(param, VolumeChangeSource.VlcVideoPlayer_prepareNextTrackWoPause);
        }
    }

    /**
     * Runs only when a previous track exists; display updates stay off for the whole switch and
     * are turned back on in finally, even if a step throws.
     */
    protected void fixVolumeFromPrevTrack(PrepareParams prepareParamsOld) throws Throwable {
        String callerFunc = "fixVolumeFromPrevTrack";
        if (prepareParamsOld != null) {
            try {
                setEnableUpdateDisplayWhenTrackSwitching(false, callerFunc);

                // Play and pause right away, then set the volume to 0
                playerFtParam.getPlayer().controls().play();

                playerFtParam.getPlayer().controls().pause();

                int vlcVolumeFrom0to100 = 0;

                // Gives the volume loop about 350 ms; with its 80 ms sleeps this is at most about
                // six attempts.
                long maxTimeToExecMs = 350;
                trySetNewVolumeInCycle(vlcVolumeFrom0to100, maxTimeToExecMs, VolumeChangeSource.VlcVideoPlayer_startAndPause_5);
            } catch (Throwable ex) {
                throw ex;
            } finally {
                setEnableUpdateDisplayWhenTrackSwitching(true, callerFunc);
            }
        }
    }

    /**
     * Sets the volume again and again until the holder reports the wanted value or the time runs
     * out; at least one attempt is always made.
     */
    protected void trySetNewVolumeInCycle(int vlcVolumeFrom0to100, long maxTimeToExecMs
            , VolumeChangeSource volumeChangeSource) throws Throwable {
        ThreadType.checkNoVisualThread();
        String exitReason = "";
        long waitIntervalMs = 80;
        long startMs = System.currentTimeMillis();
        boolean exit = false;
        // Trace with max 350: attempts at about 0, 80, 160, 240 and 320 ms; the attempt at about
        // 400 ms sees 400 ≥ 350 and ends the loop, even without a match.
        while (!exit) {
            this.setVolumeFrom0to100(vlcVolumeFrom0to100, volumeChangeSource);
            if (vlcVolumeFrom0to100 == playerFtParam.getVolumeByAdapter()) {
                exitReason = "Volume was changed";
                exit = true;
            }
            long diffMs = System.currentTimeMillis() - startMs;
            if (diffMs >= maxTimeToExecMs) {
                exitReason = "Timeout is expired";
                exit = true;
            }
            if (!exit) {
                getThreadUtils().safeSleep(waitIntervalMs);
            }
        }
        boolean showDevMessageAboutRegretting0To2Volume = true;
        if (showDevMessageAboutRegretting0To2Volume) {
            String funcName = "trySetNewVolumeInCycle";
            String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName()
                    + "\n " + funcName + "\n exitReason = " + exitReason
                    + "\n maxTimeToExecMs = " + maxTimeToExecMs
                    + "\n vlcVolumeFrom0to100 to set = " + vlcVolumeFrom0to100
                    + "\n volumeChangeSource = " + volumeChangeSource;
        }
    }

    /**
     * Makes one attempt and, only on a background thread, a single retry after 50 ms; the result
     * of the retry is not checked.
     */
    protected void setVolumeFrom0to100(int vlcVolumeFrom0to100, VolumeChangeSource volumeChangeSource) {
        boolean success = VlcVideoPlayer.setVolumeForMediaPlayerAsSafe(playerFtParam.getPlayer(), vlcVolumeFrom0to100, volumeChangeSource);

        if (!success) {
            ThreadTypeEnum currThreadType = ThreadType.getCurrentThreadType();
            if (currThreadType == ThreadTypeEnum.BACKGROUND) {
                long sleepTimeMs = 50;
                getThreadUtils().safeSleep(sleepTimeMs);
                VlcVideoPlayer.setVolumeForMediaPlayerAsSafe(playerFtParam.getPlayer(), vlcVolumeFrom0to100, volumeChangeSource);
            }
        }
    }

    /**
     * Sets the native volume after passing the value through correctVlcSoundVolume; returns false
     * for a null player or when an exception is logged.
     */
    public static boolean setVolumeForMediaPlayerAsSafe(EmbeddedMediaPlayer mediaPlayer
            , int vlcVolumeFrom0to100, VolumeChangeSource volumeChangeSource) {
        boolean success = false;
        try {
            if (mediaPlayer != null) {
                int vlcVolumeFrom0to100Actual = VlcAudioFaderForVlcVideoPlayer.correctVlcSoundVolume(vlcVolumeFrom0to100);

                String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName()
                        + "\n setVolumeForMediaPlayerAsSafe: "
                        + String.format("\n volumeChangeSource = %s", volumeChangeSource)
                        + String.format("\n vlcVolumeFrom0to100 = %s", vlcVolumeFrom0to100)
                        + String.format("\n vlcVolumeFrom0to100Actual = %s", vlcVolumeFrom0to100Actual);

                // The return value of VLC's setVolume becomes the success flag that
                // setVolumeFromMediaPlayer callers test.
                success = mediaPlayer.audio().setVolume(vlcVolumeFrom0to100Actual);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        return success;
    }

    @Override
    public void setLayout(ViewContainer.ViewGroup view) {
    }

    /**
     * Takes a 0..1 fraction; a value outside that range is rejected and logged in
     * setPlayerVolumeAsSafe.
     */
    @Override
    public void setVolume(float volumeFrom0To1) {
        this.setVolumeFrom0to1(volumeFrom0To1, VolumeChangeSource.VlcVideoPlayer_setVolume);
    }

    @Override
    public void pause() throws Throwable {
        ThreadType.checkNoVisualThread();
        // setPause(true) always pauses rather than toggling, so calling it twice is harmless.
        playerFtParam.getPlayer().controls().setPause(true);
        addPlayPauseInfoToDebug("PAUSE()");
    }

    public void stopPlayer() throws Throwable {
        ThreadType.checkNoVisualThread();
        playerFtParam.getPlayer().controls().stop();
    }

    /**
     * Turns an absolute start time into a delay from now; a time 1500 ms ahead gives 1500, and a
     * past time gives 0, so the fade starts at once.
     */
    public static long determineFadeInFadeOutDelay(long absoluteSystemTimeToStartMs) {
        long currTimeMs = System.currentTimeMillis();
        long delay = absoluteSystemTimeToStartMs - currTimeMs;
        if (delay < 0) {
            delay = 0;
        }
        return delay;
    }

    @Override
    public void fadeOut(long delay, long duration) throws Throwable {
        cancelFadeAnimators();
        if (playerFtParam.getParams() != null) {
            float endVolumeFrom0to1inPercents = 0.35f;
            fadeOutCore(delay, duration, endVolumeFrom0to1inPercents, VolumeChangeSource.VlcVideoPlayer_fadeOut);
        }
    }


    /**
     * Starts a fade-in for a command; tracks from the over-important queue and both advert queues
     * skip the delay and start fading at once.
     */
    public void fadeInProc(FadeInCmdParam param, VolumeChangeSource volumeChangeSource) {
        cancelFadeAnimators();
        long delay = determineFadeInFadeOutDelay(param.getSystemTimeToFadeStartMs());

        if (this.playerFtParam != null && this.playerFtParam.getParams() != null) {
            TotalMainQTrack totalMainQTrack = this.playerFtParam.getParams().currentTrack;
            if (totalMainQTrack != null &&
                    (
                         totalMainQTrack.getQueueId() == PrivacyQueueEnum.OVER_IMPORTANT_QUEUE
                         || totalMainQTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED
                         || totalMainQTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED
                    )
                ){
                delay = 0;
            }
        }

        fadeIn(delay, param.getFadeInOutDuration(), param.getStartVolumeFrom0to1inPercents(), volumeChangeSource);
    }

    private void fadeIn(long delay, long duration, float minSoundVolumeOf0to1inPercents
            , VolumeChangeSource volumeChangeSource) {
        // With both delay and duration 0 the volume jumps straight to the configured maximum, and
        // no animator is created.
        if (delay == 0 && duration == 0) {
            setPlayerVolumeAsSafe(getActualMaxVolumeFrom0to1(playerFtParam.getParams()), volumeChangeSource);
        } else {
            fadeInAnimator = createFadeInAnimator(delay, duration, minSoundVolumeOf0to1inPercents);
            fadeInAnimator.start();
        }
    }

    /**
     * Builds a fader whose bounds are read from the current params each time they are asked for,
     * so changed sound options take effect during a fade; for example, a maximum of 0.8 gives 0.28
     * to 0.8.
     */
    protected VlcAudioFaderForVlcVideoPlayer createFadeInAnimator(long delay, long duration
            , float minSoundVolumeOf0to1inPercents) {
        VlcAudioFaderForVlcVideoPlayer fadeInAnimatorResult = new VlcAudioFaderForVlcVideoPlayer(
                playerFtParam, delay, duration, null, true) {
            @Override
            protected float getFromValueOf0to1() {
                float result = minSoundVolumeOf0to1inPercents * VlcVideoPlayer.getActualMaxVolumeFrom0to1(VlcVideoPlayer.this.playerFtParam.getParams());
                return result;
            }

            @Override
            protected float getToValueOf0to1() {
                float result = VlcVideoPlayer.getActualMaxVolumeFrom0to1(VlcVideoPlayer.this.playerFtParam.getParams());
                return result;
            }
        };
        return fadeInAnimatorResult;
    }
    // end ====================================================================================================

    @Override
    public void play() {
        // setPause(false) only unpauses; startFtPause's play call is what starts newly prepared
        // media.
        playerFtParam.getPlayer().controls().setPause(false);
        addPlayPauseInfoToDebug("PLAY()");
    }

    private void addPlayPauseInfoToDebug(String cmdName){
    }

    /**
     * Seeks to an absolute time in milliseconds; errors, for example with no media loaded, are
     * logged and not thrown.
     */
    @Override
    public void seek(long msec) {
        try {
            playerFtParam.getPlayer().controls().setTime(msec);
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "seek(): ", e);
        }
    }

    @Override
    public void setAutoPlay(boolean value) {

    }

    private MediaApi getPlayer() {
        return getMediaApiByPlayer(playerFtParam.getPlayer());
    }

    /**
     * Returns null for a null player; otherwise it reads the media API while holding the player's
     * monitor.
     */
    private MediaApi getMediaApiByPlayer(EmbeddedMediaPlayer mediaPlayer) {
        MediaApi result = null;
        if (mediaPlayer != null) {
            synchronized (mediaPlayer) {
                result = mediaPlayer.media();
            }
        }
        return result;
    }

    protected JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    /**
     * True only for BUFFERING, PLAYING, PAUSED, STOPPED and ENDED; the other vlcj states, such as
     * OPENING or ERROR, give false.
     */
    protected boolean isEnableToVolumeChanging(State vlcPlayerState) {
        boolean enable = false;
        if (vlcPlayerState == State.BUFFERING
                || vlcPlayerState == State.PLAYING
                || vlcPlayerState == State.PAUSED
                || vlcPlayerState == State.STOPPED
                || vlcPlayerState == State.ENDED
        ) {
            enable = true;
        }
        return enable;
    }

    /**
     * Cancels only animators that have started; the fields keep their references until the next
     * fade replaces them.
     */
    public void cancelFadeAnimators() {
        if (fadeInAnimator != null) {
            if (fadeInAnimator.isStarted()) {
                fadeInAnimator.cancel();
            }
        }

        if (fadeOutAnimator != null) {
            if (fadeOutAnimator.isStarted()) {
                fadeOutAnimator.cancel();
            }
        }
    }

    /**
     * The listener stops the player when a fade-out finishes.
     */
    protected AudioFaderListener createFadeOutListener(boolean doPrepare) {
        AudioFaderListener fadeOutListener = new AudioFaderListener() {
            @Override
            public void onFinished(BaseAudioFader audioFader) {
                stopAllPlayersAsSafe();
            }
        };
        return fadeOutListener;
    }

    private void stopAllPlayersAsSafe() {
        stopAnyPlayerAsSafe(playerFtParam.getPlayer());
    }

    protected void stopAnyPlayerAsSafe(EmbeddedMediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer != null){
                mediaPlayer.controls().stop();
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }


    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    private ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    /**
     * The immediate path sets the end volume and calls the listener itself with a null fader, so
     * the player stops just as it does after an animated fade.
     */
    private void internalFadeOut(long delay, long duration, float endVolumeFrom0to1inPercents
            , boolean doPrepare, VolumeChangeSource volumeChangeSource) {
        AudioFaderListener fadeOutListener = createFadeOutListener(doPrepare);
        if (delay == 0 && duration == 0) {
            // Example: with a maximum of 0.8 and a fraction of 0.35 the volume becomes 0.28 before
            // the player is stopped.
            float volumeFrom0to1 = endVolumeFrom0to1inPercents * getActualMaxVolumeFrom0to1(playerFtParam.getParams());
            setPlayerVolumeAsSafe(volumeFrom0to1, volumeChangeSource);
            fadeOutListener.onFinished(null);
        } else {
            fadeOutAnimator = createFadeOutAnimator(delay, duration
                    , endVolumeFrom0to1inPercents, fadeOutListener);
            fadeOutAnimator.start();
        }
    }

    /**
     * The fade goes from the current maximum down to the fraction of that same maximum, both
     * recomputed from the params each time they are read.
     */
    protected VlcAudioFaderForVlcVideoPlayer createFadeOutAnimator(long delay, long duration
            , float endVolumeFrom0to1inPercents, AudioFaderListener fadeOutListener) {
        VlcAudioFaderForVlcVideoPlayer fadeOutAnimatorResult = new VlcAudioFaderForVlcVideoPlayer(
                playerFtParam, delay, duration, fadeOutListener, false) {

            @Override
            protected float getFromValueOf0to1() {
                float result = VlcVideoPlayer.getActualMaxVolumeFrom0to1(VlcVideoPlayer.this.playerFtParam.getParams());
                return result;
            }

            @Override
            protected float getToValueOf0to1() {
                float result = endVolumeFrom0to1inPercents * getFromValueOf0to1();
                return result;
            }
        };
        return fadeOutAnimatorResult;
    }

    protected static SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    /**
     * Builds a VLC sout option; with address host and port 5555 it yields
     * ":sout=#duplicate{dst=gather:std{access=http,mux=ts,dst=host:5555}}".
     */
    private String getHttpStreamOptions(String serverAddress, String serverPort) {
        StringBuilder sb = new StringBuilder(60);
        sb.append(":sout=#duplicate{dst=gather:std{access=http,mux=ts,");
        sb.append("dst=");
        // or IP-address to listen on, '0.0.0.0' for all interfaces
        sb.append(serverAddress);
        sb.append(':');
        sb.append(serverPort);
        sb.append("}}");
        return sb.toString();
    }

    /**
     * With address host and port 5555 it yields ":sout=#rtp{dst=host,port=5555,mux=ts}".
     */
    private String getRtpStreamOptions(String serverAddress, String serverPort) {
        StringBuilder sb = new StringBuilder(60);
        sb.append(":sout=#rtp{dst=");
        sb.append(serverAddress);
        sb.append(",port=");
        sb.append(serverPort);
        sb.append(",mux=ts}");
        return sb.toString();
    }

    @Override
    public void release() {
        cancelFadeAnimators();
        getAppLogger().info(TAG, "release()");
    }

    public boolean isReadyToPlay() {
        return readyToPlay.get();
    }

    protected void fadeOutCore(long delay, long duration, float endVolumeFrom0to1inPercents
            , VolumeChangeSource volumeChangeSource) {
        if (playerFtParam.getParams() != null) {
            internalFadeOut(delay, duration, endVolumeFrom0to1inPercents, false, volumeChangeSource);
        }
    }

    /**
     * Returns -1 before the track is ready or when reading fails; otherwise it scales VLC's 0..1
     * position by the segment duration, so 0.25 of 200000 ms gives 50000.
     */
    @Override
    public long getPositionMsec() {
        long currPosition = -1;
        if (isReadyToPlay()) {
            try {
                float pos = playerFtParam.getCurrentPosition();
                long durationMs = this.getDurationMsec();
                // A negative position is reported as the full duration.
                if (pos < 0) {
                    currPosition = durationMs;
                } else {
                    currPosition = Math.round(durationMs * pos);
                }
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "getPositionMsec(): ", e);
                currPosition = -1;
            }
        }
        return currPosition;
    }


    @Override
    public long getDurationMsec() {
        long result = playerFtParam.getDurationMsec();
        return result;
    }

    /**
     * Each call cancels the previous mute task and schedules a new one that applies the value
     * every 200 ms, starting at once.
     */
    @Override
    public void setMute(boolean valueNewMute) throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean useDebugOutput = false;

        // Each task keeps its own number in this holder, so its debug output and its cancel call
        // name the task it belongs to.
        Model<Long> countMutedTasksLoc = new Model(countMutedTasks.get());
        cancelMuteScheduledTask(this.muteScheduledTask, countMutedTasksLoc.getObject(), useDebugOutput);

        countMutedTasksLoc.setObject(countMutedTasksLoc.getObject() + 1);
        countMutedTasks.set(countMutedTasksLoc.getObject());

        // The mute value is re-applied periodically until timeToExecMs passes
        long timeToExecMs = 3000;
        long periodMs = 200;
        final Runnable taskToMute = new Runnable() {
            long execTimeMs = 0;

            @Override
            public void run() {
                // The counter goes up before the check, so the 15th run sees 3000 ≥ 3000 and
                // cancels; the value is applied 15 times over about 2.8 s.
                execTimeMs += periodMs;

                playerFtParam.getPlayer().audio().setMute(valueNewMute);
                if (useDebugOutput) {
                    System.out.println("currTask = " + countMutedTasksLoc.getObject() + "; muteVal = " + valueNewMute
                            + "; execTimeMs = " + execTimeMs);
                }
                if (execTimeMs >= timeToExecMs) {
                    cancelMuteScheduledTask(muteScheduledTask, countMutedTasksLoc.getObject(), useDebugOutput);
                    if (useDebugOutput) {
                        System.out.println("theEnd of mute timer; task id = " + countMutedTasksLoc.getObject());
                    }
                }
            }
        };
        // A later call replaces this field, and the next setMute cancels whatever task the field
        // holds then.
        muteScheduledTask = muteExecutor.scheduleAtFixedRate(taskToMute, 0, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(true) may interrupt a run in progress; a null or already cancelled future is left as
     * it is, and the future is returned unchanged.
     */
    protected Future<?> cancelMuteScheduledTask(Future<?> muteScheduledTaskLoc, long countMutedTasksLoc
            , boolean useDebugOutput) {
        if (muteScheduledTaskLoc != null && !muteScheduledTaskLoc.isCancelled()) {
            muteScheduledTaskLoc.cancel(true);
            if (useDebugOutput) {
                System.out.println(String.format("mute task with index = %s was canceled", countMutedTasksLoc));
            }
        }
        return muteScheduledTaskLoc;
    }

    public void setVolumeFrom0to1(float valueOf0to1, VolumeChangeSource volumeChangeSource) {
        setPlayerVolumeAsSafe(valueOf0to1, volumeChangeSource);
    }

    /**
     * Values outside 0..1 throw inside the try and are only logged; a released component or
     * missing media API leaves the volume unchanged.
     */
    private void setPlayerVolumeAsSafe(float volumeFrom0to1, VolumeChangeSource volumeChangeSource) {
        try {
            AnyValueCheckers.throwIfValueNotIn0to1(volumeFrom0to1);
            boolean released = VlcAudioFaderForVlcVideoPlayer.isAudioMediaPlayerComponentReleased(playerFtParam);
            if (!released && getPlayer() != null) {
                int vlcVolumeFrom0to100 = VlcAudioFaderForVlcVideoPlayer.convertVolume0to1ToVlcVolume0to100(volumeFrom0to1);
                setVolumeFrom0to100(vlcVolumeFrom0to100, volumeChangeSource);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Maps VLC's 0..100 volume to 0..1; for example, 50 gives 0.5.
     */
    private float getPlayerVolume() {
        return getVolumeFrom0to100() / REAL_MAX_SOUND_VOLUME_FOR_VLC;
    }

    public int getVolumeFrom0to100() {
        return playerFtParam.getPlayer().audio().volume();
    }

    //=====================================================================================================
    private RunnableAsSafe createRunnableForSetNullForInnerParamsOfPlayer(){
        // The body is wrapped in RunnableAsSafe so that it can be posted to the RxHandler.
        RunnableAsSafe result = new RunnableAsSafe(getAppLogger(), () -> {
            setNullForInnerParamsOfPlayerCore();
        });
        return result;
    }

    /**
     * Posts the clearing with a delay of 1000 ms instead of running it now, so that a quick next
     * preparation can remove it first.
     */
    public void setNullForInnerParamsOfPlayer() {
        rxHandler.postDelayed(this.runnableForSetNullForInnerParamsOfPlayer
                , SET_NULL_FOR_INNER_PARAMS_OF_PLAYER_DELAY_MS);
    }

    protected void setNullForInnerParamsOfPlayerCore() throws Throwable {
        // The ImageView is changed on the JavaFX thread, and this call waits for that change,
        // which is why the path starts from a non-UI thread.
        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            if (this.imageViewVideoSurface != null) {
                if (this.imageViewVideoSurface.getImageView() != null){
                    imageViewVideoSurface.getImageView().setImage(null);
                }
            }
        });
    }

    /**
     * Schedules the image clear, reports false to a waiting prepare callback once, then tells the
     * listener; each step logs its own failure so the next one still runs.
     */
    protected void notifyOnError(PrepareParams preparedParams, Throwable t
            , Model<RunnableWithParam<Boolean>> prepareCallbackModel){
        setNullForInnerParamsOfPlayer();
        try {
            if (prepareCallbackModel != null && prepareCallbackModel.getObject() != null) {
                prepareCallbackModel.getObject().run(false);
                // The model is cleared after the call, so a later error for the same preparation
                // does not run the callback a second time.
                prepareCallbackModel.setObject(null);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

        if (this.listener != null){
            try {
                listener.onError(preparedParams, t, true);
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }

    /**
     * Falls back to state id 0 when the holder, player, info API or state is missing, and maps the
     * id through LibVlcState.createById.
     */
    public LibVlcState createByLibvlc_state_t(){
        int stateId = 0;
        if (playerFtParam != null && playerFtParam.getPlayer() != null){
            InfoApi infoApi = playerFtParam.getPlayer().media().info();
            if (infoApi != null){
                State state = infoApi.state();
                if (state != null){
                    stateId = state.intValue();
                }
            }
        }
        LibVlcState libVlcState = LibVlcState.createById(stateId);
        return libVlcState;
    }



    /**
     * Reads the configured 0..100 volume for the track's type and converts it to the 0..1 scale
     * that the faders and setPlayerVolumeAsSafe use.
     */
    protected static float getActualMaxVolumeFrom0to1(PrepareParams params) {
        float resultOf0to100 = getActualMaxVolumeFrom0to100(params);
        float resultOf0to1 = SoundOptions.convertSoundCacheProvValueToJfxVolume(resultOf0to100);
        return resultOf0to1;
    }

    protected static float getActualMaxVolumeFrom0to100(PrepareParams params) {
        SoundVolTrackType soundVolTrackTypeLoc = null;

        // Without params the lookup gets a null track type, and the result then comes from the
        // provider's handling of null.
        if (params != null) {
            soundVolTrackTypeLoc = params.soundVolTrackType;
        }

        float resultOf0to100 = getSoundCacheProvider().getSoundVolumeBySoundVolTrackTypeAsSafe(soundVolTrackTypeLoc);
        return resultOf0to100;
    }


    /**
     * Sets the volume straight to the configured maximum, with no fade.
     */
    protected void applyNewVolumeBySoundOptions(VolumeChangeSource volumeChangeSource) throws Throwable {
        ThreadType.checkNoVisualThread();
        float resultOf0To1 = getActualMaxVolumeFrom0to1(playerFtParam.getParams());
        setPlayerVolumeAsSafe(resultOf0To1, volumeChangeSource);
    }

    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (fadeInAnimator != null) {
            //Only if we doesn't have running fade animation
            //(in other words - fade property value changed),
            //We may modify volume
            boolean noFadeProcessInProgress = fadeInAnimator.isNotInChangingValProgress();
            if (noFadeProcessInProgress) {
                applyNewVolumeBySoundOptions(VolumeChangeSource.VlcVideoPlayer_applyNewSoundOptionsToAllActivePlayers_1);
            }
        } else {
            applyNewVolumeBySoundOptions(VolumeChangeSource.VlcVideoPlayer_applyNewSoundOptionsToAllActivePlayers_2);
        }
    }


    /**
     * Describes this process by a fixed name, its process id and the current working directory.
     */
    protected PlayerProcessStateDescr createPlayerProcessStateDescr() {
        PlayerProcessStateDescr playerProcessStateDescr = new PlayerProcessStateDescr();
        playerProcessStateDescr.setPlayerProcessName("Server-process");
        String myProcessId = ProcessesUtil.getInstance().getMyOwnProcessIdAsSafe(getAppLogger());
        playerProcessStateDescr.setProcessId(myProcessId);
        playerProcessStateDescr.setFullPathToProcessFolder(getJavaSystemProps().getCurrentDir());
        return playerProcessStateDescr;
    }

    protected ProcessesUtil getProcessesUtil(){
        return ProcessesUtil.getInstance();
    }

    protected JavaSystemProps getJavaSystemProps(){
        return JavaSystemProps.getInstance();
    }

    protected OSValidator getOSValidator(){
        return OSValidator.getInstance();
    }

    /**
     * Position is reset to 0. The new media is played and paused (play() only un-pauses); on Windows
     * this then waits up to 3000 ms for the media-changed sequence to move past the old value. The
     * volume is forced to 0 on every platform.
     */
    protected void startFtPause(long mediaChangedCyclicSeqValueOld) throws Throwable {
        ThreadType.checkNoVisualThread();

        // The holder's position goes back to 0 before play, so the new track does not report the
        // previous track's position.
        playerFtParam.setCurrentPosition(0);

        // Play and pause; on Windows also wait until the media change is reported
        playerFtParam.getPlayer().controls().play();
        pause();

        boolean windows = getOSValidator().isWindows();
        if (windows) {
            // The callable returns true to keep waiting and false once the holder's media-changed
            // counter differs from the value read before prepare.
            Callable<Boolean> callableNeedFalseToExit = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    boolean result = true;
                    long mediaChangedCyclicSeqValueNew = playerFtParam.getMediaChangedCyclicSeqValue();
                    if (mediaChangedCyclicSeqValueNew != mediaChangedCyclicSeqValueOld) {
                        result = false;
                    }
                    return result;
                }
            };
            getThreadUtils().awaitFtCicleAndMaxWaitTime(callableNeedFalseToExit, MAX_WAITING_TIME_OF_NEXT_STARTING_TRACK_MS);
        }

        // Volume 0 keeps the new track silent until setMuteFtSoundWhenNextTrack or fadeInProc
        // raises it.
        setVolumeFrom0to100(0, VolumeChangeSource.VlcVideoPlayer_startAndPause_4);
    }

    /**
     * Checks the position every 100 ms and throws if it has not gone above 0 within 2000 ms; the
     * call blocks the thread while it waits.
     */
    protected void waitUntillTrackWillBeLoaded() throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean exit = false;
        long startMs = System.currentTimeMillis();
        long maxWaitingTimeMs = 2000;
        long diffMs;
        long timeoutSleepMs = 100;
        boolean needToException = false;
        while (!exit) {
            if (this.playerFtParam.getCurrentPosition() > 0) {
                exit = true;
            } else {
                diffMs = System.currentTimeMillis() - startMs;
                if (diffMs >= maxWaitingTimeMs) {
                    exit = true;
                    needToException = true;
                } else {
                    getThreadUtils().safeSleep(timeoutSleepMs);
                }
            }
        }

        if (needToException){
            throw new Exception("Tracks is not loaded in 2 000 ms !!!");
        }
    }


    public int getContentType() {
        return 1;
    }

    @Override
    public boolean isReady() {
        return this.readyToPlay.get();
    }

    /**
     * Only libvlc Playing counts; Buffering or Paused give false.
     */
    @Override
    public boolean isPlaying() throws Throwable {
        return getPlayerState() == PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    @Override
    public boolean isCrossFadeSupported() {
        return false;
    }

    @Override
    public void setNullForInnerParams() throws Throwable {
        ThreadType.checkNoVisualThread();
    }


    public boolean isPlayerAliveForSP() throws Throwable {
        return true;
    }


    /**
     * Passes the flag to the surface; before initVideoSurface the call has no effect.
     */
    public void setEnableUpdateDisplayWhenRepaintEvents(
            boolean enableUpdateDisplay
            , VlcVideoSurfaceEnableUpdDisplaySrc eventSrc){
        if (imageViewVideoSurface != null){
            this.imageViewVideoSurface.setEnableUpdateDisplayWhenRepaintEvents(enableUpdateDisplay, eventSrc);
        }
    }

    /**
     * The caller string is compared against fixVolumeFromPrevTrack before the value is passed on,
     * so calls from other places throw.
     */
    public void setEnableUpdateDisplayWhenTrackSwitching(boolean enableUpdDisplayWhenTrackSwitching, String caller) throws Throwable {
        ThreadType.checkNoVisualThread();

        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, "fixVolumeFromPrevTrack");

        if (imageViewVideoSurface != null){
            this.imageViewVideoSurface.setEnableUpdateDisplayWhenTrackSwitching(enableUpdDisplayWhenTrackSwitching, caller);
        }
    }


    public void setEnableUpdateDisplayOfMainStageState(boolean enableUpdateDisplayOfMainStageState) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (imageViewVideoSurface != null){
            this.imageViewVideoSurface.setEnableUpdateDisplayOfMainStageState(enableUpdateDisplayOfMainStageState);
        }
    }

    public void setActualFrameInterval(long actualFrameIntervalNew){
        if (imageViewVideoSurface != null) {
            imageViewVideoSurface.setActualFrameIntervalNs(actualFrameIntervalNew);
        }
    }

    /**
     * Creates the surface and attaches it to the native player; a second call throws, so a second
     * ImageView cannot replace the first.
     */
    public void initVideoSurface(ImageView imageView) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (this.imageViewVideoSurface == null){
            this.imageViewVideoSurface = new ImageViewVideoSurfaceByAI(getAppLogger(), imageView);

            playerFtParam.getPlayer().videoSurface().set(imageViewVideoSurface);
        } else {
            throw new Exception("OOPS! We must call this func only 1 time per app lifetime!");
        }
    }

    protected InterProcessCmdFtResultsFactory getInterProcessCmdFtResultsFactory() {
        return InterProcessCmdFtResultsFactory.getInstance();
    }

    protected ThreadUtils getThreadUtils(){
        return ThreadUtils.getInstance();
    }

    /**
     * The thread's idle action ticks only while the gate model holds true, and it holds the
     * model's monitor for the whole tick; the returned thread is also stored in the field.
     */
    protected PlayerTickThread createTickControlProviderAndStart(){
        this.playerTickThread = new PlayerTickThread("videoPlayer") {
            public void execActionWhenEventsIsEmpty(){
                synchronized (enableToWorkPlayerTickModel){
                    boolean enablePlayerTick = enableToWorkPlayerTickModel.getObject();
                    if (enablePlayerTick){
                        playerTickProcAsSafe();
                    }
                }
            }


            public IAppLogger getAppLogger() {
                return VlcVideoPlayer.getAppLogger();
            }


            // Gives 2000 ms to the tick thread's waiting logic.
            protected long determineTimeWaitingMs() {
                return 2000;
            }
        };
        playerTickThread.startThread();
        return playerTickThread;
    }

    protected void playerTickProcAsSafe(){
        try {
            playerTickProc();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * A Stopped or Ended state closes the gate for later ticks, but the current tick still reports
     * it, so the listener sees the final state once.
     */
    protected void playerTickProc() throws Throwable {
        ThreadType.checkNoVisualThread();
        LibVlcState libVlcState = createByLibvlc_state_t();
        boolean needToUpdate = true;
        if (needToUpdate){
            if (libVlcState == LibVlcState.libvlc_Stopped) {
                this.enableToWorkPlayerTickModel.setObject(false);
            } else if (libVlcState == LibVlcState.libvlc_Ended) {
                this.enableToWorkPlayerTickModel.setObject(false);
            }
            if (this.listener != null) {
                PlayerInterfaces.PlayerStatePI playerStatePI = getPlayerState();
                long positionMs = getPositionMsec();
                MediaSegment currSegment = getCurrentSegment();
                // The listener gets the mapped state, the position from getPositionMsec (which may
                // be -1) and the segment at that position.
                listener.onPlayerChangeState(playerStatePI, positionMs, currSegment);
            }
        }
    }


    @Override
    public ViewContainer.View getView() {
        return null;
    }



    /**
     * Looks up the segment at the current position; before the track is ready that position is -1.
     */
    @Override
    public MediaSegment getCurrentSegment() {
        long positionMs = getPositionMsec();
        MediaSegment result = playerFtParam.getCurrentSegment(positionMs);
        return result;
    }

    /**
     * A missing media API gives STATE_MINUS_100; otherwise Playing and Paused map directly and
     * every other libvlc state gives STATE_UNLOADED.
     */
    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() {
        PlayerInterfaces.PlayerStatePI stateResult = PlayerInterfaces.PlayerStatePI.STATE_MINUS_100;

        if (getPlayer() == null) {
            stateResult = PlayerInterfaces.PlayerStatePI.STATE_MINUS_100;
        } else {
            stateResult = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;

            LibVlcState libVlcState = createByLibvlc_state_t();
            if (libVlcState == LibVlcState.libvlc_Playing) {
                stateResult = PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
            } else if (libVlcState == LibVlcState.libvlc_Paused) {
                stateResult = PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
            }
        }

        return stateResult;
    }


    @Override
    public void setListener(PlayerInterfaces.PlayerListener listener) {
        this.listener = listener;
    }

    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
    }

    /**
     * The holder's completion and error hooks call back into this instance: completion schedules
     * the image clear and then notifies the listener.
     */
    protected VlcVideoPlayerFtParam createVlcVideoPlayerFtParam(PrepareParams params
            , RunnableWithParam<Boolean> doneRunnable) throws Throwable {
        VlcVideoPlayerFtParam result = new VlcVideoPlayerFtParam(params, doneRunnable) {
            @Override
            public void notifyOnCompleted() {
                VlcVideoPlayer.this.setNullForInnerParamsOfPlayer();
                if (VlcVideoPlayer.this.listener != null) {
                    try {
                        VlcVideoPlayer.this.listener.onCompleted();
                    } catch (Exception e) {
                        getAppLogger().logError(TAG, "notifyOnCompleted() failed", e);
                    }
                }
            }

            @Override
            public void notifyOnError(PrepareParams params, Throwable t
                    , Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
                VlcVideoPlayer.this.notifyOnError(params, t, prepareCallbackModel);
            }
        };
        return result;
    }
}
