/*
 * Holds the state of one JavaFX media playback: its prepare parameters, the MediaPlayer, a done
 * callback and the last known position. getCurrentSegment maps a playback position to a media
 * segment and reuses the last one while the position stays inside it. Disposal moves to a
 * background task, where the player is released and the field cleared.
 */
package com.fm.desktop.common.core;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import javafx.scene.media.MediaPlayer;

public class JFXPlayerFtParam{

	private static final String TAG = JFXPlayerFtParam.class.getName();

	private volatile PrepareParams params = null;
	/**
	 * Volatile, so a write on one thread, such as the background disposal clearing the player, is
	 * seen by other threads.
	 */
	private volatile MediaPlayer player = null;
	private volatile MediaSegment lastSegment = null;
	private volatile Model<RunnableWithParam<Boolean>> prepareCallbackModel = new Model<>( null );
	private final Model<Long> lastPositionMsInOneCycleModel = new Model( 0L );

	public JFXPlayerFtParam( PrepareParams params, RunnableWithParam<Boolean> doneRunnable ) {
		super();
		setParams( params );
		prepareCallbackModel.setObject( doneRunnable );
	}

	public JFXPlayerFtParam(){
		super();
	}


	public MediaSegment getCurrentSegment(long positionMs, long durationMsec) {
		MediaSegment result = null;
		// On a cache hit, positions inside the previous segment skip the list scan; otherwise the
		// new result, even null, replaces the cache.
		if(lastSegment != null && lastSegment.containsTime( positionMs ) ){
			result = lastSegment;
		}else{
			result = getSegment( positionMs, durationMsec );
		}
		lastSegment = result;
		return result;
	}

	protected MediaSegment getSegment(long positionMs, long durationMsec) {
		MediaSegment result = null;
		if(params != null){
			if( !CollectionUtilsFm.isEmpty( params.mediaSegments ) ){
				// The first segment containing the position wins; if none does, the result stays
				// null.
				for( MediaSegment segment : params.mediaSegments ){
					if( segment.containsTime( positionMs ) ){
						result = segment;
						break;
					}
				}
			}else{
				// Without a segment list, one segment is built from the url, the start position
				// and the given duration.
				result = new MediaSegment( params.url, params.positionMsec, durationMsec );
			}
		}
		return result;
	}

	public PrepareParams getParams() {
		return params;
	}

	public void setParams(PrepareParams params) {
		this.params = params;
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public void setPlayer(MediaPlayer player) {
		this.player = player;
	}

	public MediaSegment getLastSegment() {
		return lastSegment;
	}

	public void setLastSegment(MediaSegment lastSegment) {
		this.lastSegment = lastSegment;
	}

	public Model<RunnableWithParam<Boolean>> getPrepareCallbackModel() {
		return prepareCallbackModel;
	}

	public long getSegmentsDuration(){
		long result = 0;
		if( params != null ){
			result = params.getSegmentsDuration();
		}
		return result;
	}

	private MediaPlayer releaseAnyPlayerAsSafe(MediaPlayer anyPlayer){
		try{
			if(anyPlayer != null){
				anyPlayer.dispose();
				// Returns null after a successful dispose, so the caller's field is cleared; if
				// dispose throws, the error is logged and the same player is returned.
				anyPlayer = null;
			}
		}catch(Throwable ex){
			getAppLogger().logError( TAG, "", ex );
		}
		return anyPlayer;
	}

	public void dispose() throws Throwable {
		// Returns at once; the release happens later on a background thread.
		AsyncRXTask.doInBackgroundHardAsSafe( ()->disposeAtBackThread() );
	}

	public void disposeAtBackThread() throws Throwable {
		ThreadType.checkNoVisualThread();

		player = releaseAnyPlayerAsSafe( player );
	}

	public static void releaseJFXPlayerFtParamAsSafe( JFXPlayerFtParam elemToRelease ){
		try{
			if( elemToRelease != null ){
				elemToRelease.dispose();
				elemToRelease = null;
			}
		}catch(Throwable ex){
			getAppLogger().logError( TAG, "", ex );
		}
	}

	protected static IAppLogger getAppLogger(){
		return Provider.getAppLogger();
	}

	public Model<Long> getLastPositionMsInOneCycleModel() {
		return lastPositionMsInOneCycleModel;
	}

	public void updateLastPositionMsInOneCycleModel( Long newPositionMs ) {
		lastPositionMsInOneCycleModel.setObject( newPositionMs );
	}


}
