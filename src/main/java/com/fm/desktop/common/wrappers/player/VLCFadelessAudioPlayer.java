/*
 * Plays audio through vlcj with two player holders: the current one and a shadow that keeps the
 * previous track while it fades out. A prepare call checks the URL, cancels running fades,
 * rewrites offline m3u8 URLs to the local HLS web-server root, moves the current holder to the
 * shadow slot and loads the new URL into a fresh holder. When the shadow's fade-out finishes, both
 * players are stopped and onPrepared reports readiness, sets a low start volume, optionally plays,
 * seeks and fades in. Volumes are kept as 0..1 fractions and scaled to VLC's 0..100, and seeks and
 * some volume changes are retried on an RxHandler in 100 ms steps. Listener and callback failures
 * are logged, not rethrown.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.SoundOptions;
import com.fm.core.TotalMainQTrack;
import com.fm.core.ViewContainer;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.core.interfaces.AudioFaderListener;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.core.VlcAudioPlayerFtParam;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.lib.web_server.FmWebServer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.providers.BaseAudioFader;
import com.fm.providers.SoundCacheProvider;
import com.fm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.StatusApi;
import uk.co.caprica.vlcj.player.component.AudioPlayerComponent;

public class VLCFadelessAudioPlayer implements PlayerInterfaces.Player {

    private static final String TAG = VLCFadelessAudioPlayer.class.getSimpleName();
    /**
     * Lower-cased text searched for in getDurationMsec so that this exception is not logged there.
     */
    private static final String ERR_TO_EXCLUDE = "java.lang.IllegalStateException: No media".toLowerCase();
    /**
     * Loopback destination written into the sout options built for streaming mode.
     */
    private static final String STREAM_IP = "127.0.0.1";

    private static final int MAX_TIMES_TO_WAIT = 8;
    private static final int VALUE_VOLUME_3 = 3;
    private static final float MAX_SOUND_VOLUME_OF_0_1 = 1.f;
    /**
     * Fraction of the track's max volume used as the fade floor, e.g. a config value of 0.1 with a
     * max of 0.8 gives a floor of 0.08.
     */
    private static final float MIN_SOUND_VOLUME_OF_0_1 = Config.getInstance().getWindowsVlcMinSoundVolume();
    /**
     * VLC volume scale: a 0..1 fraction of 0.75 is sent as Math.round(75.0) = 75.
     */
    private static final float REAL_MAX_SOUND_VOLUME_FOR_VLC = 100f;
    /**
     * Passed as ":network-caching=5000" only when playing online.
     */
    private static final int NETWORK_CACHING_MS = 5 * 1000;

    /**
     * Read on other threads and at delivery time in notifyOnChangeState; release() sets it to
     * null.
     */
    private volatile PlayerInterfaces.PlayerListener listener = null;

    /**
     * Holder for the previous track while it fades out; after fadeOut() it is the same object as
     * playerFtParam.
     */
    private volatile VlcAudioPlayerFtParam playerFtParamShadow = null;
    /**
     * Holder for the track being prepared or played; getPlayer(), the volume setters and segment
     * lookups all go through it.
     */
    private volatile VlcAudioPlayerFtParam playerFtParam = null;

    /**
     * Fallback duration from the holder's segments, used whenever VLC reports no positive length.
     */
    private volatile long trackDuration = 0;
    /**
     * Cleared at the start of each prepare and set in notifyOnReady; while false, getPositionMsec
     * returns 0.
     */
    private volatile boolean readyToPlay = false;

    /**
     * Kept so that cancelFadeAnimators and applyNewSoundOptionsToAllActivePlayers can inspect or
     * stop the running fade.
     */
    private volatile VlcAudioFader fadeInAnimator;
    private volatile VlcAudioFader fadeOutAnimator;

    /**
     * Read only in onPrepared: when true, playback starts once loading has finished.
     */
    private boolean autoPlay;


    /**
     * Both holders start with no params or callback, so the getters that dereference them work
     * before the first prepare.
     */
    public VLCFadelessAudioPlayer() {
        this.playerFtParamShadow = createVlcAudioPlayerFtParam(null, null);
        this.playerFtParam = createVlcAudioPlayerFtParam(null, null);
    }


    /**
     * Order matters: readiness is cleared first; on a bad URL the method returns before any player
     * is touched, so the current track keeps playing. Running fades are cancelled before the swap
     * so that no fader keeps driving a holder that is about to be released. The new holder takes
     * the callback, and internalFadeOut with doPrepare true loads its URL and runs onPrepared once
     * the old track has faded. The fade timings come from the new params.
     */
    @Override
    public void prepareWithParams(PrepareParams prepareParamsNew, RunnableWithParam<Boolean> doneRunnable) {
        readyToPlay = false;

        // Wrapping the callback lets notifyOnError run it once and then clear it.
        Model<RunnableWithParam<Boolean>> doneRunnableModel = new Model<>(doneRunnable);
        boolean urlChecked = checkUrl(prepareParamsNew.url, prepareParamsNew, doneRunnableModel);
        if (!urlChecked) {
            return;
        }

        cancelFadeAnimators();
        prepareParamsNew = correctPreparedParamsNew(prepareParamsNew);

        swapPlayers();

        playerFtParam = createVlcAudioPlayerFtParam(prepareParamsNew, doneRunnable);

        //fadeOut play audio
        internalFadeOut(playerFtParam.getParams().fadeOutDelay, playerFtParam.getParams().fadeOutDuration, true);
        //just set a muted property
        setMute(prepareParamsNew.mute);
    }

    /**
     * Runs from the fade-out listener after both players were stopped. The volume is set to the
     * floor before play() so the track does not start loudly; a seek is retried through
     * SeekWorker, and the fade-in runs only when the track is not muted.
     */
    private void onPrepared() throws Throwable {
        ThreadType.checkNoVisualThread();

        playerFtParam.setLastSegment(null);
        // getDurationMsec falls back to this value until VLC reports a length.
        trackDuration = playerFtParam.getSegmentsDuration();

        notifyOnReady(playerFtParam.getPrepareCallbackModel());

        //Play
        float minSoundVolumeOf0to1 = MIN_SOUND_VOLUME_OF_0_1 * getActualMaxVolume(playerFtParam.getParams());
        setPlayerVolumeAsSafe(minSoundVolumeOf0to1);

        if (autoPlay) {
            play();
        }

        boolean enableToVolumeChange = true;
        if (enableToVolumeChange) {
            //seek
            if (playerFtParam.getParams().positionMsec > 0) {
                trySeek(playerFtParam.getParams().positionMsec);
            }

            if (playerFtParam.getParams().mute == false) {
                fadeIn(0, playerFtParam.getParams().fadeInDuration, minSoundVolumeOf0to1);
            }
        }
    }

    /**
     * Can return null when the current holder has no component; callers such as play() do not
     * check.
     */
    private MediaPlayer getPlayer() {
        return getPlayerByAudioComponent(playerFtParam.getPlayer());
    }

    private MediaPlayer getShadowPlayer() {
        return getPlayerByAudioComponent(playerFtParamShadow.getPlayer());
    }

    /**
     * Reads the media player while holding the component's lock; a null component gives null.
     */
    private MediaPlayer getPlayerByAudioComponent(AudioPlayerComponent audioMediaPlayerComponent) {
        MediaPlayer result = null;

        if (audioMediaPlayerComponent != null) {
            synchronized (audioMediaPlayerComponent) {
                result = audioMediaPlayerComponent.mediaPlayer();
            }
        }

        return result;
    }

    @Override
    public void setListener(PlayerInterfaces.PlayerListener playerListener) {
        this.listener = playerListener;
    }

    @Override
    public void play() throws Throwable {
        ThreadType.checkNoVisualThread();

        if (OSValidator.getInstance().isMacOrUnixAndNotAndroid()) {
            getPlayer().controls().start();
        } else {
            getPlayer().controls().play();
        }

        notifyOnChangeState();
    }

    @Override
    public void pause() throws Throwable {
        ThreadType.checkNoVisualThread();

        // setPause(true) always pauses; calling it again does not resume.
        getPlayer().controls().setPause(true);

        notifyOnChangeState();
    }



    @Override
    public void seek(long msec) throws Throwable {
        try {
            ThreadType.checkNoVisualThread();
            getAppLogger().info(TAG, String.format("seek(): msec = %d, duration = %d", msec, getDurationMsec()));
            if (msec > 0 && getDurationMsec() > 0) {
                getPlayer().controls().setPosition((float) msec / (float) getDurationMsec());
            } else {
                getPlayer().controls().setPosition(0);
            }
        } catch(Throwable e) {
            getAppLogger().logError(TAG, "seek(): ", e);
        }
    }

    @Override
    public void setAutoPlay(boolean value) {
        this.autoPlay = value;
    }

    /**
     * Audio only: there is no layout to attach.
     */
    @Override
    public void setLayout(ViewContainer.ViewGroup viewGroup) {

    }

    /**
     * Changes and returns the same params object. For an offline m3u8 file, the URL becomes the
     * web server's HLS render root plus the file name, with platform separators turned into '/'
     * first. It also clears the track list of the current track's playlist.
     */
    public static PrepareParams correctPreparedParamsNew(PrepareParams prepareParamsNew) {
        String TRACK_ROOT = FmWebServer.getUrlToRenderHlsFiles();
        //if is OFFLINE m3u8 file then need to create a correct local url
        if (
             FileUtils.isM3u8File(prepareParamsNew.url) &&
             prepareParamsNew.needToPlayOnline == false
           )
        {
            prepareParamsNew.url = TRACK_ROOT + FileUtils.getUrlFilename(prepareParamsNew.url.replace(File.separatorChar, '/'));
        }

        if (prepareParamsNew != null) {
            TotalMainQTrack currentTrack = prepareParamsNew.currentTrack;
            if (currentTrack != null) {
                currentTrack.getPlayerTrack().playlist.setTracks(null);
            }
        }

        return prepareParamsNew;
    }

    protected JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    /**
     * With no delay and no duration, the max volume is applied through SetVolumeWorker's retries;
     * otherwise a fader runs from the floor up to the max.
     */
    private void fadeIn(long delay, long duration, float minSoundVolumeOf0to1) {
        if (delay == 0 && duration == 0) {
            trySetPlayerVolume(getActualMaxVolume(playerFtParam.getParams()));
        } else {
            fadeInAnimator = createFadeInAnimator(delay, duration, minSoundVolumeOf0to1);

            fadeInAnimator.start();
        }
    }

    /**
     * The target is read from the current holder's params each time the fader asks, not captured
     * at creation.
     */
    protected VlcAudioFader createFadeInAnimator(long delay, long duration, float minSoundVolumeOf0to1) {
        VlcAudioFader fadeInAnimatorResult = new VlcAudioFader(playerFtParam, delay, duration, null) {
            @Override
            protected float getFromValueOf0to1() {
                return minSoundVolumeOf0to1;
            }

            @Override
            protected float getToValueOf0to1() {
                float result = getActualMaxVolume(VLCFadelessAudioPlayer.this.playerFtParam.getParams());

                return result;
            }

        };

        return fadeInAnimatorResult;
    }

    /**
     * Returns false and notifies the callback and listener when the URL is empty or when an
     * offline file does not exist. Online URLs skip the existence check.
     */
    private boolean checkUrl(String url, PrepareParams prepareParamsNew, Model<RunnableWithParam<Boolean>> doneRunnableModel) {
        boolean success = true;

        if (StringUtils.isEmpty(url)) {
            notifyOnError(prepareParamsNew, new RuntimeException(String.format("%s, %s", TAG, "prepareWithParams(): empty prepareParams.url value")), doneRunnableModel);
            success = false;
        } else {
            File file = new File(FileUtils.getUriPath(url));
            if (file == null) {
                notifyOnError(prepareParamsNew, new RuntimeException(String.format("%s, %s [%s]", TAG, "prepareWithParams(): invalid prepareParams.url value", url)), doneRunnableModel);
                success = false;
            } else if (!prepareParamsNew.needToPlayOnline && !file.exists()) {
                notifyOnError(prepareParamsNew, new RuntimeException(String.format("%s, %s [%s]", TAG, "prepareWithParams(): file not exists", file.getAbsolutePath())), doneRunnableModel);
                success = false;
            }
        }
        return success;
    }

    /**
     * Only started faders are cancelled; a fader that was created but never started is left as it
     * is.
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
     * After this both fields point to the same object until the caller assigns a new one to
     * playerFtParam. The previous shadow is released first, unless it is still the current one
     * (after fadeOut), so at most two players exist at once.
     */
    protected void swapPlayers() {
        //release shadow player
        if (playerFtParamShadow != playerFtParam) {
            playerFtParamShadow = VlcAudioPlayerFtParam.releaseVlcAudioPlayerFtParamAsSafe(playerFtParamShadow);
        }
        //old player is become a shadow
        playerFtParamShadow = playerFtParam;
    }

    /**
     * When the fade ends, both players are stopped; with doPrepare true, onPrepared then reports
     * readiness and may restart playback. Its exceptions are logged so they do not escape into the
     * fader.
     */
    protected AudioFaderListener createFadeOutListener(boolean doPrepare) {
        AudioFaderListener fadeOutListener = new AudioFaderListener() {
            @Override
            public void onFinished(BaseAudioFader audioFader) {
                stopAllPlayersAsSafe();

                if (doPrepare) {
                    try {
                        onPrepared();
                    } catch (Throwable ex) {
                        getAppLogger().logError(TAG, "", ex);
                    }
                }

            }
        };

        return fadeOutListener;
    }


    /**
     * After fadeOut() both fields hold the same object, so it is visited twice; the released check
     * in stopAnyPlayerAsSafe skips holders that are already released.
     */
    private void stopAllPlayersAsSafe() {
        stopAnyPlayerAsSafe(playerFtParam);
        stopAnyPlayerAsSafe(playerFtParamShadow);
    }

    /**
     * Skips null holders, holders without a component and released holders; it stops the component
     * under the holder's lock and logs any failure.
     */
    protected void stopAnyPlayerAsSafe(VlcAudioPlayerFtParam vlcAudioPlayerFtParam) {
        try {
            if (vlcAudioPlayerFtParam != null) {
                if (
                        vlcAudioPlayerFtParam.getPlayer() != null &&
                                vlcAudioPlayerFtParam.isReleased() == false
                ) {
                    synchronized (vlcAudioPlayerFtParam) {
                        VlcAudioFader.stopAudioMediaPlayerComponent(vlcAudioPlayerFtParam.getPlayer());
                    }
                }
            }
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "", e);
        }
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Loads the URL into the current player without starting playback; readiness is reported later
     * by the fade-out listener. Streaming mode adds sout options. Online playback puts network
     * caching before the common options, e.g. [":network-caching=5000", ":no-ts-cc-check"].
     * Offline playback uses only the common options. parse() then starts parsing the loaded media.
     */
    private void preparePlayerWOOnPreparedEvent() {
        List<String> commonOptions = getCommonMediaOptionsForPlayTs();
        //if it is App in Streaming mode
        if (Config.getInstance().isStreamingMode()) {
            prepareForStreaming(commonOptions);
        } else {
            if (playerFtParam.getParams().needToPlayOnline) {
                final String optionsToPlayOnline =
                        ":network-caching=" + NETWORK_CACHING_MS;

                List<String> resultMediaOptions = new ArrayList<>();
                resultMediaOptions.add(optionsToPlayOnline);
                resultMediaOptions.addAll(commonOptions);

                getPlayer().media().prepare(
                        playerFtParam.getParams().url,
                resultMediaOptions.toArray(new String[resultMediaOptions.size()]));
            } else {
                List<String> resultMediaOptions = new ArrayList<>();
                resultMediaOptions.addAll(commonOptions);

                getPlayer().media().prepare(
                playerFtParam.getParams().url,
                        resultMediaOptions.toArray(new String[resultMediaOptions.size()]));
            }
        }

        getPlayer().media().parsing().parse();
    }


    /**
     * Both branches load the new URL before the listener runs, so onPrepared sees loaded media.
     * With zero delay and zero duration, both players drop to the floor volume and the listener is
     * called at once on this thread with a null fader. Otherwise a fader on the shadow calls it
     * when the fade finishes.
     */
    private void internalFadeOut(long delay, long duration, boolean doPrepare) {
        AudioFaderListener fadeOutListener = createFadeOutListener(doPrepare);

        if (delay == 0 && duration == 0) {
            // The floor is computed from the current holder's params and applied to both players.
            setShadowPlayerVolumeAsSafe(MIN_SOUND_VOLUME_OF_0_1 * getActualMaxVolume(playerFtParam.getParams()));
            setPlayerVolumeAsSafe(MIN_SOUND_VOLUME_OF_0_1 * getActualMaxVolume(playerFtParam.getParams()));
            prepareNewUrlToPlayerIfNeed(doPrepare);
            fadeOutListener.onFinished(null);
        } else {
            prepareNewUrlToPlayerIfNeed(doPrepare);
            fadeOutAnimator = createFadeOutAnimator(delay, duration, fadeOutListener);

            fadeOutAnimator.start();
        }
    }

    /**
     * Fades the shadow from its own max volume down to the floor fraction of that max, e.g. from
     * 0.8 to 0.1 × 0.8 = 0.08.
     */
    protected VlcAudioFader createFadeOutAnimator(long delay, long duration, AudioFaderListener fadeOutListener) {
        VlcAudioFader fadeOutAnimatorResult = new VlcAudioFader(playerFtParamShadow, delay, duration, fadeOutListener) {
            @Override
            protected float getFromValueOf0to1() {
                float result = getActualMaxVolume(VLCFadelessAudioPlayer.this.playerFtParamShadow.getParams());

                return result;
            }

            @Override
            protected float getToValueOf0to1() {
                float result = MIN_SOUND_VOLUME_OF_0_1 * getFromValueOf0to1();

                return result;
            }

        };

        return fadeOutAnimatorResult;
    }

    protected static SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    protected void prepareNewUrlToPlayerIfNeed(boolean doPrepare) {
        if (doPrepare) {
            preparePlayerWOOnPreparedEvent();
        }
    }

    /**
     * Returns a new list on each call, so callers can append to it.
     */
    protected List<String> getCommonMediaOptionsForPlayTs() {
        List<String> commonOptions = new ArrayList<>();

        //set options to correct play *.ts files
        commonOptions.add(":no-ts-cc-check");

        return commonOptions;
    }

    /**
     * RTP uses the rtp sout chain, and every other stream type uses HTTP; the sout option goes
     * after the common options.
     */
    private void prepareForStreaming(List<String> commonOptions) {
        String opts = "";

        switch (Config.getInstance().getStreamType()) {
            case RTP: {
                opts = getRtpStreamOptions(STREAM_IP, Config.getInstance().getStreamingPort());
                break;
            }
            default: {
                opts = getHttpStreamOptions(STREAM_IP, Config.getInstance().getStreamingPort());
            }
        }

        List<String> resultMediaOptions = new ArrayList<>();
        resultMediaOptions.addAll(commonOptions);
        resultMediaOptions.add(opts);

        getPlayer().media().prepare(
                playerFtParam.getParams().url,
                resultMediaOptions.toArray(new String[resultMediaOptions.size()]));
    }

    private String getHttpStreamOptions(String serverAddress, String serverPort) {
        StringBuilder sb = new StringBuilder(60);
        sb.append(":sout=#duplicate{dst=gather:std{access=http,mux=ts,");
        sb.append("dst=");
        sb.append(serverAddress);
        sb.append(':');
        sb.append(serverPort);
        sb.append("}}");
        return sb.toString();
    }

    private String getRtpStreamOptions(String serverAddress, String serverPort) {
        StringBuilder sb = new StringBuilder(60);
        sb.append(":sout=#rtp{dst=");
        sb.append(serverAddress);
        sb.append(",port=");
        sb.append(serverPort);
        sb.append(",mux=ts}");
        return sb.toString();
    }

    /**
     * Retries a seek until the reported position reaches the target. Each run seeks on a
     * background thread and reposts itself 100 ms later while the position is still below the
     * target. tryCounter runs from 0 to 10, so there are at most 11 seeks; a position past the
     * target counts as done.
     */
    class SeekWorker implements Runnable {
        private final static int STEP_MILLIS = 100;
        private final static int MAX_STEPS = 10;

        private volatile int tryCounter = 0;
        private volatile long newPosition = 0;
        private final RxHandler handler = new RxHandler();

        private void doSeek() {
            handler.postDelayed(this, STEP_MILLIS);
        }

        public void setPosition(long position) {
            this.newPosition = position;
            doSeek();
        }

        @Override
        public void run() {
            // Drops any pending post of this worker so each scheduled run seeks once.
            handler.removeCallbacks(this);

            AsyncRXTask.doInBackgroundAsSafe(() -> {
                seek(newPosition);
                long pos = getPositionMsec();
                if (pos < newPosition && tryCounter < MAX_STEPS) {
                    doSeek();
                    tryCounter++;
                    getAppLogger().info(TAG, String.format("SeekWorker: position = %d, newPosition = %d, try %d of %d", pos, newPosition, tryCounter, MAX_STEPS));
                } else {
                    getAppLogger().info(TAG, String.format("SeekWorker: FINISHED position = %d, newPosition = %d, try %d of %d", pos, newPosition, tryCounter, MAX_STEPS));
                    tryCounter = 0;
                }
            } );
        }
    }

    /**
     * Uses a new worker per call, so the retry counts of separate seeks do not interact.
     */
    private void trySeek(long msec) {
        SeekWorker worker = new SeekWorker();
        worker.setPosition(msec);
    }


    /**
     * Sets the volume on the handler's thread, reads it back and retries up to 30 more times while
     * the two values differ. The comparison is exact, and VLC stores whole percents, so a target
     * such as 0.333 reads back as 0.33 and uses all the retries.
     */
    class SetVolumeWorker implements Runnable {
        private final static int STEP_MILLIS = 100;
        private final static int MAX_STEPS = 30;

        private int tryCounter = 0;
        private float newVolumeOf0to1 = 0;
        private RxHandler handler = new RxHandler();

        private void trySetVolume() {
            handler.postDelayed(this, STEP_MILLIS);
        }

        public void doSetVolume(float volumeOf0to1) {
            this.newVolumeOf0to1 = volumeOf0to1;
            trySetVolume();
        }

        @Override
        public void run() {
            handler.removeCallbacks(this);

            setPlayerVolumeAsSafe(newVolumeOf0to1);
            float vol = getPlayerVolume();
            // Unlike SeekWorker, this reposts directly instead of going through trySetVolume.
            if (Float.compare(vol, newVolumeOf0to1) != 0 && tryCounter < MAX_STEPS) {
                handler.postDelayed(this, STEP_MILLIS);
                tryCounter++;
            } else {
                tryCounter = 0;
            }
        }
    }

    private void trySetPlayerVolume(float volume) {
        SetVolumeWorker worker = new SetVolumeWorker();
        worker.doSetVolume(volume);
    }


    @Override
    public void release() throws Throwable {
        notifyOnRelease();
        cancelFadeAnimators();

        playerFtParamShadow = VlcAudioPlayerFtParam.releaseVlcAudioPlayerFtParamAsSafe(playerFtParamShadow);
        playerFtParam = VlcAudioPlayerFtParam.releaseVlcAudioPlayerFtParamAsSafe(playerFtParam);

        this.listener = null;

        getAppLogger().info(TAG, "release()");
    }

    public int getContentType() {
        return 0;
    }

    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() throws Throwable {
        PlayerInterfaces.PlayerStatePI status = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;

        StatusApi statusApi = getPlayer().status();
        if (statusApi.isPlaying()) {
            status = PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
        } else if (statusApi.isPlayable() && !statusApi.isPlaying()) {
            status = PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
        }

        return status;
    }

    @Override
    public boolean isReady() {
        return this.readyToPlay;
    }

    @Override
    public boolean isPlaying() throws Throwable {
        return getPlayerState() == PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    @Override
    public boolean isCrossFadeSupported() {
        return false;
    }

    @Override
    public void fadeOut(long delay, long duration) {
        if (playerFtParam.getParams() != null) {
            swapPlayers();
            internalFadeOut(delay, duration, false);
        }
    }

    @Override
    public long getPositionMsec() {
        if (!isReady())
            return 0;
        try {
            float positionOf0to1 = getPlayer().status().position();
            if (positionOf0to1 < 0) {
                //negative position: report the full duration
                return Math.round(getDurationMsec());
            } else {
                return Math.round(getDurationMsec() * positionOf0to1);
            }
        } catch (Exception e) {
            getAppLogger().logError(TAG, "getPositionMsec(): ", e);
        }

        return -1;
    }

    @Override
    public long getDurationMsec() {
        long result = trackDuration;
        try {
            if (getPlayer() != null) {
                if (getPlayer().status() != null) {
                    if (getPlayer().status().length() > 0) {
                        result = getPlayer().status().length();
                    }
                }
            }
        } catch(Exception e) {
            String errAsStr = ConvertUtils.getInstance().convertThrowableToString(e);
            if (
                 errAsStr.isEmpty() || !errAsStr.toLowerCase().contains(ERR_TO_EXCLUDE)
               )
            {
                getAppLogger().logError(TAG, "getDurationMsec(): ", e);
            }
        }
        return result;

    }

    @Override
    public void setMute(boolean value) {
        if (Config.getInstance().isStreamingMode()) {
            getPlayer().audio().setMute(true);
        } else {
            getPlayer().audio().setMute(value);
        }
    }

    @Override
    public void setVolume(float valueOf0to1) {
        setPlayerVolumeAsSafe(valueOf0to1);
    }

    /**
     * Out-of-range values are caught by the check and logged, so the volume stays unchanged.
     * Nothing is set once the current holder is released.
     */
    private void setPlayerVolumeAsSafe(float valueOf0to1) {
        try {
            AnyValueCheckers.throwIfValueNotIn0to1(valueOf0to1);

            boolean released = VlcAudioFader.isAudioMediaPlayerComponentReleased(playerFtParam);
            if (!released) {
                if (getPlayer() != null) {
                    getPlayer().audio().setVolume(Math.round(valueOf0to1 * REAL_MAX_SOUND_VOLUME_FOR_VLC));
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

    }

    /**
     * Same rules as setPlayerVolumeAsSafe, applied to the shadow; only the zero-length fade-out
     * calls it.
     */
    private void setShadowPlayerVolumeAsSafe(float value) {
        try {
            AnyValueCheckers.throwIfValueNotIn0to1(value);

            boolean released = VlcAudioFader.isAudioMediaPlayerComponentReleased(playerFtParamShadow);
            if (!released) {
                if (getShadowPlayer() != null) {
                    getShadowPlayer().audio().setVolume(Math.round(value * REAL_MAX_SOUND_VOLUME_FOR_VLC));
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * VLC's integer volume as a fraction, e.g. 45 becomes 0.45.
     */
    private float getPlayerVolume() {
        return getPlayer().audio().volume() / REAL_MAX_SOUND_VOLUME_FOR_VLC;
    }

    @Override
    public ViewContainer.View getView() {
        return null;
    }


    @Override
    public MediaSegment getCurrentSegment() {
        long positionMs = getPositionMsec();

        MediaSegment result = playerFtParam.getCurrentSegment(positionMs);

        return result;
    }

    /**
     * Readiness is set before any callback runs. The prepare callback receives true once and is
     * then cleared. One try covers both calls, so if the callback throws, the listener's onLoaded
     * is skipped.
     */
    protected void notifyOnReady(Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
        this.readyToPlay = true;

        try {
            if (prepareCallbackModel != null && prepareCallbackModel.getObject() != null) {
                prepareCallbackModel.getObject().run(true);
                prepareCallbackModel.setObject(null);
            }

            if (listener != null) {
                listener.onLoaded(true);
            }
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "notifyOnReady() failed", e);
        }
    }

    /**
     * The callback receives false once and is cleared. The listener is guarded separately, so a
     * failing callback still lets onError run. readyToPlay is left unchanged.
     */
    protected void notifyOnError(PrepareParams preparedParams, Throwable t, Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
        try {
            if (prepareCallbackModel != null && prepareCallbackModel.getObject() != null) {
                prepareCallbackModel.getObject().run(false);
                prepareCallbackModel.setObject(null);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

        if (listener != null) {
            try {
                listener.onError(preparedParams, t, true);
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }


    /**
     * State, position and segment are read on the calling thread; the event is delivered on the
     * main thread. The listener is read at delivery, so a release() in between drops the event.
     */
    protected void notifyOnChangeState() throws Throwable {
        PlayerInterfaces.PlayerStatePI state = getPlayerState();
        long position = getPositionMsec();
        MediaSegment currSegment = getCurrentSegment();

        JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafe(
                () -> {
                    if (listener != null) {
                        try {
                            listener.onPlayerChangeState(state, position, currSegment);
                        } catch (Exception e) {
                            getAppLogger().logError(TAG, "notifyOnChangeState() failed", e);
                        }
                    }
                }
        );
    }

    protected void notifyOnCompleted() {
        if (listener != null) {
            try {
                listener.onCompleted();
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "notifyOnCompleted() failed", e);
            }
        }
    }

    /**
     * Called from release() while the listener is still set.
     */
    private void notifyOnRelease() {
        if (listener != null) {
            try {
                listener.onRelease(this);
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "notifyOnRelease() failed", e);
            }
        }
    }

    /**
     * Null params pass a null track type to the sound cache provider. Its 0..100 value is
     * converted to a 0..1 volume by SoundOptions. The method is static so the faders can use it
     * for either holder.
     */
    public static float getActualMaxVolume(PrepareParams params) {
        SoundVolTrackType  soundVolTrackTypeLoc = null;
        if (params != null) {
            soundVolTrackTypeLoc = params.soundVolTrackType;
        }
        float resultOf0to100 = getSoundCacheProvider().getSoundVolumeBySoundVolTrackTypeAsSafe(soundVolTrackTypeLoc);
        float resultOf0to1 = SoundOptions.convertSoundCacheProvValueToJfxVolume(resultOf0to100);
        return resultOf0to1;
    }

    @Override
    public void setNullForInnerParams() throws Throwable {
        //do nothing
    }

    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();

        if (fadeInAnimator != null) {
            boolean noFadeProcessInProgress = fadeInAnimator.isNotInChangingValProgress();
            if (noFadeProcessInProgress) {
                applyNewVolumeBySoundOptions();
            }
        } else {
            applyNewVolumeBySoundOptions();
        }
    }

    /**
     * Sets the current player straight to the configured max for its track type.
     */
    protected void applyNewVolumeBySoundOptions() throws Throwable {
        ThreadType.checkNoVisualThread();

        float resultOf0to1 = getActualMaxVolume(playerFtParam.getParams());
        setPlayerVolumeAsSafe(resultOf0to1);
    }

    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
    }

    public boolean isPlayerAliveForSP() throws Throwable {
        return true;
    }

    /**
     * The anonymous subclass routes each holder's completion and error events to this player's
     * notify methods, so events from the current holder and the shadow reach the same listener.
     */
    protected VlcAudioPlayerFtParam createVlcAudioPlayerFtParam(PrepareParams params, RunnableWithParam<Boolean> doneRunnable) {
        VlcAudioPlayerFtParam result = new VlcAudioPlayerFtParam(params, doneRunnable) {
            @Override
            public void notifyOnCompleted() {
                VLCFadelessAudioPlayer.this.notifyOnCompleted();
            }

            @Override
            public void notifyOnError(PrepareParams params, Throwable t, Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
                VLCFadelessAudioPlayer.this.notifyOnError(params, t, prepareCallbackModel);
            }
        };

        return result;
    }
}
