/*
 * Presenter contract supplied through AppWrapper.getMainPresenter; it also gives access to the
 * main view.
 */
package com.fm.lib.app;

/**
 * The application's main presenter. The click methods act as if the user pressed that button.
 */
public interface MainPresenter {

    void onPrevTrackClick() throws Throwable;

    void onPlayPauseClick() throws Throwable;

    void onNextTrackClick() throws Throwable;

    MainView getMainView();
}
