package com.fm.desktop.common.tools.windows.dll.winhttp;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface WinHttp extends StdCallLibrary {

    /**
     * Detection flags are bit values and may be OR-ed, e.g. 0x1 | 0x2 = 0x3 for both DHCP and DNS.
     */
    int WINHTTP_AUTO_DETECT_TYPE_DHCP = 0x00000001;
    int WINHTTP_AUTO_DETECT_TYPE_DNS_A = 0x00000002;
    int WINHTTP_ACCESS_TYPE_DEFAULT_PROXY = 0;
    /**
     * Reported through LastErrorException by WinHttpDetectAutoProxyConfigUrl when no auto-config
     * URL could be found.
     */
    int ERROR_WINHTTP_AUTODETECTION_FAILED = 12180;
    int WINHTTP_ACCESS_TYPE_NO_PROXY = 1; // 1 (No proxy settings at all - DIRECT connection)
    int WINHTTP_ACCESS_TYPE_NAMED_PROXY = 3; // 3 (A single address:port or list of address:port:proxy settings - STATIC configuration)



    /**
     * Loaded once when the interface is first touched. With UNICODE_OPTIONS the W variants and
     * wide strings are used, matching the LPWSTR fields.
     */
    WinHttp INSTANCE = (WinHttp) Native.loadLibrary("winhttp", WinHttp.class, W32APIOptions.UNICODE_OPTIONS);
    //With W32APIOptions.UNICODE_OPTIONS set the Windows API calls are made using W by default instead of A

    public boolean WinHttpDetectAutoProxyConfigUrl(WinDef.DWORD dwAutoDetectFlags,
                                          WTypes2.LPWSTRByReference ppwszAutoConfigUrl) throws LastErrorException;


    /**
     * Fills the caller-supplied struct; returns false on failure.
     */
    public boolean WinHttpGetDefaultProxyConfiguration(WinHttpProxyInfo pProxyInfo);



    public boolean WinHttpGetIEProxyConfigForCurrentUser(WinHttpCurrentUserIEProxyConfig config);
}
