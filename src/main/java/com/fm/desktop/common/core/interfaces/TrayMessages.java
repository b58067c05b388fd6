package com.fm.desktop.common.core.interfaces;

import com.fm.platform.interfaces.SystemMessages;

/**
 * Shows a platform tray message of a given SystemMessages type, with a timeout passed as a long.
 */
public interface TrayMessages {

    void showPlatformTrayMessage(String message, SystemMessages.MessageType messageType, long timeOut);

}
