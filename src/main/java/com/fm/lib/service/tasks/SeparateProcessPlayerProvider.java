/*
 * Answers, from the two flags of the SPPlayerProvider singleton, whether any player runs in its
 * own process. The check is static, and the getInstance object holds no state.
 */
package com.fm.lib.service.tasks;

import com.fm.desktop.common.providers.SPPlayerProvider;

/**
 * Whether players run in separate processes.
 */
public class SeparateProcessPlayerProvider {

    private static final SeparateProcessPlayerProvider instance = new SeparateProcessPlayerProvider();

    public static SeparateProcessPlayerProvider getInstance() {
        return instance;
    }

    private SeparateProcessPlayerProvider() {}

    /**
     * True when the build config selects separate-process players for audio or for video.
     */
    public static boolean isEnableToProvideSeparateProcessPlayers() {
        SPPlayerProvider spPlayerProvider = SPPlayerProvider.getInstance();
        // True when either flag is set; for example, audio off and video on gives true.
        return spPlayerProvider.isEnableToInitAudioPlayers() || spPlayerProvider.isEnableToInitVideoPlayers();
    }
}
