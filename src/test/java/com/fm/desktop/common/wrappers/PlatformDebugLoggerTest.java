/*
 * Redirects System.err into a buffer while two separate PlatformDebugLogger instances log under
 * one tag. It then counts each message's occurrences to check that it was printed exactly once. It
 * also checks that the error level appears as SEVERE and that the throwable's class and message
 * were printed.
 */
package com.fm.desktop.common.wrappers;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** O1: the debug logger writes each message to the console once, however many loggers share a tag. */
class PlatformDebugLoggerTest {

    @Test
    void eachMessageOnceOnTheConsole() {
        PrintStream realErr = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setErr(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            new PlatformDebugLogger().e("DebugTag", "first message");
            new PlatformDebugLogger().w("DebugTag", "second message", new IllegalStateException("cause"));
        } finally {
            // System.err is restored in finally, so a throwing logger cannot leave the console
            // redirected for later tests.
            System.setErr(realErr);
        }
        String text = console.toString(StandardCharsets.UTF_8);
        // A limit of -1 keeps trailing empty parts, so the number of parts minus one is the number
        // of occurrences; for example, "x first message y" splits into 2 parts, giving 1.
        assertEquals(1, text.split("first message", -1).length - 1, text);
        assertEquals(1, text.split("second message", -1).length - 1, text);
        assertTrue(text.contains("SEVERE") && text.contains("IllegalStateException: cause"), text);
    }
}
