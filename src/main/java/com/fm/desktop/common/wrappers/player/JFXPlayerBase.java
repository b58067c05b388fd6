/*
 * Wraps a JavaFX MediaPlayer behind PlayerInterfaces.Player and cross-fades between tracks using
 * two slots: the main playerFtParam and the shadow playerFtParamShadow. prepareWithParams checks
 * the URL, cancels running fades and moves the current main into the shadow slot. It then builds a
 * new MediaPlayer on the visual thread and blocks on a latch until the player's onReady or onError
 * handler fires or the wait limit passes. Afterwards it fades out or stops the shadow and, on
 * success, reports ready, seeks and fades in the new main. Listener callbacks report state
 * changes, completion, errors and release, and most public operations must be called off the
 * visual thread.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.SoundOptions;
import com.fm.core.ViewContainer;
import com.fm.core.interfaces.AudioFaderListener;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.core.JFXPlayerFtParam;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.providers.BaseAudioFader;
import com.fm.providers.SoundCacheProvider;
import com.fm.utils.FileUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Holds the two player slots, the fade animators between them and the ready and autoplay flags
 * that prepareWithParams, onPrepared and fadeIn read.
 */
public class JFXPlayerBase implements PlayerInterfaces.Player {

    private static final String TAG = JFXPlayerBase.class.getSimpleName();

    //region CONSTANTS
    private static final long MAX_WAITING_TIME_FOR_PLAYER_SUCCESS_READY_TO_PLAY_MILLIS = 3000;
    /**
     * JavaFX volume runs from 0.0 to 1.0; these bounds are the silent start and the fade-out
     * target.
     */
    private static final float MAX_SOUND_VOLUME_OF_0_1 = 1.0f;
    private static final float MIN_SOUND_VOLUME_OF_0_1 = 0.0f;
    //endregion

    private PlayerInterfaces.PlayerListener listener = null;

    /**
     * Previous main player, kept only to fade out or stop it; after fadeOut it is the same object
     * as playerFtParam.
     */
    protected volatile JFXPlayerFtParam playerFtParamShadow = null;
    /**
     * Current main player slot holding the MediaPlayer, its PrepareParams and the one-shot prepare
     * callback; getPlayer and the position and state queries read it.
     */
    protected volatile JFXPlayerFtParam playerFtParam = null;

    /**
     * Kept so cancelFadeAnimators can stop them before a new prepare or fade, and so
     * applyNewSoundOptionsToAllActivePlayers can tell whether a fade-in is running.
     */
    private JFXAudioFader fadeInAnimator;
    private JFXAudioFader fadeOutAnimator;

    /**
     * Read in fadeIn, in the fade-in animator's start action and in the muted branch of onPrepared
     * to decide whether play() is called.
     */
    private boolean autoPlay;

    /**
     * Both slots start as objects with null params and no player, so getPlayer() and
     * getShadowPlayer() work before the first prepare and return null.
     */
    public JFXPlayerBase() {
        playerFtParamShadow = createJFXPlayerFtParam(null, null);
        playerFtParam = createJFXPlayerFtParam(null, null);
    }

    /**
     * Factory hook, so subclasses can supply their own slot type for both slots.
     */
    protected JFXPlayerFtParam createJFXPlayerFtParam(PrepareParams params, RunnableWithParam<Boolean> doneRunnable){
        JFXPlayerFtParam result = new JFXPlayerFtParam(params, doneRunnable);
        return result;
    }

    //region LOGIC

