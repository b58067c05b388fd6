/*
 * Identifies the translation, schedule-editing and settings panes by numeric id, for use as the
 * source and target of pane navigation.
 */
package com.fm.desktop.common.core.enums;

public enum NavigationPaneType {
    TRASLATION_PANE(0),
    SCHEDULE_EDIT_PANE(1),
    SETTINGS_PANE(2);

    private int id;

    NavigationPaneType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
