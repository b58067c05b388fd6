/*
 * Groups the small service contracts that PlatformWrapper returns: updater, audio state, crypto,
 * debug logging, player creation and system info. The crypto contract carries its own checked
 * exception types.
 */
package com.fm.lib.platform;

import com.fm.core.ConfigSetting;
import com.fm.core.ServerCommand;
import com.fm.core.UpdateResponse;
import com.fm.core.interfaces.PlayerInterfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holder of the smaller platform service interfaces that PlatformWrapper hands out.
 */
public interface Interfaces {

    interface AppVersionUpdater {

        String getUpdateObjectIdent();

        void doSilentUpdate(ConfigSetting configSetting, ServerCommand serverCommand) throws Throwable;

        boolean hasRootRightsAsSafe();

        void downloadUpdateAppFileFtNotify(UpdateResponse.VersionObject versionObject);
    }

    interface AudioManagerWrapper {

        boolean isMusicActive();
    }

    /**
     * Encrypts and decrypts with a stored key. Every method but isReady and init throws
     * NotInitializedCryptoStorageException until init() has succeeded.
     */
    interface CryptoManager {

        /**
         * Together with init, this is the only method usable before init; checking it avoids
         * catching NotInitializedCryptoStorageException.
         */
        boolean isReady();

        void init() throws CryptoStorageException;

        String encrypt(String data) throws Exception;

        String decrypt(String cryptedData) throws Exception;

        InputStream getDecryptInputStream(InputStream inputStream) throws Exception;

        OutputStream getEncryptOutputStream(OutputStream outputStream) throws Exception;

        /**
         * Base of the crypto exceptions; catching it also catches the two subclasses below. It is
         * a checked exception, so callers of init must handle it.
         */
        class CryptoStorageException extends Exception {
            public CryptoStorageException(String message) {
                super(message);
            }
        }

        class NotInitializedCryptoStorageException extends CryptoStorageException {
            public NotInitializedCryptoStorageException() {
                super("CryptoStorage is not initialized");
            }
        }

        class InvalidKeyByAliasException extends CryptoStorageException {
            public InvalidKeyByAliasException(String message) {
                super(message);
            }
        }
    }

    interface DebugLogger {

        /**
         * Each level comes in two forms, with and without a throwable.
         */
        void e(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void w(String tag, String msg);
    }

    /**
     * May return null when the build config names no player of that kind. Not for the visual
     * thread.
     */
    interface IPlayerFactory {

        /**
         * PlayerProvider calls these at most until each kind yields a player, then reuses that
         * result.
         */
        PlayerInterfaces.Player createAudioPlayer() throws Throwable;

        PlayerInterfaces.Player createVideoPlayer() throws Throwable;
    }

    /**
     * Reports on the running machine and OS. getBuildVersionsdkIntForAndr returns a boxed Integer,
     * which can be null by type.
     */
    interface SystemWrapper {

        long getSystemRealTime();

        String getDeviceID();

        String getOsInfo();

        Integer getBuildVersionsdkIntForAndr();

        String getOsVersion();

        String getOsBuildVersion();

        boolean checkNetwork();

        StringBuilder collectMachineInfo() throws Throwable;
    }
}