    @Override
    public void prepareWithParams(PrepareParams prepareParamsNew,
                                  RunnableWithParam<Boolean> doneRunnable) throws Throwable {
        // Cleared before validation; only notifyOnReady sets it back to true.
        isReady = false;

        // The done runnable is wrapped in a fresh Model so that, on a bad URL, notifyOnError runs
        // it once with false and then clears it.
        boolean urlChecked = checkUrl(prepareParamsNew.url, prepareParamsNew, new Model<>(doneRunnable));
        if (!urlChecked){return;}

        // Stops any fade still working on the old shadow before that shadow is released by the
        // swap below.
        cancelFadeAnimators();

        prepareParamsNew = correctPreparedParamsNew(prepareParamsNew);

        // Releases the old shadow unless it is also the main, then makes the current main the
        // shadow; the new main is assigned on the next lines.
        swapMainPlayerToShadow();

        final Model<Boolean> successNewPlayerReadyToPlayModel = new Model<>(false);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The new main slot carries the params and the done runnable; its prepare callback model
        // is what the ready and error paths consume, so each path fires the runnable at most once.
        playerFtParam = createJFXPlayerFtParam(prepareParamsNew, doneRunnable);

        // Returns null when URL correction or player creation threw; in that case the error has
        // already been reported with the callback model.
        MediaPlayer mediaPlayer = createPlayerInBackThreadAsSafe(successNewPlayerReadyToPlayModel, countDownLatch,
                prepareParamsNew.url, playerFtParam.getPrepareCallbackModel(), prepareParamsNew);

        playerFtParam.setPlayer(mediaPlayer);
        // The latch and the 3000 ms limit are passed in; onReady or onError counts the latch down
        // and wakes this thread.
        ThreadUtils.getInstance().awaitFtCicleAndMaxWaitTime(countDownLatch, MAX_WAITING_TIME_FOR_PLAYER_SUCCESS_READY_TO_PLAY_MILLIS);

        // The shadow fade uses the new track's fade-out settings; when the new track is muted,
        // fadeOutShadowPlayer forces zero delay and duration, so the shadow stops at once.
        fadeOutShadowPlayer(playerFtParam.getParams().fadeOutDelay, playerFtParam.getParams().fadeOutDuration, playerFtParam.getParams().mute);

        // If onError fired, the latch is already at 0 and the flag is false, so neither branch
        // below runs and the error is not reported twice.
        boolean successReady = successNewPlayerReadyToPlayModel.getObject();
        if (successReady) {
            onPrepared(playerFtParam.getPlayer(), playerFtParam.getPrepareCallbackModel(), playerFtParam.getParams());
            // Mute is applied after onPrepared has started the fade-in or playback.
            setMute(prepareParamsNew.mute);
        } else if (mediaPlayer != null && countDownLatch.getCount() > 0) {
            // Neither ready nor failed within the time limit, so the prepare is reported as failed.
            RuntimeException ex = new RuntimeException(String.format("%s, %s [%s]", TAG, "prepareWithParams(): player not ready in time", prepareParamsNew.url));
            notifyOnError(prepareParamsNew, ex, playerFtParam.getPrepareCallbackModel(), true);
        }
    }

    /**
     * Catches anything thrown while correcting the URL or building the player, logs it and reports
     * it through notifyOnError with publishing enabled, then returns null.
     */
    private MediaPlayer createPlayerInBackThreadAsSafe(Model<Boolean> successNewPlayerReadyToPlayModel,
                                                       CountDownLatch countDownLatch,
                                                       String paramsUrl,
                                                       Model<RunnableWithParam<Boolean>> prepareCallbackModel,
                                                       PrepareParams prepareParamsNew){
        MediaPlayer mediaPlayer = null;

        try{
            String urlLocal = correctUrlIfNeed(paramsUrl);
            mediaPlayer = createPlayerInBackThread(successNewPlayerReadyToPlayModel, countDownLatch, prepareCallbackModel, urlLocal, prepareParamsNew);
        }
        catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
            notifyOnError(prepareParamsNew, ex, prepareCallbackModel, true);
        }

