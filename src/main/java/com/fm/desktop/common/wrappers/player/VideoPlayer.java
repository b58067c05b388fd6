/*
 * Wraps one JFXVideoPlayer, created in the constructor, and forwards each Player call to it. It
 * also runs a background tick that reports state changes to the listener. The constructor builds
 * the inner player and starts a PlayerTickThread at once, but the thread's hook does work only
 * while the enableTicks model holds true. prepareWithParams turns ticks off, hands the stored
 * listener to the inner player and turns ticks back on only after a successful load. release turns
 * ticks off, drops the listener, stops the thread and releases the inner player. Each tick reads
 * state, position and segment, and calls onPlayerChangeState only when one of them differs from
 * the last report.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.providers.tasks.PlayerTickThread;

import io.reactivex.annotations.Nullable;

public class VideoPlayer implements PlayerInterfaces.Player {

    //***************************************************************************************************
    // Constants block
    //***************************************************************************************************
    private static final String TAG = VideoPlayer.class.getName();

    //***************************************************************************************************
    // Variables block
    //***************************************************************************************************
    private PlayerInterfaces.Player activePlayer;

    /**
     * Last layout given to setLayout. It is null until then, so the inner player built in the
     * constructor starts with a null layout and gets the real one only through setLayout.
     */
    private ViewContainer.ViewGroup layout;
    private volatile PlayerTickThread playerTickThread;
    /**
     * Gate for the tick thread. It is false from construction, set true by startTimer after a
     * successful prepare, and set false by stopTimer. The tick hook reads it while holding a lock
     * on this same model object.
     */
    private volatile Model<Boolean> enableTicks = new Model<>(false);

    private boolean autoPlay;
    private PlayerInterfaces.PlayerListener listener = null;


    //***************************************************************************************************
    // Methods block
    //***************************************************************************************************
    public VideoPlayer() {
        // Runs before any setter, so createPlayer sees layout as null and autoPlay as false. Field
        // initializers such as enableTicks, oldPlayerState and oldPosition have already run, so
        // the tick thread started next sees them set.
        activePlayer = createPlayer();
        // createTickControlProviderAndStart also assigns the field itself, so this line stores the
        // same instance a second time.
        playerTickThread = createTickControlProviderAndStart();
    }


    /**
     * Builds the tick thread with two overrides and starts it before returning. Because the
     * constructor calls this overridable method, a subclass override runs before that subclass's
     * own fields are initialized.
     */
    protected PlayerTickThread createTickControlProviderAndStart() {
        playerTickThread = new PlayerTickThread("videoPlayer") {
            @Override
            public void execActionWhenEventsIsEmpty() {
                // The flag read and the state report run together under the model's lock, relative
                // to any other code that locks enableTicks.
                synchronized(enableTicks) {
                    boolean enablePlayerTick = enableTicks.getObject();
                    if (enablePlayerTick) {
                        doPlayerChangeStateAsSafe();
                    }
                }
            }


            // Sends the thread's logging through the wrapper's overridable getAppLogger.
            public IAppLogger getAppLogger() {
                return VideoPlayer.this.getAppLogger();
            }
        };
        playerTickThread.startThread();
        return playerTickThread;
    }


    @Override
    public void setListener(PlayerInterfaces.PlayerListener listener) {
        this.listener = listener;
    }


    public int getContentType() {
        return 1;
    }


    @Override
    public void setLayout(ViewContainer.ViewGroup layout) {
        this.layout = layout;
        activePlayer.setLayout(layout);
    }


    private PlayerInterfaces.Player createPlayer() {
        PlayerInterfaces.Player player = new JFXVideoPlayer();
        player.setLayout(layout);
        player.setAutoPlay(autoPlay);
        return player;
    }


    @Override
    public boolean isReady() {
        return activePlayer.isReady();
    }


    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() throws Throwable {
        // Getters for state, playing, position and segment, and the calls that prepare, fade, mute
        // or null inner params, run ThreadType.checkNoVisualThread first. play, pause, seek,
        // getDurationMsec and the other delegations do not.
        ThreadType.checkNoVisualThread();

        return activePlayer.getPlayerState();
    }


    @Override
    public void setAutoPlay(boolean value) {
        this.autoPlay = value;
        activePlayer.setAutoPlay(this.autoPlay);
    }


    @Override
    public void play() throws Throwable {
        activePlayer.play();
    }


    @Override
    public void pause() throws Throwable {
        activePlayer.pause();
    }


    @Override
    public ViewContainer.View getView() {
        return activePlayer.getView();
    }


    @Override
    public void seek(long msec) throws Throwable {
        activePlayer.seek(msec);
    }


    @Override
    public boolean isPlaying() throws Throwable {
        ThreadType.checkNoVisualThread();

        return activePlayer.isPlaying();
    }


    @Override
    public long getPositionMsec() throws Throwable {
        ThreadType.checkNoVisualThread();

        return activePlayer.getPositionMsec();
    }


    @Override
    public long getDurationMsec() throws Throwable {
        return activePlayer.getDurationMsec();
    }


    @Override
    public void setVolume(float volume) {
        activePlayer.setVolume(volume);
    }


    @Override
    public boolean isCrossFadeSupported() {
        return activePlayer.isCrossFadeSupported();
    }


    @Override
    public void fadeOut(long delay, long duration) throws Throwable {
        ThreadType.checkNoVisualThread();

        activePlayer.fadeOut(delay, duration);
    }


    @Override
    public void setMute(boolean value) throws Throwable {
        ThreadType.checkNoVisualThread();

        activePlayer.setMute(value);
    }


    @Nullable
    @Override
    public MediaSegment getCurrentSegment() throws Throwable {
        ThreadType.checkNoVisualThread();

        return activePlayer.getCurrentSegment();
    }


    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        activePlayer.applyNewSoundOptionsToAllActivePlayers();
    }


    @Override
    public void prepareWithParams(PrepareParams prepareParams, RunnableWithParam<Boolean> doneRunnable) throws Throwable {
        ThreadType.checkNoVisualThread();

        // Ticks are switched off first, so no state reports run while the inner player is being
        // prepared. They stay off if loading fails.
        stopTimer();
        // Pushes the stored listener into the inner player just before preparing. A listener set
        // after this call reaches only the tick reports until the next prepare.
        activePlayer.setListener(this.listener);
        activePlayer.prepareWithParams(prepareParams, new RunnableWithParam<Boolean>() {
            @Override
            public void run(Boolean loaded) {
                // Only a true result restarts ticks. The caller's doneRunnable, if given, runs
                // afterwards with the same result.
                if (loaded) {
                    startTimer();
                }

                if (doneRunnable != null) {
                    doneRunnable.run(loaded);
                }
            }
        });
    }


    @Override
    public void release() throws Throwable {
        // Ticks are gated off and the listener dropped before the thread is stopped and the inner
        // player released. Both null checks below let release run even if a field was never set.
        stopTimer();
        setListener(null);

        if (this.playerTickThread != null) {
            this.playerTickThread.stopThread();
        }

        if (activePlayer != null) {
            activePlayer.release();
        }
    }


    @Override
    public void setNullForInnerParams() throws Throwable {
        ThreadType.checkNoVisualThread();

        activePlayer.setNullForInnerParams();
    }


    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean successSwitching) {
    }


    public boolean isPlayerAliveForSP() throws Throwable {
        return true;
    }


    /**
     * Protected so subclasses can swap the logger. The tick thread's logging and the error path of
     * the tick both go through here.
     */
    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }


    //********************************************************************************************
    // Timer
    //********************************************************************************************
    private PlayerInterfaces.PlayerStatePI oldPlayerState = PlayerInterfaces.PlayerStatePI.STATE_MINUS_1;
    /**
     * Last reported state and position. STATE_MINUS_1 and -1 mean nothing has been reported yet.
     * Only doPlayerChangeStateAsSafe reads and writes them, and it runs from the tick hook.
     */
    private long oldPosition = -1;


    /**
     * Reads through this wrapper's own getters and notifies the listener when nothing was reported
     * yet, the state differs, or the position moved. Example: after a report of state S at 1000
     * ms, a tick seeing S at 1000 ms stays silent, while one seeing S at 1250 ms reports. If the
     * inner player itself returns STATE_MINUS_1, the first clause stays true and every tick
     * reports.
     */
    private void doPlayerChangeStateAsSafe() {
        try {
            PlayerInterfaces.PlayerStatePI newState = getPlayerState();
            long newPosition = getPositionMsec();
            MediaSegment currSegment = getCurrentSegment();

            if (oldPlayerState == PlayerInterfaces.PlayerStatePI.STATE_MINUS_1
                    || newState != oldPlayerState
                    || oldPosition != newPosition) {
                oldPlayerState = newState;
                oldPosition = newPosition;

                if (listener != null) {
                    listener.onPlayerChangeState(newState, newPosition, currSegment);
                }
            }
        }
        catch (Throwable ex) {
            // If any of the three reads fails, the old values stay untouched and the next tick
            // compares against the last report. An exception from the listener comes after they
            // were updated. Either way it is only logged.
            getAppLogger().logError(TAG, "", ex);
        }
    }


    /**
     * Closes the gate but does not stop the thread. The hook then returns without doing any work.
     */
    private void stopTimer() {
        this.enableTicks.setObject(false);
    }


    private void startTimer() {
        this.enableTicks.setObject(true);
    }
}
