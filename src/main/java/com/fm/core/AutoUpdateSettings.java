/*
 * Jackson-mapped wrapper around one AutoUpdateGroup; a new instance holds a fresh group that is
 * off, so the getter returns non-null until a setter or JSON sets null.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Automatic update settings; the result group is the one in effect.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoUpdateSettings {

    private AutoUpdateGroup autoUpdateGroupResult = new AutoUpdateGroup();

    public AutoUpdateSettings() {
    }

    public AutoUpdateGroup getAutoUpdateGroupResult() {
        return autoUpdateGroupResult;
    }

    public void setAutoUpdateGroupResult(AutoUpdateGroup autoUpdateGroupResult) {
        this.autoUpdateGroupResult = autoUpdateGroupResult;
    }
}
