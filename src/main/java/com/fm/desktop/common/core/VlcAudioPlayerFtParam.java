/*
 * Wraps a vlcj AudioPlayerComponent for one PrepareParams playback, passing VLC's finished and
 * error events to the subclass's notifyOnCompleted and notifyOnError and mapping playback
 * positions to media segments. The constructor builds the event listener first, then a player with
 * that listener registered, then stores the params and the done callback. notifyOnError receives
 * that callback through prepareCallbackModel. dispose removes the listener and releases the player
 * once, guarded by the released flag, and must not run on the visual thread.
 */
package com.fm.desktop.common.core;

import com.fm.core.MediaSegment;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PrepareParams;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.component.AudioPlayerComponent;

public abstract class VlcAudioPlayerFtParam {
	
	private static final String TAG = VlcAudioPlayerFtParam.class.getName();
		
	private static final long MAX_WAITING_TIME_MS = 2000L;
		
	/**
	 * May be null when the no-argument constructor is used; getSegmentsDuration then reports 0.
	 */
	private PrepareParams params = null;
	
	private AudioPlayerComponent player = null;
	
	private volatile boolean released = false;
	
	/**
	 * Cache for getCurrentSegment; volatile so a segment stored by one thread is seen by others.
	 */
	private volatile MediaSegment lastSegment = null;
	
	/**
	 * Holds the done callback passed to the constructor; the same Model is handed to notifyOnError
	 * on playback errors.
	 */
	private final Model<RunnableWithParam<Boolean>> prepareCallbackModel = new Model<RunnableWithParam<Boolean>>(null);
		
	private MediaPlayerEventAdapter vlcListener = null;
	
	protected MediaPlayerEventAdapter createMediaPlayerEventAdapter() {
		return new MediaPlayerEventAdapter() {
 			@Override
            public void finished(MediaPlayer mediaPlayer) {
                super.finished(mediaPlayer);
                notifyOnCompleted();
            }
 			
 			@Override
            public void positionChanged(MediaPlayer mediaPlayer, float newPosition) {
                super.positionChanged(mediaPlayer, newPosition);
            }
 			
            @Override
            public void error(MediaPlayer mediaPlayer) {
            	super.error(mediaPlayer);
            	notifyOnError(getParams(),
            			new RuntimeException("VLC playback error occured."), prepareCallbackModel);   
            }
		};
	}
	
	public VlcAudioPlayerFtParam(PrepareParams params, RunnableWithParam<Boolean> doneRunnable) {
		// The listener must exist before createPlayer, which registers it on the new player.
		vlcListener = createMediaPlayerEventAdapter();
		player = createPlayer(vlcListener);
		setParams(params);
		prepareCallbackModel.setObject(doneRunnable);
	}
	
	public VlcAudioPlayerFtParam() {
		
	}
	
	public MediaSegment getCurrentSegment(long positionMs) {
		MediaSegment result = null;
		
		// Reuses the cached segment while the position stays inside it. With a cached segment
		// covering 0..5000 ms, position 3000 returns it without a lookup, while 7000 falls through
		// to PlayerProcessStateDescr.getSegment.
		if (this.lastSegment != null && lastSegment.containsTime(positionMs)) {
			result = this.lastSegment;
		} else {			
			result = PlayerProcessStateDescr.getSegment(params, positionMs);			
		}	
		
		// The lookup result is cached even when null, so the next call repeats the lookup.
		this.lastSegment = result;
		
		return result;
	}
	
	public PrepareParams getParams() {
		return params;
	}
	
	public void setParams(PrepareParams params) {
		this.params = params;
	}	

	public AudioPlayerComponent getPlayer() {
		return player;
	}

	public void setPlayer(AudioPlayerComponent player) {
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
	
	public long getSegmentsDuration() {
		long result = 0L;
		if (this.params != null) {
			result = this.params.getSegmentsDuration();
		}
		return result;
	}	
	
    public static AudioPlayerComponent createPlayer(MediaPlayerEventAdapter vlcListenerLoc) {
        final AudioPlayerComponent audioMediaPlayerComponent = new AudioPlayerComponent();
        audioMediaPlayerComponent.mediaPlayer().events().addMediaPlayerEventListener(vlcListenerLoc);
        return audioMediaPlayerComponent;
    }
    
    /**
     * Returns null so dispose can clear its player field in the same assignment.
     */
    private AudioPlayerComponent releaseAudioPlayer(AudioPlayerComponent audioMediaPlayerComponent, MediaPlayerEventAdapter vlcListenerLoc) throws Throwable {
    	ThreadType.checkNoVisualThread();
    	if (audioMediaPlayerComponent != null) {
    		synchronized(audioMediaPlayerComponent) {
    			//AudioPlayerComponent.release(): "Once released an object may no longer be used."
    			audioMediaPlayerComponent.mediaPlayer().events().removeMediaPlayerEventListener(vlcListenerLoc);
    			audioMediaPlayerComponent.release();	
    		}           			
    	}
    	audioMediaPlayerComponent = null;
    	return audioMediaPlayerComponent;
    }

    public void dispose() throws Throwable {
    	ThreadType.checkNoVisualThread();
    	// A second call does nothing. If the release throws, released stays false and player keeps
    	// its reference, so a later call tries again.
    	if (!released) {
    		player = releaseAudioPlayer(player, vlcListener);
    		this.released = true;
    	}
    }
    
    public boolean isReleased() {
    	return this.released;
    }

    /**
     * Always returns null, whether elemToRelease was null, disposed normally or failed, so callers
     * can write x = releaseVlcAudioPlayerFtParamAsSafe(x) to drop their reference; errors are
     * logged, not thrown.
     */
    public static VlcAudioPlayerFtParam releaseVlcAudioPlayerFtParamAsSafe(VlcAudioPlayerFtParam elemToRelease) {
    	try {
    		if (elemToRelease != null)	{
    			try {
    				elemToRelease.dispose();   				
    			} catch (Throwable ex) {
    				getAppLogger().logError(TAG, "", ex);
    			} finally {
    				elemToRelease = null;
    			}
    		}    		
    		return elemToRelease;
    	} finally {
    		elemToRelease = null;
    	}
    }
    
    protected static IAppLogger getAppLogger() {
    	return Provider.getAppLogger(); 
    }
    
    public abstract void notifyOnCompleted();
	
	public abstract void notifyOnError(PrepareParams params, Throwable ex,
			Model<RunnableWithParam<Boolean>> callbackModel);
}
