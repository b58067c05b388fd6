/*
 * Wraps one of two VLC-based audio players behind the PlayerInterfaces.Player contract and routes
 * every call to it. The constructor reads the streaming-mode setting once and creates either the
 * streaming variant or the fades variant, handing each a reference to this wrapper. Both fields
 * are private and assigned only there, so exactly one inner player exists for the wrapper's
 * lifetime. Each method forwards to whichever field is non-null. Query methods start from a fixed
 * default and overwrite it with the inner player's answer. Most calls, including construction,
 * pass through checkNoVisualThread first.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.MediaSegment;
import com.fm.core.PlayerProcessState;
import com.fm.core.PlayersHolder;
import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.ThreadUtils;

public class VLCAudioPlayerSP implements PlayerInterfaces.Player {


    private final static String TAG = VLCAudioPlayerSP.class.getSimpleName();

    /**
     * Holds the non-streaming player, or null when streaming mode was on at construction. Volatile
     * reads let other threads see the reference assigned in the constructor.
     */
    private volatile VLCAudioPlayerSPWithFades vlcAudioPlayerSPWithFades = null;

    /**
     * Holds the streaming player, or null when streaming mode was off at construction; never set
     * together with the fades field.
     */
    private volatile VLCAudioPlayerSPWithStreaming vlcAudioPlayerSPWithStreaming = null;

    public VLCAudioPlayerSP() throws Throwable{

        ThreadType.checkNoVisualThread();

        // The mode is read only here, so a later change to the setting does not switch an existing
        // wrapper to the other implementation.
        boolean streamingMode =  Config.getInstance().isStreamingMode();

        if( streamingMode) {
            // The inner player receives this wrapper, so it can call back into the wrapper's
            // methods and static helpers.
            vlcAudioPlayerSPWithStreaming = new VLCAudioPlayerSPWithStreaming(this);
        }else {
            vlcAudioPlayerSPWithFades = new VLCAudioPlayerSPWithFades(this);
        }

    }

    @Override
    public void prepareWithParams(final PrepareParams prepareParamsNew, final RunnableWithParam<Boolean> doneRunnableWhenSuccessOrError) throws Throwable {
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.prepareWithParams(prepareParamsNew, doneRunnableWhenSuccessOrError);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.prepareWithParams(prepareParamsNew, doneRunnableWhenSuccessOrError);
        }

    }

    @Override
    public void setAutoPlay(boolean value){

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.setAutoPlay(value);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.setAutoPlay(value);
        }

    }

    @Override
    public void setMute(boolean value) throws Throwable {
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.setMute(value);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.setMute(value);
        }

    }

    @Override
    public void setListener(PlayerInterfaces.PlayerListener playerListener) {

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.setListener(playerListener);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.setListener(playerListener);
        }

    }

    /**
     * Static helpers give the inner players a shared route to the players registry and the app
     * logger.
     */
    protected static PlayersHolder getPlayersHolder() {
        return PlayersHolder.getInstance();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    @Override
    public boolean isReady() {

        // The fallback false would be returned only if neither inner player existed; the streaming
        // check runs last, so its answer would win.
        boolean res = false;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.isReady();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.isReady();
        }

        return res;

    }

    @Override
    public long getPositionMsec() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Starts at 0 msec, so a wrapper without an inner player reports position zero rather than
        // failing.
        long res = 0;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.getPositionMsec();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.getPositionMsec();
        }

        return res;

    }

    @Override
    public MediaSegment getCurrentSegment() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Stays null unless an inner player supplies a segment, so callers must handle a null
        // result.
        MediaSegment res = null;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.getCurrentSegment();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.getCurrentSegment();
        }

        return res;

    }

    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.applyNewSoundOptionsToAllActivePlayers();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.applyNewSoundOptionsToAllActivePlayers();
        }

    }

    @Override
    public void setNullForInnerParams() throws Throwable {


    }


    /**
     * Ignores the view group, since this wrapper creates no visual component.
     */
    @Override
    public void setLayout(ViewContainer.ViewGroup adViewGroup) {
    }

    @Override
    public ViewContainer.View getView() {
        return null;
    }

    /**
     * set volume, 0 – 1
     */
    @Override
    public void setVolume(float valueOf0to1) {

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.setVolume(valueOf0to1);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.setVolume(valueOf0to1);
        }

    }

    @Override
    public long getDurationMsec() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Defaults to 0 msec; the inner player's answer replaces it.
        long res = 0;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.getDurationMsec();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.getDurationMsec();
        }

        return res;

    }

    /**
     * Fade out cur music (must not be called from the visual thread)
     */
    @Override
    public void fadeOut(long delayMsec, long fadeOutVol100Msec) throws Throwable {
        // Both timings are forwarded unchanged; any delay or ramp is applied by the inner player,
        // not by this wrapper.
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.fadeOut(delayMsec, fadeOutVol100Msec);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.fadeOut(delayMsec, fadeOutVol100Msec);
        }

    }

    @Override
    public boolean isCrossFadeSupported() {

        // False by default; whether cross-fade is available depends only on which variant the
        // constructor chose.
        boolean res = false;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.isCrossFadeSupported();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.isCrossFadeSupported();
        }

        return res;

    }

    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() throws Throwable  {
        ThreadType.checkNoVisualThread();

        // STATE_UNLOADED is the fallback state, replaced by the inner player's own state.
        PlayerInterfaces.PlayerStatePI res = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.getPlayerState();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.getPlayerState();
        }

        return res;

    }


    @Override
    public boolean isPlaying() throws Throwable  {
        ThreadType.checkNoVisualThread();

        boolean res = false;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.isPlaying();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.isPlaying();
        }

        return res;

    }

    /**
     * Not part of the interface; returns 0 unless the inner player reports a content type.
     */
    public int getContentType() {

        int res = 0;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.getContentType();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.getContentType();
        }

        return res;

    }

    /**
     * Release is forwarded, but the field keeps its reference, so later calls still reach the
     * released inner player.
     */
    @Override
    public void release() throws Throwable  {
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.release();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.release();
        }

    }

    /**
     * The flag is forwarded as given.
     */
    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean isRestartAsSafe_onlyTrueUsed) {

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.sendFlagToReCreateSepProcPlayerAsSafe(isRestartAsSafe_onlyTrueUsed);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.sendFlagToReCreateSepProcPlayerAsSafe(isRestartAsSafe_onlyTrueUsed);
        }

    }

    /**
     * Asks the instance's own inner player, unlike the static check below, which needs no
     * instance.
     */
    public boolean isPlayerAliveForSP() throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean res = false;

        if( vlcAudioPlayerSPWithFades!=null){
            res = vlcAudioPlayerSPWithFades.isPlayerAliveForSP();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            res = vlcAudioPlayerSPWithStreaming.isPlayerAliveForSP();
        }

        return res;

    }

    /**
     * Reads no instance fields. It asks the players registry for the player matching the given
     * process state and treats it as alive unless isWrongProcess flags it.
     */
    public static boolean isPlayerAliveForAnyPlayerSP(PlayerProcessState playerProcessState) throws Throwable {
        ThreadType.checkNoVisualThread();

        // The registry lookup decides which process state is checked; the argument itself is not
        // tested directly.
        final PlayerProcessState activePlayer = VLCAudioPlayerSP.getPlayersHolder().getPlayerByCurrPlayer(playerProcessState);

        // For example, if the lookup returns a state that isWrongProcess accepts as wrong, the
        // result is false; any other state yields true.
        boolean res = !PlayerProcessState.isWrongProcess(activePlayer);

        return res;

    }

    @Override
    public void seek(long seekMsec) throws Throwable {
        // The target position in msec is forwarded unchanged; no range check against
        // getDurationMsec happens here.
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.seek(seekMsec);
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.seek(seekMsec);
        }

    }

    @Override
    public void pause() throws Throwable {
        // Pausing is delegated entirely, so any fading on pause comes from the inner player, not
        // this wrapper.
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.pause();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.pause();
        }

    }

    @Override
    public void play() throws Throwable {
        // Playback starts through the inner player; prepareWithParams is expected to have run
        // before this.
        ThreadType.checkNoVisualThread();

        if( vlcAudioPlayerSPWithFades!=null){
            vlcAudioPlayerSPWithFades.play();
        }

        if( vlcAudioPlayerSPWithStreaming!=null){
            vlcAudioPlayerSPWithStreaming.play();
        }

    }


}
