/*
 * Resolves the host address for local servers from Config, loading the config on first use.
 */
package com.fm.lib.utils;

import com.fm.lib.config.Config;
import com.fm.libcore4all.utils.StringUtils;

import java.net.InetAddress;

public class NetUtils {

    private NetUtils() {}

    /**
     * The address this machine's local servers are reached at: the ip_address setting when set,
     * else the loopback address.
     */
    public static String getIPAddress() {
        String address = Config.getInstance().params.ip_address;
        return StringUtils.isEmpty(address) ? InetAddress.getLoopbackAddress().getHostAddress() : address;
    }
}