        return mediaPlayer;
    }

    /**
     * Hook for subclasses; the base class returns the URL unchanged.
     */
    protected String correctUrlIfNeed(String url){
        return url;
    }

    /**
     * Must run off the visual thread because it blocks: creation is posted to the visual thread
     * with waiting, and the player comes back through the Model.
     */
    protected MediaPlayer createPlayerInBackThread(final Model<Boolean> successNewPlayerReadyToPlayModel,
                                                   final CountDownLatch countDownLatch,
                                                   final Model<RunnableWithParam<Boolean>> prepareCallbackModel,
                                                   final String url,
                                                   final PrepareParams prepareParams) throws Throwable {
        ThreadType.checkNoVisualThread();

        final Model<MediaPlayer> result = new Model<>(null);
        getVisualUtils().publishInMainThreadAsSafeWithWaiting(() ->{
            result.setObject(createPlayerInVisualThread(successNewPlayerReadyToPlayModel, countDownLatch, prepareCallbackModel, url, prepareParams));
        });

        return result.getObject();
    }

    /**
     * Builds the Media and MediaPlayer and attaches every handler before returning, so the ready
     * or error event cannot arrive before its handler is set.
     */
    protected MediaPlayer createPlayerInVisualThread(final Model<Boolean> successNewPlayerReadyToPlayModel,
                                                     final CountDownLatch countDownLatch,
                                                     final Model<RunnableWithParam<Boolean>> prepareCallbackModel,
                                                     final String url,
                                                     final PrepareParams prepareParams) throws Throwable {
        ThreadType.checkVisualThread();

        // A malformed URL makes this constructor throw; the throwable travels up to
        // createPlayerInBackThreadAsSafe, which reports it.
        Media media = new Media(url);

        // Media-level errors are only logged; reporting to the listener and the latch countdown
        // happen in the player's onError handler.
        media.setOnError(new Runnable() {
            @Override
            public void run() {
                executeRunnableAsSafe(() ->{
                    getAppLogger().info(TAG, "Media error occurred in Media: " + media.getError() );
                });
            }
        });

        final MediaPlayer mediaPlayerNew = new MediaPlayer(media);
        // A silence track loops 15000 times, and the end-of-media handler below reports completion
        // only once getCurrentCount reaches that same count.
        final boolean silenceTrack = PrepareParams.isParamsContainsSilenceTrack(prepareParams);
        if (silenceTrack) {
            mediaPlayerNew.setCycleCount(15000);
        }

        // the new player starts silent; its volume is raised later (fade-in or direct set)
        mediaPlayerNew.setVolume(MIN_SOUND_VOLUME_OF_0_1);

        // The ready handler is what ends the wait in prepareWithParams with success.
        mediaPlayerNew.setOnReady(new Runnable() {
            @Override
            public void run() {
                executeRunnableAsSafe(() ->{
                    final String message = "MediaPlayer is ready: " +
                            String.format("status = %s, duration = %s ms",
                                    mediaPlayerNew.getStatus(), mediaPlayerNew.getTotalDuration().toMillis());
                    getAppLogger().info(TAG, message);
                });

                // Set before the countdown, so the waiting thread sees true as soon as it wakes.
                successNewPlayerReadyToPlayModel.setObject(true);

                setOnReadySetOnErrorCountDown(countDownLatch);
            }
        });

        // Error handling, including the latch countdown, is delegated to an overridable method.
        mediaPlayerNew.setOnError(new Runnable() {
            @Override
            public void run() {
                mediaPlayerNewOnErrorProc(mediaPlayerNew, countDownLatch, prepareCallbackModel, prepareParams);
            }
        });

        mediaPlayerNew.setOnPaused(new Runnable() {
            @Override
            public void run() {
                executeRunnableAsSafe(() ->{
                    getAppLogger().info(TAG, "MediaPlayer paused: " + mediaPlayerNew.getStatus());
                });
            }
        });
        mediaPlayerNew.setOnStalled(new Runnable() {
            @Override
            public void run() {
                executeRunnableAsSafe(() ->{
                    getAppLogger().info(TAG, "MediaPlayer stalled: " + mediaPlayerNew.getStatus());
                });
            }
        });
        mediaPlayerNew.setOnPlaying(new Runnable() {
            @Override
            public void run() {
                executeRunnableAsSafe(() ->{
                    getAppLogger().info(TAG, "MediaPlayer playing: " + mediaPlayerNew.getCurrentTime());
                });
            }
        });
        // Ends of intermediate loops of a silence track are only logged; other tracks report
        // completion on their first end.
        mediaPlayerNew.setOnEndOfMedia(new Runnable() {
            @Override
            public void run() {
                executeRunnableAsSafe(() ->{
                    getAppLogger().info(TAG, "MediaPlayer end of media: " +
                            mediaPlayerNew.getCurrentTime());
                });

                if (silenceTrack) {
                    int repeatedCount = mediaPlayerNew.getCurrentCount();
                    if (repeatedCount >= 15000) {
                        notifyOnCompleted();
                    }
                }
                else {
                    notifyOnCompleted();
                }
            }
        });

        return mediaPlayerNew;
    }

    /**
     * Classifies the player error with AnyValueCheckers.isGstMediaPlayerError. For that kind the
     * listener is told not to publish it; other errors are published. The latch is counted down
     * first so prepareWithParams wakes, and its success flag stays false.
     */
    protected void mediaPlayerNewOnErrorProc(final MediaPlayer mediaPlayerNew, final CountDownLatch countDownLatch,
                                             final Model<RunnableWithParam<Boolean>> prepareCallbackModel,
                                             final PrepareParams prepareParams){

        // The flag leaves the lambda through a Model; if the lambda throws before setting it, it
        // stays false and the error is published.
        final Model<Boolean> hasGstMediaErrModel = new Model<>(false);

        executeRunnableAsSafe(() ->{
            MediaException error = mediaPlayerNew.getError();
            boolean hasGstMediaErrLoc = AnyValueCheckers.isGstMediaPlayerError(error);

            hasGstMediaErrModel.setObject(hasGstMediaErrLoc);

            String errMessage = String.format("player.onError: hasGstMediaErr = %s", hasGstMediaErrLoc);
            if (hasGstMediaErrLoc){
                errMessage += "\n Seems it is no critical error. So we show it error in logs only.";
            }
            getAppLogger().logError(TAG, errMessage, error);
        });

        boolean hasGstMediaErr = hasGstMediaErrModel.getObject();

        // Counts down before notifying, so a slow listener does not hold up the thread waiting in
        // prepareWithParams.
        setOnReadySetOnErrorCountDown(countDownLatch);

        boolean needToPublishError = true;
        if (hasGstMediaErr){
            needToPublishError = false;
        }

        notifyOnError(prepareParams, mediaPlayerNew.getError(), prepareCallbackModel, needToPublishError);
    }

    /**
     * Overridable hook around the latch countdown that the ready and error handlers share.
     */
    protected void setOnReadySetOnErrorCountDown(CountDownLatch countDownLatch){
        countDownLatch.countDown();
    }

    /**
     * Runs the runnable if it is not null, logs any Throwable and never rethrows, so logging
     * inside JavaFX handlers cannot break the handler itself.
     */
    protected void executeRunnableAsSafe(Runnable runnable){
        try{
            if (runnable != null) runnable.run();
        }
        catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Tolerates a null player, because the slots may hold none before prepare or after a failed
     * creation.
     */
    private void setPlayerVolume(MediaPlayer mediaPlayer, float value) {
        if (null == mediaPlayer) {
            return;
        }

        mediaPlayer.setVolume(value);
    }

    /**
     * Status is read before stop() so the log message shows the state the player was in when
     * stopping failed.
     */
    private void stopPlayer(MediaPlayer mediaPlayer){
        if (null == mediaPlayer){
            return;
        }

        MediaPlayer.Status status = mediaPlayer.getStatus();

        try{
            mediaPlayer.stop();
        }
        catch (Exception ex){
            getAppLogger().logError(TAG, "stopPlayer() failed. MediaPlayer.Status = " + status.name(), ex);
        }
    }

    /**
     * With zero delay and duration the shadow is stopped at once. Otherwise an animator fades it
     * from its own max volume to 0, and on finish it is set to 0 and stopped. The finish listener
     * reads getShadowPlayer() at finish time.
     */
    protected void internalFadeOut(long delay, long duration) {
        if (getShadowPlayer() == null) {
            return;
        }

        if (delay == 0 && duration == 0) {
            // without delays
            stopShadowPlayer();
        }
        else {
            // with fade
            AudioFaderListener fadeOutListener = new AudioFaderListener() {
                @Override
                public void onFinished(BaseAudioFader audioFader) {
                    setPlayerVolume(getShadowPlayer(), MIN_SOUND_VOLUME_OF_0_1);
                    stopPlayer(getShadowPlayer());
                }
            };
            fadeOutAnimator = createFadeOutAnimator(delay, duration, fadeOutListener);

            fadeOutAnimator.start();
        }
    }

    /**
     * The start volume comes from the shadow slot's params, so the fade-out begins at that track's
     * configured level.
     */
    protected JFXAudioFader createFadeOutAnimator(long delay, long duration, AudioFaderListener fadeOutListener){
        JFXAudioFader fadeOutAnimatorResult = new JFXAudioFader(getShadowPlayer(), delay, duration, fadeOutListener, null) {
            @Override
            protected float getFromValue() {
                float resultOf0to1 = getActualMaxVolume(playerFtParamShadow.getParams());
                return resultOf0to1;
            }

            @Override
            protected float getToValue() {
                return MIN_SOUND_VOLUME_OF_0_1;
            }
        };
        return fadeOutAnimatorResult;
    }

    protected SoundCacheProvider getSoundCacheProvider(){
        return SoundCacheProvider.getInstance();
    }

    /**
     * Volume is set to 0 before stop().
     */
    protected void stopShadowPlayer() {
        MediaPlayer mediaPlayerShadow = playerFtParamShadow.getPlayer();
        if (mediaPlayerShadow != null) {
            setPlayerVolume(mediaPlayerShadow, MIN_SOUND_VOLUME_OF_0_1);
            stopPlayer(mediaPlayerShadow);
        }
    }

    /**
     * Starts the new main player either at once at full volume or through a fade-in animator,
     * which also starts playback when autoPlay is set.
     */
    private void fadeIn(long delay, long duration) throws Throwable {
        ThreadType.checkNoVisualThread();

        // With no delay and no duration, the volumes are set directly. Any fade-out still running
        // is cancelled, so the shadow is set silent and stopped here.
        if (delay == 0 && duration == 0) {
            cancelFadeAnimators();
            if (autoPlay) {
                // play() runs before the shadow is stopped.
                play();
            }
            stopShadowPlayer();
            // The main player was created at volume 0, so this line brings it to the configured
            // volume.
            setPlayerVolume(getPlayer(), getActualMaxVolume(playerFtParam.getParams()));

        }
        else {
            // with fade
            AudioFaderListener fadeInListener = new AudioFaderListener() {
                @Override
                public void onFinished(BaseAudioFader audioFader) {
                    setPlayerVolume(getPlayer(), getActualMaxVolume(playerFtParam.getParams()));
                }
            };
            fadeInAnimator = createFadeInAnimator(delay, duration, fadeInListener);

            fadeInAnimator.start();
        }
    }

    /**
     * Builds the fade-in animator from 0 up to the main slot's configured volume; playback starts
     * through the animator's start action, wrapped in RunnableAsSafe so a throw from play() is
     * handed to the app logger.
     */
    protected JFXAudioFader createFadeInAnimator(long delay, long duration, AudioFaderListener fadeInListener){
        RunnableAsSafe actionOnStart = new RunnableAsSafe(getAppLogger(), () ->{
            if (autoPlay) {
                play();
            }
        });
        JFXAudioFader fadeInAnimatorResult = new JFXAudioFader(getPlayer(), delay, duration, fadeInListener, actionOnStart) {
            @Override
            protected float getFromValue() {
                return MIN_SOUND_VOLUME_OF_0_1;
            }

            @Override
            protected float getToValue() {
                float resultOf0to1 = getActualMaxVolume(playerFtParam.getParams());
                return resultOf0to1;
            }
        };
        return fadeInAnimatorResult;
    }

    /**
     * Looks up the 0–100 volume stored for the track's soundVolTrackType and converts it to the
     * 0–1 JavaFX scale through SoundOptions.
     */
    protected float getActualMaxVolume(PrepareParams params) {
        float resultOf0to100 = getSoundCacheProvider().getSoundVolumeBySoundVolTrackTypeAsSafe(params.soundVolTrackType);
        float resultOf0to1 = SoundOptions.convertSoundCacheProvValueToJfxVolume(resultOf0to100);
        return resultOf0to1;
    }

    @Override
    public void setListener(PlayerInterfaces.PlayerListener playerListener) {
        this.listener = playerListener;
    }

    @Override
    public void play() throws Throwable {
        // Playback must be started off the visual thread; the state change is sent to the listener
        // even when there is no player.
        ThreadType.checkNoVisualThread();

        if (getPlayer() != null) {
            // Video players also get the main view's black video background before playback
            // starts.
            if (this instanceof JFXVideoPlayer){
                Provider.getAppWrapper().getMainPresenter().getMainView().setBlackBgOfVideo();
            }
            getPlayer().play();
        }

        notifyOnChangeState();
    }

    @Override
    public void pause() throws Throwable {
        ThreadType.checkNoVisualThread();

        if (getPlayer() != null) {
            getPlayer().pause();
        }

        notifyOnChangeState();
    }

    @Override
    public void seek(long pos) {
        if (getPlayer() != null) {
            // The position is in milliseconds, which is the unit the Duration constructor takes.
            getPlayer().seek(new Duration(pos));
        }
    }

    protected VisualUtils getVisualUtils(){
        return Provider.getPlatformWrapper().getVisualUtils();
    }

    @Override
    public void setAutoPlay(boolean autoplay) {
        this.autoPlay = autoplay;
    }

    public IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    //endregion LOGIC

    //region API

    @Override
    public void setLayout(ViewContainer.ViewGroup viewGroup) {
    }

    @Override
    public ViewContainer.View getView() {
        return null;
    }

    /**
     * Passes the position and duration to the main slot to find the segment; for a silence track
     * the position is cumulative over loops (see getPositionMsec).
     */
    @Override
    public MediaSegment getCurrentSegment() {
        long positionMs = getPositionMsec();
        long durationMsec = getDurationMsec();

        MediaSegment result = playerFtParam.getCurrentSegment(positionMs, durationMsec);
        return result;
    }

    /**
     * Sets the main player to its configured volume without a fade.
     */
    protected void applyNewVolumeBySoundOptions() throws Throwable {
        ThreadType.checkNoVisualThread();
        float resultOf0to1 = getActualMaxVolume(playerFtParam.getParams());
        setPlayerVolume(playerFtParam.getPlayer(), resultOf0to1);
    }

    /**
     * While a fade-in is still changing the volume, the new options are not applied, so the fade
     * is not overwritten. The fade-in's finish listener reads the volume again and applies them
     * then.
     */
    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();

        if (fadeInAnimator != null) {
            boolean noFadeProcessInProgress = fadeInAnimator.isNotInChangingValProgress();

            if (noFadeProcessInProgress) {
                applyNewVolumeBySoundOptions();
            }
        }
        else {
            applyNewVolumeBySoundOptions();
        }
    }

    private MediaPlayer getPlayer() {
        return playerFtParam.getPlayer();
    }

    private MediaPlayer getShadowPlayer() {
        return playerFtParamShadow.getPlayer();
    }

    /**
     * Reads state, position and segment from the main player and passes them to the listener;
     * listener exceptions are logged and not rethrown.
     */
    protected void notifyOnChangeState() throws Throwable {
        ThreadType.checkNoVisualThread();

        PlayerInterfaces.PlayerStatePI state = getPlayerState();
        long position = getPositionMsec();
        MediaSegment currSegment = getCurrentSegment();

        if (listener != null) {
            try {
                listener.onPlayerChangeState(state, position, currSegment);
            }
            catch (Throwable e1) {
                getAppLogger().logError(TAG, "notifyOnChangeState() failed", e1);
                return;
            }
        }
    }

    protected void notifyOnCompleted(){
        // Posted to the main thread without waiting, because this is called from the JavaFX
        // end-of-media handler.
        JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafe(() ->{
            if (listener != null) {
                try {
                    listener.onCompleted();
                } catch (Exception e1) {
                    getAppLogger().logError(TAG, "notifyOnCompleted() failed", e1);
                    return;
                }
            }
        });
    }

    /**
     * Runs the prepare callback once with false and clears it, so no later ready or error can fire
     * it again. The listener call has its own try, so a failing callback does not stop the
     * listener from hearing the error.
     */
    private void notifyOnError(PrepareParams preparedParams, Throwable error,
                               Model<RunnableWithParam<Boolean>> prepareCallbackModel, boolean needToPublishError) {
        try {
            if (prepareCallbackModel != null && prepareCallbackModel.getObject() != null) {
                prepareCallbackModel.getObject().run(false);
                prepareCallbackModel.setObject(null);
            }
        }
        catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }

        if (listener != null) {
            try {
                listener.onError(preparedParams, error, needToPublishError);
            }
            catch (Throwable ex){
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }

    /**
     * Sets isReady, fires the prepare callback once with true and then tells the listener; if the
     * callback throws, onLoaded is skipped and the exception is logged.
     */
    private void notifyOnReady(Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
        isReady = true;
        try {
            if (prepareCallbackModel != null && prepareCallbackModel.getObject() != null) {
                prepareCallbackModel.getObject().run(true);
                prepareCallbackModel.setObject(null);
            }
            if (listener != null) {
                listener.onLoaded(true);
            }
        }
        catch (Throwable e1) {
            getAppLogger().logError(TAG, "notifyOnReady() failed", e1);
            return;
        }
    }

    private void notifyOnRelease() {
        if (listener != null) {
            try {
                listener.onRelease(this);
            }
            catch (Throwable e1) {
                getAppLogger().logError(TAG, "notifyOnRelease() failed", e1);
                return;
            }
        }
    }

    /**
     * Order matters here: report ready, seek if the saved position is positive, then fade in. A
     * muted track skips the fade entirely and only starts playback when autoPlay is set.
     */
    protected void onPrepared(final MediaPlayer mediaPlayerNew,
                              Model<RunnableWithParam<Boolean>> prepareCallbackModel,
                              PrepareParams params) throws Throwable {
        ThreadType.checkNoVisualThread();

        notifyOnReady(prepareCallbackModel);

        if (params.positionMsec > 0) {
            seek(params.positionMsec);
        }

        if (!params.mute) {
            fadeIn(params.fadeInDelay, params.fadeInDuration);
        }
        else if(autoPlay){
            play();
        }
    }

    @Override
    public void release() {
        getAppLogger().info(TAG, "release()");

        // The listener is told before the fades are cancelled and both slots are released.
        notifyOnRelease();

        cancelFadeAnimators();

        JFXPlayerFtParam.releaseJFXPlayerFtParamAsSafe(playerFtParamShadow);
        JFXPlayerFtParam.releaseJFXPlayerFtParamAsSafe(playerFtParam);
    }

    public int getContentType() {
        return 0;
    }

    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() {
        // With no player the state is STATE_MINUS_100; every status other than PAUSED and PLAYING,
        // such as READY or STOPPED, maps to STATE_UNLOADED.
        if (getPlayer() == null) {
            return PlayerInterfaces.PlayerStatePI.STATE_MINUS_100;
        }

        switch (getPlayer().getStatus()) {

            case PAUSED:
                return PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
            case PLAYING:
                return PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
            default:
                return PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;
        }
    }

    @Override
    public void setNullForInnerParams() throws Throwable {
        // there is nothing to do
    }

    /**
     * Written by prepareWithParams and notifyOnReady and read through isReady().
     */
    private boolean isReady = false;
    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public boolean isPlaying() throws Throwable {
        return getPlayerState() == PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    @Override
    public boolean isCrossFadeSupported() {
        return true;
    }

    /**
     * Turns the main player into the shadow, so both slots hold the same object, and fades it out
     * with its own mute flag. A later prepareWithParams then replaces the main without releasing
     * this shared object.
     */
    @Override
    public void fadeOut(long delay, long duration) {
        if (playerFtParam.getParams() != null) {
            swapMainPlayerToShadow();
            fadeOutShadowPlayer(delay, duration, playerFtParamShadow.getParams().mute);
        }
    }

    /**
     * Returns -1 without a player; otherwise the current time within the loop. For a silence
     * track, 7034 ms is added per counted loop.
     */
    @Override
    public long getPositionMsec() {
        long positionMs = -1;
        long currTimeMsInOneCycle = -1;
        int currRepeatedCount = -1;
        boolean silenceTrack = false;

        PrepareParams params = playerFtParam.getParams();
        silenceTrack = PrepareParams.isParamsContainsSilenceTrack(params);

        String playerStatus = "Unknown";
        if (getPlayer() != null) {
            playerStatus = getPlayer().getStatus().name();
            currRepeatedCount = getPlayer().getCurrentCount();
            currTimeMsInOneCycle = (long) getPlayer().getCurrentTime().toMillis();

            positionMs = currTimeMsInOneCycle;
            if (silenceTrack) {
                long lastPositionMsInOneCycle = playerFtParam.getLastPositionMsInOneCycleModel().getObject();

                int currRepeatedCountToCalc = currRepeatedCount;

                // Example: last stored 1500, current time 2000 and count 3; since 2000 >= 1500 and
                // the count is above 0, 2 loops are counted, giving 2000 + 7034 × 2 = 16068 ms.
                if (currTimeMsInOneCycle >= lastPositionMsInOneCycle && currRepeatedCount > 0) {
                    currRepeatedCountToCalc = currRepeatedCount - 1;
                }

                // the silence track loops; add the length of each completed cycle
                positionMs = currTimeMsInOneCycle + 7034 * currRepeatedCountToCalc;
            }
        }

        if (silenceTrack) {
            // The computed position goes to the slot's update method; the stored value is what the
            // next call compares against, and -1 is passed when there is no player.
            playerFtParam.updateLastPositionMsInOneCycleModel(positionMs);
        }

        return positionMs;
    }

    @Override
    public long getDurationMsec() {
        long durationMs = -1;
        if (getPlayer() != null) {
            // JavaFX total duration is the cycle duration times the cycle count, so a looping
            // silence track reports all of its loops.
            durationMs = (long) getPlayer().getTotalDuration().toMillis();
        }

        return durationMs;
    }

    @Override
    public void setMute(boolean mute) {
        if (getPlayer() != null) {
            getPlayer().setMute(mute);
        }
    }

    @Override
    public void setVolume(float volume) {
        // Sets the raw 0–1 volume without the sound-option lookup that getActualMaxVolume does.
        if (getPlayer() != null) {
            getPlayer().setVolume(volume);
        }
    }

    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
        // there is nothing to do
    }

    //endregion API

    //region JFX ONLY

    private void swapMainPlayerToShadow(){
        // The shadow is not released while it is still the main player (after fadeOut).
        if (playerFtParamShadow != playerFtParam) {
            JFXPlayerFtParam.releaseJFXPlayerFtParamAsSafe(playerFtParamShadow);
        }
        // Until a new main is assigned, both slots refer to the same object.
        playerFtParamShadow = playerFtParam;
    }

    /**
     * A muted track forces zero delay and duration, so internalFadeOut stops the shadow at once
     * instead of fading it.
     */
    private void fadeOutShadowPlayer(long delay, long fadeTime, boolean paramsMute){
        cancelFadeAnimators();

        long fadeOutDelay = paramsMute ? 0 : delay;
        long fadeOutDuration = paramsMute ? 0 : fadeTime;
        internalFadeOut(fadeOutDelay, fadeOutDuration);
    }

    /**
     * Only animators that have started are cancelled; an animator that was created but not started
     * is left alone.
     */
    protected void cancelFadeAnimators() {
        if (fadeInAnimator != null && fadeInAnimator.isStarted()) {
            fadeInAnimator.cancel();
        }
        if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) {
            fadeOutAnimator.cancel();
        }
    }

    /**
     * An m3u8 file that is not played online gets its URL rewritten to the local renderer path on
     * the configured port plus its file name, with the platform separator turned into '/'. The
     * passed object is changed in place and then returned.
     */
    private PrepareParams correctPreparedParamsNew(PrepareParams prepareParamsNew){
        String TRACK_ROOT = "http://127.0.0.1:"+ Config.getInstance().getPort() +"/renderer/";

        if (FileUtils.isM3u8File(prepareParamsNew.url) && !prepareParamsNew.needToPlayOnline) {
            prepareParamsNew.url = TRACK_ROOT + FileUtils.getUrlFilename(prepareParamsNew.url.replace(File.separatorChar, '/'));
        }

        return prepareParamsNew;
    }

    public boolean isPlayerAliveForSP() throws Throwable {
        return true;
    }

    /**
     * An empty URL, or a missing local file when the track is not played online, fails the check;
     * online URLs only need to be non-empty. Each failure reports the error, so the done runnable
     * runs with false before prepareWithParams returns.
     */
    private boolean checkUrl(String url, PrepareParams prepareParamsNew, Model<RunnableWithParam<Boolean>> doneRunnableModel){
        boolean success = true;

        if (StringUtils.isEmpty(url)) {
            RuntimeException ex = new RuntimeException(String.format("%s, %s", TAG, "prepareWithParams(): empty prepareParams.url value"));
            notifyOnError(prepareParamsNew, ex, doneRunnableModel, true);
            success = false;
        }
        else{
            // The path is taken from the URI form of the URL before the file-existence check.
            File file = new File(FileUtils.getUriPath(url));

            if (file == null){
                RuntimeException ex = new RuntimeException(String.format("%s, %s [%s]", TAG, "prepareWithParams(): invalid prepareParams.url value", url));
                notifyOnError(prepareParamsNew, ex, doneRunnableModel, true);
                success = false;
            }
            else if (!prepareParamsNew.needToPlayOnline && !file.exists()){
                RuntimeException ex = new RuntimeException(String.format("%s, %s [%s]", TAG, "prepareWithParams(): file not exists", file.getAbsolutePath()));
                notifyOnError(prepareParamsNew, ex, doneRunnableModel, true);
                success = false;
            }
        }

        return success;
    }

    //endregion JFX ONLY
}
