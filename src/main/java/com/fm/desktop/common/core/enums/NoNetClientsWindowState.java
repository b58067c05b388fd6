/*
 * Two states for video windows, hidden or kept on top, each with a numeric id; the no-net-clients
 * provider reads and sets this state.
 */
package com.fm.desktop.common.core.enums;

public enum NoNetClientsWindowState {
    VIDEO_WINDOWS_HIDDEN(0),
    VIDEO_WINDOWS_ON_TOP(1);

    private int id;

    NoNetClientsWindowState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
