/*
 * Asks WinHTTP, through JNA, to auto-detect a proxy auto-config URL. It copies the result into a
 * Java string, frees the native string, and turns every failure into a null result.
 */
package com.fm.desktop.common.tools.windows.helpers;

import com.fm.desktop.common.tools.windows.dll.winhttp.WTypes2;
import com.fm.desktop.common.tools.windows.dll.winhttp.WinHttp;
import com.fm.lib.app.Provider;
import com.sun.jna.LastErrorException;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;

/**
 * Calls into WinHTTP. Windows only.
 */
public class WinHttpHelpers {

    private static final String TAG = "WinHttpHelpers";

    /**
     * Returns the URL of the proxy auto-config (PAC) file found with the given detection flags,
     * or null when none is found or the call fails.
     */
    public static String detectAutoProxyConfigUrl(WinDef.DWORD dwAutoDetectFlags) {
        // Stays null on every failure path.
        String result = null;
        WTypes2.LPWSTRByReference ppwszAutoConfigUrl = new WTypes2.LPWSTRByReference();
        try {
            // Success is judged only by whether the out pointer was written; a failure that throws
            // nothing still leaves the result null.
            WinHttp.INSTANCE.WinHttpDetectAutoProxyConfigUrl(dwAutoDetectFlags, ppwszAutoConfigUrl);
            WTypes.LPWSTR url = ppwszAutoConfigUrl.getValue();
            if (url != null) {
                // The value is read into a Java string before the native memory is freed below.
                result = url.getValue();
                // WinHTTP allocates the string with GlobalAlloc; the caller frees it.
                Kernel32.INSTANCE.GlobalFree(url.getPointer());
            }
        } catch (LastErrorException ex) {
            // Failed auto-detection only means that the network names no PAC file.
            if (ex.getErrorCode() != WinHttp.ERROR_WINHTTP_AUTODETECTION_FAILED) {
                // Other errors are logged and still yield null.
                Provider.getAppLogger().logError(TAG, "detectAutoProxyConfigUrl()", ex);
            }
        }
        return result;
    }
}
