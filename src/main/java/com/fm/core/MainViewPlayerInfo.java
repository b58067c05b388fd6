/*
 * Empty bean that the factory sends with UPDATE_PLAYER_INFO; the AppPlayer constructor reads
 * nothing from its argument, so it also accepts null.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.lib.app.AppPlayer;

/**
 * What the main view shows about the application's player, sent to the separate video player
 * process. AppPlayer exposes no state to read yet, so the snapshot carries no fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MainViewPlayerInfo {

    public MainViewPlayerInfo() {
    }

    public MainViewPlayerInfo(AppPlayer player) {
    }
}
