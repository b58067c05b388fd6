/*
 * Sends Windows registry string reads and writes to RegistryJdk17 or RegistryJdk8, picked by the
 * build flag isNeedToBuildToJdk17. The static block runs the chosen backend's init once, when the
 * class loads. Any failure there is rethrown as a RuntimeException, so the class fails to load
 * instead of running without an initialised backend. Each call reads the flag again and dispatches
 * the same way.
 */
package com.fm.desktop.common.tools.windows;

import com.fm.core.BuildConfigHelper;

import java.lang.reflect.InvocationTargetException;

public class Registry {

	static {
		try {
			final boolean needToBuildToJdk17 = BuildConfigHelper.getInstance().isNeedToBuildToJdk17();
			if (needToBuildToJdk17) {
				RegistryJdk17.init();
			} else {
				RegistryJdk8.init();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String readString(long hkey, String key, String valueName)
	throws IllegalArgumentException,
		IllegalAccessException, InvocationTargetException
	{
        String result = null;
		final boolean needToBuildToJdk17 = BuildConfigHelper.getInstance().isNeedToBuildToJdk17();
		if (needToBuildToJdk17) {
		    result = RegistryJdk17.readString(hkey, key, valueName);
		} else {
		    // The JDK 8 backend takes an int handle, so the long is narrowed: 2147483649L becomes
		    // -2147483647.
		    result = RegistryJdk8.readString((int) hkey, key, valueName);
		}
		return result;
	}

	public static void writeStringValue(long hkey, String key, String valueName, String value)
	throws IllegalArgumentException,
		IllegalAccessException, InvocationTargetException
	{
        final boolean needToBuildToJdk17 = BuildConfigHelper.getInstance().isNeedToBuildToJdk17();
        if (needToBuildToJdk17) {
            RegistryJdk17.writeStringValue(hkey, key, valueName, value);
        } else {
            RegistryJdk8.writeStringValue((int) hkey, key, valueName, value);
        }
	}
}
