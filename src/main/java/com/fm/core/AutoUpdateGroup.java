/*
 * Jackson-mapped bean that skips unknown JSON properties; a new instance is off and has an empty,
 * mutable period list.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether automatic update is on, and when in the day it may run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoUpdateGroup {

    private boolean enableAutoUpdate = false;
    private List<OneAutoUpdPeriod> autoUpdPeriods = new ArrayList<>();

    public AutoUpdateGroup() {
    }

    public boolean isEnableAutoUpdate() {
        return enableAutoUpdate;
    }

    public void setEnableAutoUpdate(boolean enableAutoUpdate) {
        this.enableAutoUpdate = enableAutoUpdate;
    }

    public List<OneAutoUpdPeriod> getAutoUpdPeriods() {
        return autoUpdPeriods;
    }

    /**
     * The list is stored as given, not copied, so a null or shared list is what getAutoUpdPeriods
     * returns.
     */
    public void setAutoUpdPeriods(List<OneAutoUpdPeriod> autoUpdPeriods) {
        this.autoUpdPeriods = autoUpdPeriods;
    }
}
