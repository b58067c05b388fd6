/*
 * Mirrors the WinHTTP current-user IE proxy structure for JNA: one flag and three wide-string
 * pointers, filled in when it is passed to WinHttpGetIEProxyConfigForCurrentUser.
 */
package com.fm.desktop.common.tools.windows.dll.winhttp;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;

import java.util.Arrays;
import java.util.List;

public class WinHttpCurrentUserIEProxyConfig extends Structure {

    public boolean fAutoDetect;

    public WTypes.LPWSTR lpszAutoConfigUrl;

    public WTypes.LPWSTR lpszProxy;

    public WTypes.LPWSTR lpszProxyBypass;



    public static class ByReference extends WinHttpCurrentUserIEProxyConfig implements Structure.ByReference{
        // @Override  getFieldOrder() does not need to be implemented in subclasses
    }



    public WinHttpCurrentUserIEProxyConfig() {
        super();
    }
    /**
     * Wraps native memory that already holds the structure and reads it at once, so the Java
     * fields match that memory as soon as construction ends.
     */
    public WinHttpCurrentUserIEProxyConfig(final Pointer pointer) {
        super(pointer);
        read();
    }

    @Override
    protected List<String> getFieldOrder() {
        // This order matches the native layout, and the boolean maps to a 4-byte native value
        // under JNA's default boolean mapping.
        return Arrays.asList("fAutoDetect", "lpszAutoConfigUrl", "lpszProxy", "lpszProxyBypass");
    }

    public static class ByValue extends WinHttpCurrentUserIEProxyConfig implements Structure.ByValue {
        // @Override  getFieldOrder() does not need to be implemented in subclasses
    }

}
