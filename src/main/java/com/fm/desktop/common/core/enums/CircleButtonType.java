/*
 * Lists the kinds of circular buttons, each paired with a numeric id and a CSS style class name
 * that gives the button its look; the ids run 0 to 10 in declaration order, so each id equals
 * ordinal().
 */
package com.fm.desktop.common.core.enums;

public enum CircleButtonType {
    CROSS_BUTTON(0, "root-pane-cross"),
    COLLAPSE_WINDOW_BUTTON(1, "root-pane-collapse-window"),
    COLLAPSE_WINDOW_BUTTON_FT_POPUP(2, "root-pane-collapse-window-ft-popup"),
    INFO_BUTTON(3, "root-pane-info-button"),
    INFO_2_BUTTON(4, "root-pane-info2-button"),
    GO_TO_LK_BUTTON(5, "root-pane-go-to-lk-button"),
    SECOND_SCREEN_BUTTON(6, "root-pane-second-screen-button"),
    EXPAND_MANAGE_PANE_BUTTON(7, "expand_manage_pane_button-circle-button"),
    CROSS_BUTTON_WITH_BORDER(8, "root-pane-cross-with-border"),
    INFO_2_BUTTON_WITH_ALERTS(9, "root-pane-info2-button-with-alert"),
    /**
     * Uses the same style class as COLLAPSE_WINDOW_BUTTON_FT_POPUP, so the style class alone
     * cannot tell the two apart.
     */
    GO_TO_TRAY_BUTTON(10, "root-pane-collapse-window-ft-popup");

    private int id;
    private String styleClass;
    CircleButtonType(int id, String styleClass) {
        this.id = id;
        this.styleClass = styleClass;
    }

    public int getId() {
        return id;
    }

    public String getStyleClass() {
        return styleClass;
    }
}
