/*
 * A JNA structure that maps the proxy settings WinHTTP reads or fills: the access type, plus the
 * proxy list and the bypass list as wide strings.
 */
package com.fm.desktop.common.tools.windows.dll.winhttp;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the WinHTTP WINHTTP_PROXY_INFO struct, so the field order in getFieldOrder must match the
 * native layout.
 */
public class WinHttpProxyInfo extends Structure {

    /**
     * One of the WinHttp.WINHTTP_ACCESS_TYPE_* values.
     */
    public int dwAccessType;

    public WTypes.LPWSTR lpszProxy;

    public WTypes.LPWSTR lpszProxyBypass;

    public WinHttpProxyInfo() {
        super();
    }

    @Override
    protected List<String> getFieldOrder() {
        // These names must equal the field names exactly, because JNA finds the fields by them.
        return Arrays.asList("dwAccessType", "lpszProxy", "lpszProxyBypass");
    }
}
