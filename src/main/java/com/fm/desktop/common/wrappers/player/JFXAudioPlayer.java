/*
 * Audio player that takes all its behaviour from JFXPlayerBase.
 */
package com.fm.desktop.common.wrappers.player;

public class JFXAudioPlayer extends JFXPlayerBase {

    public JFXAudioPlayer() {
        super();
    }
}
