/*
 * Static access to the platform's VisualUtils; it throws NullPointerException while no platform
 * wrapper exists.
 */
package com.fm.lib.service.tasks;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.VisualUtils;

public class MonitorStateSenderTask {

    private MonitorStateSenderTask() {}

    /**
     * The platform's visual utils.
     */
    public static VisualUtils getVisualUtils() {
        return Provider.getPlatformWrapper().getVisualUtils();
    }
}
