/*
 * When Config enables auto proxy configuration, asks WinHttpHelpers for a PAC script URL and
 * installs a PAC-based selector as the JVM's default ProxySelector. It then resolves the proxy for
 * the service's "init" URL, and the first proxy returned decides the stored settings. A direct
 * connection clears the saved proxy address and port, and any other result stores its host and
 * port. Config.save is skipped when the stored values already match.
 */
package com.fm.desktop.common.tools.windows.helpers;

import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.fm.desktop.common.tools.windows.dll.winhttp.WinHttp;
import com.fm.lib.api.service.Urls;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;
import com.sun.jna.platform.win32.WinDef;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * Helper to communicate with WinApi for auto proxy config
 */
public class ProxyHelper {

    private static final String TAG = ProxyHelper.class.getSimpleName();
    private static final String PROXY_OFF = "DIRECT";


    /*
        Init auto-detection
     */
    public static void proxyAutoConfig() {
        final Config config = Config.getInstance();
        if (config.params.proxy.auto_config) {
            // Only the DHCP detection flag is passed. A null or empty URL is logged and leaves
            // Config untouched.
            final String autoProxyConfigUrl = WinHttpHelpers.detectAutoProxyConfigUrl(new WinDef.DWORD(WinHttp.WINHTTP_AUTO_DETECT_TYPE_DHCP));
            if ((autoProxyConfigUrl != null) && (!autoProxyConfigUrl.isEmpty())) {
                updateProxyConfig(config, autoProxyConfigUrl);

            } else {
                getAppLogger().info(TAG, "empty autoProxyConfigUrl");
            }
        }
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /*
        Getting proxy & update configs
     */
    private static void updateProxyConfig(Config config, String autoProxyConfigUrl) {
        final UrlPacScriptSource source = new UrlPacScriptSource(autoProxyConfigUrl);
        final PacProxySelector selector = new PacProxySelector(source);
        // The selector is installed JVM-wide before the lookup, so later users of
        // ProxySelector.getDefault() go through the PAC script even if the lookup below returns
        // nothing.
        ProxySelector.setDefault(selector);

        // The proxy is chosen for the "init" service URL only, and that single answer is what gets
        // saved to Config.
        final URI home = URI.create(getUri());
        final List<Proxy> proxyList = selector.select(home);
        if ((proxyList != null) && (!proxyList.isEmpty())) {

            final Proxy proxy = proxyList.get(0);
            getAppLogger().info(TAG,"proxy: " + proxy.toString());
            // Compares the proxy's string form. A Proxy of type DIRECT prints as "DIRECT", so a
            // direct result clears the settings.
            if (proxy.toString().equals(PROXY_OFF)) {
                resetSettings(config);
            } else {
                setSettings(config, proxy);
            }

        } else {
            getAppLogger().info(TAG,"empty proxyList");
        }
    }

    private static void resetSettings(Config config) {
        // Saves only when an address or a positive port is stored, so repeated direct results do
        // not rewrite the config.
        if (!StringUtils.isEmpty(config.params.proxy.addr) || config.params.proxy.port > 0) {
            config.params.proxy.addr = "";
            config.params.proxy.port = 0;
            config.save();
        }
    }

    private static void setSettings(Config config, Proxy proxy) {
        SocketAddress socketAddress = proxy.address();
        // Addresses that are not InetSocketAddress are ignored, and Config stays as it is.
        if (socketAddress instanceof InetSocketAddress) {
            // getHostName can trigger a reverse DNS lookup when the address was built from a bare
            // IP.
            final String host = ((InetSocketAddress) socketAddress).getHostName();
            final int port = ((InetSocketAddress) socketAddress).getPort();
            if (StringUtils.isEmpty(config.params.proxy.addr) ||
                    !config.params.proxy.addr
                            .equals(host) ||
                    (config.params.proxy.port != port)) {
                // An empty host or a port of 0 or below keeps the old stored value, yet save still
                // runs once the check above has passed.
                if ((host != null) && (!host.isEmpty())) {
                    config.params.proxy.addr = host;
                }
                if (port > 0) {
                    config.params.proxy.port = port;
                }
                config.save();
            }
        }
    }

    private static String getUri() {
        return Urls.getInstance().getUrl("init");
    }
}
