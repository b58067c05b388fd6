/*
 * Adds a by-reference wide-string pointer for JNA calls that return a string through an out
 * parameter.
 */
package com.fm.desktop.common.tools.windows.dll.winhttp;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.ptr.ByReference;

/**
 * Types missing from JNA's WTypes.
 */
public class WTypes2 {

    /**
     * A pointer to an LPWSTR (LPWSTR*), for functions that hand back a wide string they allocated.
     */
    public static class LPWSTRByReference extends ByReference {

        public LPWSTRByReference() {
            // Allocates native memory for exactly one pointer, 4 or 8 bytes depending on the
            // platform, for the callee to write into.
            super(Native.POINTER_SIZE);
            // The memory is not zeroed, so the pointer starts as null explicitly.
            getPointer().setPointer(0, null);
        }

        /**
         * Null while the function has handed back no string.
         */
        public WTypes.LPWSTR getValue() {
            // Reads whatever pointer the callee wrote at offset 0; the string memory it points to
            // is not released here.
            Pointer pointer = getPointer().getPointer(0);
            return pointer == null ? null : new WTypes.LPWSTR(pointer);
        }
    }
}
