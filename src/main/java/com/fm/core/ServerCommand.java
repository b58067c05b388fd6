/*
 * Holds the server's automatic-update switch and offers a static check that callers can use on a
 * command that may be missing.
 */
package com.fm.core;

/** A command sent by the server. Only the auto-update switch is used here. */
public class ServerCommand {
    private boolean enableAutoUpdate;

    public ServerCommand() {
    }

    public boolean isEnableAutoUpdate() {
        return enableAutoUpdate;
    }

    public void setEnableAutoUpdate(boolean enableAutoUpdate) {
        this.enableAutoUpdate = enableAutoUpdate;
    }

    /** True when a server command is present and turns the automatic update on. */
    public static boolean isEnableAutoUpdateByServerCmd(ServerCommand serverCommand) {
        // A null command counts as switched off, so callers need no null check of their own.
        return serverCommand != null && serverCommand.isEnableAutoUpdate();
    }
}
