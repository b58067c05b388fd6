/*
 * A callback interface run once a fade ends; it receives the fader that performed the fade.
 */
package com.fm.core.interfaces;

import com.fm.providers.BaseAudioFader;

/**
 * Told when a fade has reached its end value. The argument may be null when the caller skipped the
 * fade and finished at once.
 */
public interface AudioFaderListener {

    void onFinished(BaseAudioFader audioFader);
}
