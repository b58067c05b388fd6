/*
 * Plain data holder with one public, mutable field: machineKey.
 */
package com.fm.desktop.common.core;

public class ConfigForLinuxAfterIntall {

    public String machineKey;
}
