/*
 * Design variants of the program, as a plain enum with no data per constant.
 */
package com.fm.libcore4all.core.enums;

public enum DesignVersion {
    NO_NET_CLIENTS,
    NET_CLIENTS,
    SIMPLE_DESIGN_1
}
