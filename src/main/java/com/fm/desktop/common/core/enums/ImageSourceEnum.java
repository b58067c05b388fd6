/*
 * Names where an image may come from: nowhere, bundled resources, or a skin folder, each with a
 * numeric id.
 */
package com.fm.desktop.common.core.enums;

public enum ImageSourceEnum {
    NOTHING(0),
    RESOURCES(1),
    SKIN_FOLDER(2);

    private int id;

    ImageSourceEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
