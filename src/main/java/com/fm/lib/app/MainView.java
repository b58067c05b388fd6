/*
 * View contract that the main presenter returns through getMainView.
 */
package com.fm.lib.app;

public interface MainView {

    /**
     * Makes the video area black, before JavaFX video playback starts.
     */
    void setBlackBgOfVideo() throws Throwable;
}
