/*
 * The default methods return the library singletons, so every caller shares one logger, mapper,
 * database and UI-update queue unless the application overrides them.
 */
package com.fm.lib.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.jdbc.DbApi;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * The running application, registered with Provider.setAppWrapper. The application implements its
 * own parts (presenter, player, private preferences and session); the library services come
 * from the default methods.
 */
public interface AppWrapper {

    /**
     * Provider.getAppLogger calls this once a wrapper is registered, so overriding it redirects
     * all library logging.
     */
    default IAppLogger getAppLogger() {
        return AppLogger.getInstance();
    }

    default ObjectMapper getJacksonMapper() {
        return Provider.JACKSON_MAPPER;
    }

    default DbApi getDbApi() {
        return DbApi.getInstance();
    }

    default VisualUpdaterProvider getVisualUpdaterProvider() {
        return VisualUpdaterProvider.getInstance();
    }

    MainPresenter getMainPresenter();

    AppPlayer getPlayer();

    PrivatePreferences getPrivatePreferences();

    PrivateSession getPrivateSession();
}
