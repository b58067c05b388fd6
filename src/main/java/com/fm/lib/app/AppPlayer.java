/*
 * Player contract that the application supplies through AppWrapper.getPlayer; implementations may
 * throw anything.
 */
package com.fm.lib.app;

/**
 * The application's main player, as the user controls it.
 */
public interface AppPlayer {

    void seekAsync(long positionMs, boolean fromUser) throws Throwable;
}
