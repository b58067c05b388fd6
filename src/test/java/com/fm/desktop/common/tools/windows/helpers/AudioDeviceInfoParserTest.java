/*
 * Feeds AudioDeviceInfoParser three sets of key-value strings and checks the resulting
 * AudioDeviceInfo fields. The cases cover space and equals separators, CRLF padding, a comma
 * decimal volume, absent keys and a key with no value.
 */
package com.fm.desktop.common.tools.windows.helpers;

import com.fm.core.AudioDeviceInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** I1: the Windows helper's output pieces become jack, mute and volume. */
class AudioDeviceInfoParserTest {

    @Test
    void fillsJackMuteAndVolume() throws Throwable {
        // The pieces carry CRLF endings and a leading blank line, and the volume uses a comma as
        // its decimal separator; "0,42" must come out as 0.42f.
        AudioDeviceInfo info = new AudioDeviceInfoParser().parseFromStrings(new String[]{
                "\r\nisDefaultDeviceConnectedTo3p5Jack True\r\n", "muted False\r\n", "currVolume 0,42\r\n"});

        assertTrue(info.supportDeviceInfo);
        assertEquals(AudioDeviceInfo.JackStatus.ATTACHE, info.jackStatus);
        assertFalse(info.mute);
        assertEquals(0.42f, info.volume);

        // An equals sign works as a separator too, and the keys may come in any order; this set
        // has no currVolume piece.
        info = new AudioDeviceInfoParser().parseFromStrings(new String[]{"muted=True", "isDefaultDeviceConnectedTo3p5Jack=False"});
        assertTrue(info.mute);
        assertEquals(AudioDeviceInfo.JackStatus.DETACHED, info.jackStatus);
        assertEquals(0f, info.volume, "a missing key keeps the default");

        info = new AudioDeviceInfoParser().parseFromStrings(new String[]{"muted\r\n", "currVolume 0,5"});
        assertFalse(info.mute, "a key with no value keeps the default");
        assertEquals(0.5f, info.volume);
    }
}
