/*
 * Picks one platform wrapper and one platform tools object from the JVM's "os.name" property and
 * keeps each in a static field once created. A name starting with "windows" selects the Windows
 * classes, and one starting with "linux" or "debian" selects the Linux classes. Any other name
 * leaves both fields null. getPlatformWrapper only returns what an earlier initPlatformWrapper
 * call created.
 */
package com.fm.desktop.common.tools;

import com.fm.desktop.common.core.interfaces.PlatformTools;
import com.fm.desktop.common.tools.linux.LinuxPlatformTools;
import com.fm.desktop.common.tools.windows.WindowsPlatformTools;
import com.fm.desktop.common.wrappers.linux.LinuxPlatformWrapper;
import com.fm.desktop.common.wrappers.windows.WindowsPlatformWrapper;
import com.fm.lib.platform.PlatformWrapper;

public class PlatformProvider {
    private PlatformProvider(){}

    private static final String OS_WINDOWS = "windows";
    private static final String OS_DEBIAN = "debian";
    private static final String OS_LINUX = "linux";

    /**
     * Set by the first initPlatformWrapper call on a matching system; later calls return it
     * unchanged and ignore their showGui argument.
     */
    private static PlatformWrapper platformWrapper = null;
    private static PlatformTools platformTools = null;

    public static PlatformWrapper initPlatformWrapper(boolean showGui){
        if (platformWrapper==null){
            if (isCurrentSystem(OS_WINDOWS)){
                platformWrapper = new WindowsPlatformWrapper(showGui);
            } else if (isCurrentSystem(OS_LINUX) || isCurrentSystem(OS_DEBIAN)){
                platformWrapper = new LinuxPlatformWrapper(showGui);
            }
        }
        return platformWrapper;
    }

    public static PlatformWrapper getPlatformWrapper(){
        return platformWrapper;
    }

    /**
     * Created lazily on first call and reused after that; stays null (and null is returned) on a
     * system matching none of the prefixes.
     */
    public static PlatformTools getPlatformTools(){
        if (platformTools==null){
            if (isCurrentSystem(OS_WINDOWS)){
                platformTools = new WindowsPlatformTools();
            } else if (isCurrentSystem(OS_LINUX) || isCurrentSystem(OS_DEBIAN)){
                platformTools = new LinuxPlatformTools();
            }
        }
        return platformTools;
    }

    /**
     * Lowercases the name, then prefix-matches it: "Windows 11" becomes "windows 11" and matches
     * OS_WINDOWS, while "Mac OS X" matches nothing.
     */
    private static boolean isCurrentSystem(String os){
        return (System.getProperty("os.name").toLowerCase().startsWith(os));
    }

}
