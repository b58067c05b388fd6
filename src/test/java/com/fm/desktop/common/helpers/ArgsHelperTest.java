/*
 * Checks ArgsHelper's parsing of slash-prefixed key=value launch arguments on its singleton, and
 * that each parse replaces the results of the one before.
 */
package com.fm.desktop.common.helpers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** K1: launch arguments. */
class ArgsHelperTest {

    @Test
    void keepsKeyValuePairsDropsOthersAndReadsFlags() {
        ArgsHelper args = ArgsHelper.getInstance();
        // "bare" has no "=" and is dropped; "/key=a=b" keeps only "a", the text between the first
        // and second "=".
        args.parseArgs(new String[]{"/rootdir=/tmp/x", "bare", "/nogui=1", "/is_service=0", "/key=a=b"});

        assertEquals("/tmp/x", args.getArgValue(ArgsHelper.ARG_ROOTDIR));
        assertEquals("a", args.getArgValue(ArgsHelper.ARG_KEY));
        assertFalse(args.argExists("bare"));
        assertFalse(args.isShowGui());
        assertFalse(args.isService());
        // With no updater task name given, the getter returns an empty string.
        assertEquals("", args.getPlayerUpdaterTaskName());

        // No /nogui here, so the GUI is on; /is_service=2 still reads as a service, not only the
        // value 1.
        args.parseArgs(new String[]{"/is_service=2"});
        assertFalse(args.argExists(ArgsHelper.ARG_ROOTDIR), "a new parse clears earlier results");
        assertTrue(args.isShowGui());
        assertTrue(args.isService());
    }
}
