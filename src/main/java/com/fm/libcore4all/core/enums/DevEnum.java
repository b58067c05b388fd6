/*
 * getName returns the text passed to the constructor, which here equals the constant's own name().
 */
package com.fm.libcore4all.core.enums;

/**
 * Marks temporary developer code and messages.
 */
public enum DevEnum {
    NEED_TO_REMOVE_BEFORE_COMMIT("NEED_TO_REMOVE_BEFORE_COMMIT");

    private final String name;

    DevEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
