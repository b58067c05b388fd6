/*
 * The two thread kinds ThreadType reports: the JavaFX thread or any other.
 */
package com.fm.libcore4all.core.enums;

public enum ThreadTypeEnum {
    VISUAL,
    BACKGROUND
}
