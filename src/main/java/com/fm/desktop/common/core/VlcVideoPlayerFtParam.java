/*
 * Wraps a vlcj EmbeddedMediaPlayer for one PrepareParams playback and records what VLC reports
 * through its event listener: playback position, mute state, volume and a counter of media
 * changes. Completion and errors go to the subclass's notifyOnCompleted and notifyOnError. Callers
 * read these fields through getters instead of querying the player, and getDurationMsec combines
 * VLC's reported duration with a stored fallback. Players come from one MediaPlayerFactory shared
 * across instances. The constructor creates the listener before the player so it is registered
 * from the start, and dispose releases the player once, off the visual thread.
 */
package com.fm.desktop.common.core;

import com.fm.core.MediaSegment;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PrepareParams;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.CyclicLongSequence;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.ConvertUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.MediaRef;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public abstract class VlcVideoPlayerFtParam {

	private static final String TAG = VlcVideoPlayerFtParam.class.getName();
	
	/**
	 * Lowercased once here so getDurationMsec can match it against lowercased exception text
	 * regardless of case.
	 */
	private static final String ERR_TO_EXCLUDE = 
			"java.lang.IllegalStateException: No media".toLowerCase();
				
	/**
	 * Built by the first createPlayer call and shared by every player made after it.
	 */
	private static MediaPlayerFactory mediaPlayerFactory;
	
	private PrepareParams params = null;
	
	/**
	 * Fallback duration, set through setAlDurationMs, used whenever VLC reports no positive
	 * duration.
	 */
	private final AtomicLong alDurationMs = new AtomicLong(0);
	
	private EmbeddedMediaPlayer player;
	
	private volatile boolean released = false;
	
	private volatile MediaSegment lastSegment = null;
	
	private final Model<RunnableWithParam<Boolean>> prepareCallbackModel = new Model<RunnableWithParam<Boolean>>(null);
	
	/**
	 * Fraction of the media played, as VLC reports it; finished forces it to 1.
	 */
	private volatile float currentPosition = 0.0F; //0..1
	
	private final AtomicBoolean mutedValueByAdapter = new AtomicBoolean(false);
	
	/**
	 * Stays -1 until the first volumeChanged event arrives, so callers can tell that no volume has
	 * been reported yet.
	 */
	private volatile float volumeByAdapter = -1F;
		
	private MediaPlayerEventAdapter vlcListener = null;
	
	/**
	 * Advanced on every mediaChanged event. Comparing getMediaChangedCyclicSeqValue before and
	 * after an operation shows whether the media changed in between.
	 */
	private final CyclicLongSequence mediaChangedCyclicSeq = new CyclicLongSequence();
	
	protected MediaPlayerEventAdapter createMediaPlayerEventAdapter() {
		return new MediaPlayerEventAdapter() {
			@Override
			public void mediaChanged(MediaPlayer mediaPlayer, MediaRef media) {
				super.mediaChanged(mediaPlayer, media);
				mediaChangedCyclicSeq.increment();
			}
			
			@Override
            public void finished(MediaPlayer mediaPlayer) {
                super.finished(mediaPlayer);
                // Set before notifyOnCompleted so the subclass already sees the position at the
                // end.
                currentPosition = 1F;
                notifyOnCompleted();
            }
 			
 			@Override
            public void positionChanged(MediaPlayer mediaPlayer, float newPosition) {
                super.positionChanged(mediaPlayer, newPosition);
                currentPosition = newPosition;
            }
 			 			
            @Override
            public void error(MediaPlayer mediaPlayer) {
            	super.error(mediaPlayer);
            	notifyOnError(getParams(),
            			new RuntimeException("VLC playback error occured."), prepareCallbackModel);   
            	
            }    
                        
            @Override
            public void muted(MediaPlayer mediaPlayer, boolean muted) {
            	super.muted(mediaPlayer, muted);
            	mutedValueByAdapter.set(muted);
            }
            
            @Override
            public void volumeChanged(MediaPlayer mediaPlayer, float volumeNew) {
            	super.volumeChanged(mediaPlayer, volumeNew);
            	volumeByAdapter = volumeNew;
            }
		};
	}
	
	public VlcVideoPlayerFtParam(PrepareParams params, RunnableWithParam<Boolean> doneRunnable) {
		vlcListener = createMediaPlayerEventAdapter();
		player = createPlayer(vlcListener);
		setParams(params);
		prepareCallbackModel.setObject(doneRunnable);
	}
	
	public VlcVideoPlayerFtParam() {
		
	}
	
	public MediaSegment getCurrentSegment(long positionMs) {
		MediaSegment result = null;
		
		// Reuses the cached segment while positionMs lies inside it. Otherwise it looks the
		// segment up in params and caches the result, null included, so a null result means the
		// next call looks up again.
		if (this.lastSegment != null && lastSegment.containsTime(positionMs)) {
			result = this.lastSegment;
		} else {			
			result = PlayerProcessStateDescr.getSegment(params, positionMs);			
		}	
		
		this.lastSegment = result;
		
		return result;
	}
	
	public PrepareParams getParams() {
		return params;
	}
	
	public void setParams(PrepareParams params) {
		this.params = params;
	}
	
	public EmbeddedMediaPlayer getPlayer() {
		return player;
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
	
	public static EmbeddedMediaPlayer createPlayer(MediaPlayerEventAdapter vlcListenerLoc) {
		// Created on the first call and reused for every later player; releasing a player does not
		// release the factory.
		if (mediaPlayerFactory == null) {
			mediaPlayerFactory = new MediaPlayerFactory();
		}
		EmbeddedMediaPlayer playerLoc = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();		
		playerLoc.events().addMediaPlayerEventListener(vlcListenerLoc); 		
		return playerLoc;
	}
	
	/**
	 * Returns null so dispose clears its player field in the same assignment; unlike the audio
	 * release, this method does no visual-thread check itself and relies on dispose for it.
	 */
	private EmbeddedMediaPlayer releaseVideoPlayer(EmbeddedMediaPlayer mediaPlayer,
			MediaPlayerEventAdapter vlcListenerLoc) throws Throwable {
		if (mediaPlayer != null) {
			synchronized(mediaPlayer) {			
				//AudioPlayerComponent.release(): "Once released an object may no longer be used."
				mediaPlayer.events().removeMediaPlayerEventListener(vlcListenerLoc);
				mediaPlayer.release();	
			}			
		}
		
		mediaPlayer = null;
		
		return mediaPlayer;
	}
	
	public void dispose() throws Throwable {
		ThreadType.checkNoVisualThread();
		// Repeated calls do nothing. A thrown release leaves released false and player unchanged,
		// so a later call retries.
		if (!released) {
			player = releaseVideoPlayer(player, vlcListener);
			this.released = true;
		}
	}	
	
	public boolean isReleased() {
		return this.released;
	}

	/**
	 * Always returns null, with errors from dispose logged rather than thrown, so callers can
	 * assign the result back to their own reference.
	 */
	public static VlcVideoPlayerFtParam releaseVlcAudioPlayerFtParamAsSafe(VlcVideoPlayerFtParam elemToRelease) {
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
	
	public float getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(float currentPosition) {
		this.currentPosition = currentPosition;
	}
	
	public float getVolumeByAdapter() {
		return volumeByAdapter;
	}

	public AtomicBoolean getMutedValueByAdapter() {
		return mutedValueByAdapter;
	}

    protected static IAppLogger getAppLogger() {
    	return Provider.getAppLogger(); 
    }	
    
    public long getAlDurationMs() {
		return alDurationMs.get();
	}

	public long getDurationMsec() {
    	// Starts from the stored fallback and replaces it only with a positive VLC duration. With
    	// a fallback of 60000, VLC reporting 0 gives 60000, while VLC reporting 61234 gives 61234.
    	long result = getAlDurationMs();
    	try {
    		if (player != null) {
    			if (player.media() != null &&
    					player.media().info() != null) {
    				long durationByVlcPlayerMs = player.media().info().duration();
        			if (durationByVlcPlayerMs > 0) {
        				result = durationByVlcPlayerMs;
        			}
    			}
    		}
    	} catch (Throwable e) {
    		// Failures whose text contains "no media" in any letter case are dropped silently and
    		// others are logged; either way the fallback value is returned.
    		String errAsStr = ConvertUtils.getInstance().convertThrowableToString(e);
    		if (!errAsStr.isEmpty() && 
    				(errAsStr.toLowerCase().contains(ERR_TO_EXCLUDE))) {	
    			// "No media" errors are not logged
    		} else {
    			getAppLogger().logError(TAG, "getDurationMsec(): ", e);
    		}    		
    	}    	
    	return result;    	
    }
    
    public long getMediaChangedCyclicSeqValue() {
    	return this.mediaChangedCyclicSeq.getCurrentValue();
    }
    
    public void setAlDurationMs(long val) {
    	this.alDurationMs.set(val);
    }
    
    public abstract void notifyOnCompleted();
	
	public abstract void notifyOnError(PrepareParams params, Throwable ex,
			Model<RunnableWithParam<Boolean>> callbackModel);
}
