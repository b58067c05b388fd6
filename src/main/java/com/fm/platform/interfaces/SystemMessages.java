/*
 * Contract for showing a titled message with a severity in a system dialog, with an optional
 * callback on close.
 */
package com.fm.platform.interfaces;

/**
 * Shows a message to the user in a system dialog.
 */
public interface SystemMessages {

    enum MessageType {
        NONE,
        INFORMATION,
        WARNING,
        ERROR
    }

    /**
     * onClose runs when the user closes the message; it may be null.
     */
    void showSystemMessage(String message, String title, MessageType messageType, Runnable onClose);
}
