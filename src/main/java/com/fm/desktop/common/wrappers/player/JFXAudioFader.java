/*
 * Fades a JavaFX MediaPlayer's volume by putting it behind a BaseAudioFader, which handles the
 * delay, duration and stepping. Subclasses give the start and end volumes through getFromValue and
 * getToValue, so the same class can fade in or out. Each step value is range-checked, then applied
 * on the main visual thread, and the call waits for that to finish. When the fade ends, the
 * listener gets the inner BaseAudioFader, not this wrapper. The public methods only delegate to
 * that inner fader.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.interfaces.AudioFaderListener;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.providers.BaseAudioFader;

import javafx.scene.media.MediaPlayer;

public abstract class JFXAudioFader {

    private static final String TAG = JFXAudioFader.class.getSimpleName();

    /**
     * MediaPlayer volume runs from 0.0 (silent) to 1.0 (full); these are the bounds the fader
     * steps between.
     */
    private static final float MIN_SOUND_VALUE = 0.0f;
    private static final float MAX_SOUND_VALUE = 1.0f;

    private volatile MediaPlayer player = null;

    private volatile AudioFaderListener listener = null;

    private volatile BaseAudioFader baseAudioFader = null;

    public JFXAudioFader(final MediaPlayer player, final long delay,
                         final long duration, final AudioFaderListener listener
            , RunnableAsSafe actionOnStart) {
        this.player = player;
        this.listener = listener;
        // Start and end values are asked through the outer abstract methods, so the subclass
        // decides the direction of the fade.
        this.baseAudioFader = new BaseAudioFader(delay, duration,
                MIN_SOUND_VALUE, MAX_SOUND_VALUE, actionOnStart) {

            @Override
            protected IAppLogger getAppLogger() {
                return Provider.getAppLogger();
            }

            @Override
            protected float getFromValue() {
                return JFXAudioFader.this.getFromValue();
            }

            @Override
            protected float getToValue() {
                return JFXAudioFader.this.getToValue();
            }

            @Override
            protected void setNewVolume(final float volume) {
                try {
                    // A value outside 0..1 throws here, the catch below logs it, and the volume is
                    // left unchanged. For example, a step of 1.2 never reaches setVolume.
                    AnyValueCheckers.throwIfValueNotInRange(volume, MIN_SOUND_VALUE, MAX_SOUND_VALUE);

                    // Waiting for the main thread keeps each step applied before the next is
                    // computed, so the volume changes stay in order.
                    JFXAudioFader.this.getVisualUtils().publishInMainThreadAsSafeWithWaiting(() -> {
                        // Steps that arrive after the player is disposed, or when there is no
                        // player, are dropped.
                        if (player != null && player.getStatus() != MediaPlayer.Status.DISPOSED) {
                            player.setVolume(volume);
                        }
                    });
                } catch (final Throwable ex) {
                    getAppLogger().logError(JFXAudioFader.TAG, "", ex);
                }
            }

            @Override
            protected void onFinished() {
                if (listener != null) {
                    // The listener receives the inner BaseAudioFader, so it must compare against
                    // that object, not this wrapper.
                    listener.onFinished(JFXAudioFader.this.baseAudioFader);
                }
            }
        };
    }

    protected VisualUtils getVisualUtils() {
        return Provider.getPlatformWrapper().getVisualUtils();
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

    protected abstract float getFromValue();

    protected abstract float getToValue();
}
