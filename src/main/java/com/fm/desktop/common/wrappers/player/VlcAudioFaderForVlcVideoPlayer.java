/*
 * Fades the volume of a VLC video player's embedded media player through a BaseAudioFader.
 * setNewVolume scales each 0 to 1 level to 0 to 100 and hands it to
 * VlcVideoPlayer.setVolumeForMediaPlayerAsSafe along with a VolumeChangeSource tag. The
 * fadeInProcessFinal flag given at construction fixes that tag as fade-in or fade-out for every
 * step of this fader. Writes lock on the parameter object and are skipped once it is null or
 * released. Static helpers stop a media player, test the released flag, clamp a VLC volume to
 * 0..100 and convert a 0 to 1 level into that range.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.interfaces.AudioFaderListener;
import com.fm.desktop.common.core.VlcVideoPlayerFtParam;
import com.fm.desktop.common.core.enums.VolumeChangeSource;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.providers.BaseAudioFader;

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public abstract class VlcAudioFaderForVlcVideoPlayer {
    //***************************************************************************************************
    // Constants block
    //***************************************************************************************************
    private static final String TAG = VlcAudioFaderForVlcVideoPlayer.class.getSimpleName();

    private static final int MIN_SOUND_VALUE = 0;
    private static final int MAX_SOUND_VALUE = 100;

    private static final float MIN_SOUND_VALUE_OF_0_TO_1 = 0f;
    private static final float MAX_SOUND_VALUE_OF_0_1 = 1f;


    //***************************************************************************************************
    // Variables block
    //***************************************************************************************************
    private volatile VlcVideoPlayerFtParam vlcVideoPlayerFtParam = null;
    private volatile AudioFaderListener listener = null;
    private volatile BaseAudioFader baseAudioFader = null;


    /**
     * Start and end levels on a 0 to 1 scale. The inner fader reads them through getFromValue and
     * getToValue.
     */
    protected abstract float getFromValueOf0to1();

    protected abstract float getToValueOf0to1();


    //***************************************************************************************************
    // Methods block
    //***************************************************************************************************
    public VlcAudioFaderForVlcVideoPlayer(VlcVideoPlayerFtParam vlcVideoPlayerFtParam,
                         long delay,
                         long duration,
                         AudioFaderListener listener,
                         final boolean fadeInProcessFinal
    ) {
        // fadeInProcessFinal is captured by the anonymous fader below. It only selects the
        // VolumeChangeSource tag and does not change the levels.
        this.vlcVideoPlayerFtParam = vlcVideoPlayerFtParam;
        this.listener = listener;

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
                return VlcAudioFaderForVlcVideoPlayer.this.getFromValueOf0to1();
            }


            @Override
            protected float getToValue() {
                return VlcAudioFaderForVlcVideoPlayer.this.getToValueOf0to1();
            }


            @Override
            protected void setNewVolume(float volumeFrom0to1) {
                try {
                    // The range check runs before any player access. Anything it throws ends in
                    // the catch below and is only logged.
                    AnyValueCheckers.throwIfValueNotIn0to1(volumeFrom0to1);

                    if (vlcVideoPlayerFtParam != null) {
                        // The released check and the volume write form one step relative to other
                        // code that locks the same parameter object.
                        synchronized (vlcVideoPlayerFtParam) {
                            boolean released = VlcAudioFaderForVlcVideoPlayer.isAudioMediaPlayerComponentReleased(vlcVideoPlayerFtParam);
                            if (!released) {
                                // The cast truncates and does not clamp here: 0.755 gives 75 and
                                // 1.0 gives 100.
                                int newValFrom0to100 = (int)(volumeFrom0to1 * MAX_SOUND_VALUE);

                                VolumeChangeSource volumeChangeSource =
                                        VolumeChangeSource.VlcAudioFader_setNewVolume_fadeIn;

                                // The tag defaults to fade-in. A false flag switches it to
                                // fade-out for every step of this fader.
                                if (!fadeInProcessFinal) {
                                    volumeChangeSource =
                                            VolumeChangeSource.VlcAudioFader_setNewVolume_fadeOut;
                                }

                                VlcVideoPlayer.setVolumeForMediaPlayerAsSafe(
                                        vlcVideoPlayerFtParam.getPlayer(),
                                        newValFrom0to100,
                                        volumeChangeSource);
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


    public static void stopAudioMediaPlayerComponent(EmbeddedMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Locks on the media player itself, not on the parameter object that setNewVolume
            // locks.
            synchronized (mediaPlayer) {
                mediaPlayer.controls().stop();
            }
        }
    }


    public static boolean isAudioMediaPlayerComponentReleased(VlcVideoPlayerFtParam vlcVideoPlayerFtParam) {
        boolean released = false;

        // A null parameter counts as released, so callers treat it like a released player.
        if (vlcVideoPlayerFtParam == null) {
            released = true;
        }
        else {
            released = vlcVideoPlayerFtParam.isReleased();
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


    /**
     * Clamps into 0 to 100: -5 becomes 0, 130 becomes 100 and 42 stays 42.
     */
    public static int correctVlcSoundVolume(int volumeFrom0to100) {
        if (volumeFrom0to100 < MIN_SOUND_VALUE) {
            volumeFrom0to100 = MIN_SOUND_VALUE;
        }
        if (volumeFrom0to100 > MAX_SOUND_VALUE) {
            volumeFrom0to100 = MAX_SOUND_VALUE;
        }
        return volumeFrom0to100;
    }


    public static int convertVolume0to1ToVlcVolume0to100(float volumeFrom0to1) {
        // The cast truncates toward zero before clamping: 0.755 gives 75, 1.2 gives 120 and then
        // 100, and -0.3 gives -30 and then 0.
        int volumeFrom0to100 = (int)(volumeFrom0to1 * MAX_SOUND_VALUE);
        volumeFrom0to100 = correctVlcSoundVolume(volumeFrom0to100);
        return volumeFrom0to100;
    }
}
