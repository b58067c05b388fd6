/*
 * Fades the volume of a VLC audio player by adapting a BaseAudioFader. Subclasses supply the start
 * and end levels on a 0 to 1 scale. The inner fader's volume callback, setNewVolume, scales each
 * level to VLC's 0 to 100 volume. Volume writes lock on the player parameter object and are
 * skipped once it reports itself released, and the listener is told when the fade finishes. start,
 * cancel and the status queries delegate to the inner fader, and static helpers stop a component
 * and test the released flag.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.interfaces.AudioFaderListener;
import com.fm.desktop.common.core.VlcAudioPlayerFtParam;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.providers.BaseAudioFader;

import uk.co.caprica.vlcj.player.component.AudioPlayerComponent;

public abstract class VlcAudioFader {

    //***************************************************************************************************
    // Constants block
    //***************************************************************************************************
    private static final String TAG = VlcAudioFader.class.getSimpleName();

    private static final int MIN_SOUND_VALUE = 0;
    private static final int MAX_SOUND_VALUE = 100;

    private static final float MIN_SOUND_VALUE_OF_0_TO_1 = 0f;
    private static final float MAX_SOUND_VALUE_OF_0_1 = 1f;


    //***************************************************************************************************
    // Variables block
    //***************************************************************************************************
    private volatile VlcAudioPlayerFtParam vlcAudioPlayerFtParam = null;
    private volatile AudioFaderListener listener = null;
    private volatile BaseAudioFader baseAudioFader = null;


    /**
     * Level the fade starts from, on a 0 to 1 scale. The inner fader reads it through
     * getFromValue.
     */
    protected abstract float getFromValueOf0to1();

    /**
     * Level the fade ends at, on a 0 to 1 scale. The inner fader reads it through getToValue.
     */
    protected abstract float getToValueOf0to1();


    //***************************************************************************************************
    // Methods block
    //***************************************************************************************************
    public VlcAudioFader(VlcAudioPlayerFtParam vlcAudioPlayerFtParam,
                         long delay,
                         long duration,
                         AudioFaderListener listener) {
        this.vlcAudioPlayerFtParam = vlcAudioPlayerFtParam;
        this.listener = listener;

        // Passes the fade timing together with the fixed 0f and 1f bounds, and null as the last
        // argument.
        baseAudioFader = new BaseAudioFader(delay,
                                            duration,
                                            MIN_SOUND_VALUE_OF_0_TO_1,
                                            MAX_SOUND_VALUE_OF_0_1,
                                                null) {
            @Override
            protected IAppLogger getAppLogger() {
                return Provider.getAppLogger();
            }


            @Override
            protected float getFromValue() {
                return VlcAudioFader.this.getFromValueOf0to1();
            }


            @Override
            protected float getToValue() {
                return VlcAudioFader.this.getToValueOf0to1();
            }


            @Override
            protected void setNewVolume(float volume) {
                try {
                    // The range check runs before any player access. Whatever it throws is caught
                    // below and only logged.
                    AnyValueCheckers.throwIfValueNotIn0to1(volume);

                    if (vlcAudioPlayerFtParam != null) {
                        // The released check and the volume write form one step relative to other
                        // code that locks the same parameter object.
                        synchronized (vlcAudioPlayerFtParam) {
                            boolean released = VlcAudioFader.isAudioMediaPlayerComponentReleased(vlcAudioPlayerFtParam);
                            if (!released) {
                                // The cast truncates rather than rounds: 0.5 gives 50, 0.999 gives
                                // 99 and 1.0 gives 100.
                                int newVal = (int)(volume * MAX_SOUND_VALUE);
                                vlcAudioPlayerFtParam.getPlayer().mediaPlayer().audio().setVolume(newVal);
                            }
                        }
                    }
                }
                catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }


            @Override
            protected void onFinished() {
                if (listener != null) {
                    // Passes the inner BaseAudioFader to the listener, not this wrapper.
                    listener.onFinished(baseAudioFader);
                }
            }
        };
    }


    /**
     * Locks on the component itself, not on the parameter object that setNewVolume locks.
     */
    public static void stopAudioMediaPlayerComponent(AudioPlayerComponent audioMediaPlayerComponent) {
        if (audioMediaPlayerComponent != null) {
            synchronized (audioMediaPlayerComponent) {
                audioMediaPlayerComponent.mediaPlayer().controls().stop();
            }
        }
    }


    /**
     * A null parameter counts as released, so callers skip it just as they skip a released player.
     */
    public static boolean isAudioMediaPlayerComponentReleased(VlcAudioPlayerFtParam vlcAudioPlayerFtParam) {
        boolean released = false;

        if (vlcAudioPlayerFtParam == null) {
            released = true;
        }
        else {
            released = vlcAudioPlayerFtParam.isReleased();
        }

        return released;
    }


    public boolean start() {
        return baseAudioFader.start();
    }


    public void cancel() {
        baseAudioFader.cancel();
    }


    public boolean isStarted() {
        return baseAudioFader.isStarted();
    }


    public boolean isNotInChangingValProgress() {
        return baseAudioFader.isNotInChangingValProgress();
    }
}
