/*
 * Jackson-mapped bean with public fields, plus a static formatter that joins periods with ";" and
 * each period's bounds with "-".
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A time of day when an automatic update may be installed, in seconds from midnight.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneAutoUpdPeriod {

    private static final String PERIODS_SEPARATOR = ";";

    public int startSec;
    public int endSec;

    public OneAutoUpdPeriod() {
    }

    /**
     * For the updater's scheduled task, e.g. "3600-7200;79200-86400"; "" for no periods.
     */
    public static String convertToStrForScheduledTask(List<OneAutoUpdPeriod> periods) {
        StringBuilder sb = new StringBuilder();
        // A null list gives "", the same as an empty list, and bounds are written as stored
        // without checking their order.
        if (periods != null) {
            for (OneAutoUpdPeriod period : periods) {
                // The separator goes only before the second and later periods, so one period 0 to
                // 3600 gives "0-3600" with no trailing ";".
                if (sb.length() > 0) {
                    sb.append(PERIODS_SEPARATOR);
                }
                sb.append(period.startSec).append('-').append(period.endSec);
            }
        }
        return sb.toString();
    }
}
