/*
 * Writes a string, a boolean and a long through one Preferences from the platform wrapper and
 * reads them back through a second one it returns. An absent key must fall back to the given
 * default.
 */
package com.fm.desktop.common.wrappers;

import com.fm.core.interfaces.Preferences;
import com.fm.desktop.common.TestCaller;
import com.fm.lib.app.Provider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** H3: preferences written by one instance are read by a new one from the same file. */
class PlatformPreferencesTest {

    @Test
    void valuesPersistToTheNextInstance() throws Exception {
        TestCaller.start(false);
        Preferences first = Provider.getPlatformWrapper().getPreferences();
        // The value holds quotes, a newline and a non-ASCII letter, which the stored form has to
        // carry through unchanged.
        first.putString("name", "say \"hi\"\nü");
        first.putBoolean("flag", true);
        // 1L << 40 is beyond int range, so a value kept as int would not compare equal.
        first.putLong("big", 1L << 40);

        Preferences second = Provider.getPlatformWrapper().getPreferences();
        assertEquals("say \"hi\"\nü", second.getString("name", "none"));
        assertTrue(second.getBoolean("flag", false));
        assertEquals(1L << 40, second.getLong("big", 0));
        assertEquals("none", second.getString("missing", "none"));
    }
}
