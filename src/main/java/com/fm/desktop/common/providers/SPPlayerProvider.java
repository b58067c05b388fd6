/*
 * Coordinates media players that run as separate processes, fronting an audio provider, a video
 * provider and a command executor that are built together in one lazily created shared instance.
 * Callers get the instance through getInstance, call init off the visual thread, then call
 * startNewPlayerIfNeed repeatedly. Which halves take part depends on the operating system and the
 * configured player type, as decided in isEnableToInitAudioPlayers and isEnableToInitVideoPlayers.
 * Commands received from player processes are queued to the executor, while debug reports, log
 * collection and forced shutdown are delegated to the providers and the shared players holder.
 */
package com.fm.desktop.common.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.PlayersHolder;
import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.core.enums.AudioPlayerTypeInWin;
import com.fm.core.enums.VideoPlayerTypeInLinux;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.SeparateProcessPlayerProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;

import java.util.List;

/**Separate thread players: controller between app and separate thread player-app*/
public class SPPlayerProvider implements ISPPlayerProvider {

  /**
   * Tag passed to the app logger when the debug report is written.
   */
  private static final String TAG = SPPlayerProvider.class.getName();

  private final SPAudioPlayerProvider spAudioPlayerProvider;

  private final SPVideoPlayerProvider spVideoPlayerProvider;

  private final SPCmdsExecutor spCmdsExecutor;

  /**
   * Holds the single shared instance and also serves as the lock that guards creating and clearing
   * it.
   */
  private static final Model<SPPlayerProvider> spPlayerProviderModel = new Model<>(null);

  /**
   * Creates the instance under the lock on first use, so concurrent first calls still share one
   * object.
   */
  public static SPPlayerProvider getInstance() {
    SPPlayerProvider result = null;
    synchronized (spPlayerProviderModel) {
      result = spPlayerProviderModel.getObject();
      if (result == null) {
        result = new SPPlayerProvider();
        spPlayerProviderModel.setObject(result);
      }
    }

    return result;
  }

  /**
   * Clears the held instance under the same lock, so the next getInstance call builds new
   * providers; it returns whatever the holder contains after clearing.
   */
  public static SPPlayerProvider reset() {
    SPPlayerProvider spPlayerProvider = null;
    synchronized (spPlayerProviderModel) {
      spPlayerProviderModel.setObject(null);
      spPlayerProvider = spPlayerProviderModel.getObject();
    }

    return spPlayerProvider;
  }

  /**
   * Private, so instances come only from getInstance, and each one gets its own audio, video and
   * command providers.
   */
  private SPPlayerProvider() {
    super();
    spAudioPlayerProvider = new SPAudioPlayerProvider();
    spVideoPlayerProvider = new SPVideoPlayerProvider();
    spCmdsExecutor = new SPCmdsExecutor();
  }

  @Override
  public void init() throws Throwable {
    // Must not run on the visual thread, and folder rights are set before any provider is
    // initialised.
    ThreadType.checkNoVisualThread();
    setRightsForFolders();
    // Becomes true whenever audio players are enabled, even if audio was already initialised, and
    // is passed to video init so that it knows audio also runs separately.
    boolean vlcAudioPlayersInAction = false;
    if (isEnableToInitAudioPlayers()) {
      boolean initedAudio = spAudioPlayerProvider.isInited();
      // Skipping a provider that is already initialised lets init be called again without
      // initialising it twice.
      if (!initedAudio) {
        spAudioPlayerProvider.init();
      }
      vlcAudioPlayersInAction = true;
    }
    if (isEnableToInitVideoPlayers()) {
      boolean initedVideo = spVideoPlayerProvider.isInited();
      if (!initedVideo) {
        spVideoPlayerProvider.init(vlcAudioPlayersInAction);
      }
    }
  }

  @Override
  public boolean isInited() {
    // Only the enabled halves count. For example, with audio enabled and video disabled,
    // initialised audio alone gives true, and if neither half is enabled the result stays false.
    boolean inited = false;

    boolean initedAudio = spAudioPlayerProvider.isInited();
    boolean initedVideo = spVideoPlayerProvider.isInited();
    boolean enableToInitAudioPlayers = isEnableToInitAudioPlayers();
    boolean enableToInitVideoPlayers = isEnableToInitVideoPlayers();
    if (enableToInitAudioPlayers && enableToInitVideoPlayers) {
      if (initedAudio && initedVideo) {
        inited = true;
      }
    } else if (enableToInitAudioPlayers && !enableToInitVideoPlayers) {
      if (initedAudio) {
        inited = true;
      }
    } else if (!enableToInitAudioPlayers && enableToInitVideoPlayers) {
      if (initedVideo) {
        inited = true;
      }
    }

    return inited;
  }

  @Override
  public boolean isInitedAudio() {
    boolean initedAudio = spAudioPlayerProvider.isInited();
    return initedAudio;
  }

  @Override
  public boolean isInitedVideo() {
    boolean initedVideo = spVideoPlayerProvider.isInited();
    return initedVideo;
  }

  @Override
  public boolean startNewPlayerIfNeed(ThreadSleepBreaker threadSleepBreaker) throws Throwable {
    // Both inited flags are read once up front, and each half is asked to start a player only if
    // it was initialised.
    boolean initedAudio = spAudioPlayerProvider.isInited();
    boolean initedVideo = spVideoPlayerProvider.isInited();
    boolean audioStarted = false;
    if (initedAudio) {
      audioStarted = spAudioPlayerProvider.startNewPlayerIfNeed(threadSleepBreaker);
    }
    // Between audio and video, a pending stop request ends the call with an exception; otherwise
    // the thread waits one standard interval before video.
    threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
    threadSleepBreaker.sleepForStandardInterval();
    boolean videoStarted = false;
    if (initedVideo) {
      videoStarted = spVideoPlayerProvider.startNewPlayerIfNeed(threadSleepBreaker);
    }

    // True if either half started a player, e.g. audio false and video true gives true.
    boolean result = false;
    if (audioStarted || videoStarted) {
      result = true;
    }

    return result;
  }

  @Override
  public void collectLogsBySPPlayers(String targetPathForCollectedLogs) throws Throwable {
    // The trailing flag is true for the audio provider and false for the video one, and both write
    // into the same target path.
    spAudioPlayerProvider.collectLogsBySPPlayers(targetPathForCollectedLogs, true);
    spVideoPlayerProvider.collectLogsBySPPlayers(targetPathForCollectedLogs, false);
  }

  /**
   * Protected accessors such as this one let a subclass supply other helpers in place of the
   * shared singletons.
   */
  protected OSValidator getOSValidator() {
    return OSValidator.getInstance();
  }

  /**
   * True only on Windows, or on Mac or Unix other than Android, when the build config selects the
   * VLC separate-thread audio player for that system; any other system gives false.
   */
  public boolean isEnableToInitAudioPlayers() {
    boolean enable = false;
    if (getOSValidator().isWindows()) {
      AudioPlayerTypeInWin audioPlayerTypeInWin =
          BuildConfigHelper.getInstance().getAudioPlayerTypeInWin();
      if (audioPlayerTypeInWin == AudioPlayerTypeInWin.VLC_PLAYER_SEPAR_THREADS) {
        enable = true;
      }
    } else if (getOSValidator().isMacOrUnixAndNotAndroid()) {
      AudioPlayerTypeInLinux audioPlayerTypeInLinux =
          BuildConfigHelper.getInstance().getAudioPlayerTypeInLinux();
      if (audioPlayerTypeInLinux == AudioPlayerTypeInLinux.VLC_PLAYER_SEPAR_THREADS) {
        enable = true;
      }
    }

    return enable;
  }

  /**
   * Same rule as for audio, but checked against the video player type settings.
   */
  public boolean isEnableToInitVideoPlayers() {
    boolean enable = false;
    if (getOSValidator().isWindows()) {
      VideoPlayerTypeInWin videoPlayerTypeInWin =
          BuildConfigHelper.getInstance().getVideoPlayerTypeInWin();
      if (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
        enable = true;
      }
    } else if (getOSValidator().isMacOrUnixAndNotAndroid()) {
      VideoPlayerTypeInLinux videoPlayerTypeInLinux =
          BuildConfigHelper.getInstance().getVideoPlayerTypeInLinux();
      if (videoPlayerTypeInLinux == VideoPlayerTypeInLinux.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
        enable = true;
      }
    }

    return enable;
  }

  protected void setRightsForFolders() throws Throwable {
    //FIXME: Is it USELESS?? Check and think.
    getFilesUtilsAll().setAccessForFileForMacUsingProcessBuilderWithWaiting(
        Provider.getAppLogger(), Config.getFileCacheFolder().getAbsolutePath());
    // The app folder gets the same access treatment as the file cache folder, and each call waits
    // for its process.
    getFilesUtilsAll().setAccessForFileForMacUsingProcessBuilderWithWaiting(
        Provider.getAppLogger(), Config.getAppFolder().getAbsolutePath());
  }

  protected FilesUtilsAll getFilesUtilsAll() {
    return FilesUtilsAll.getInstance();
  }

  protected PlayersHolder getPlayersHolder() {
    return PlayersHolder.getInstance();
  }

  protected IAppLogger getAppLogger() {
    return Provider.getAppLogger();
  }

  protected ObjectMapper getJacksonMapper() {
    return Provider.getAppWrapper().getJacksonMapper();
  }

  @Override
  public void closeAllPlayerProcessesForceAsSafe() {
    // Uses the holder singleton directly rather than getPlayersHolder, so overriding that getter
    // does not change this call.
    PlayersHolder.getInstance().destroyAllChildProcessesForceAsSafe(getAppLogger());
  }

  @Override
  public void writeDebugInfoAboutPlayersToLog(IAppLogger appLogger) throws Throwable {
    ThreadType.checkNoVisualThread();
    // Builds one multi-line report, and provider details appear only when separate-process players
    // are enabled.
    StringBuilder sb = new StringBuilder();
    sb.append("SPPlayerProvider: writeDebugInfoAboutPlayersToLog:");
    boolean enableToSeparateProcessPlayers = SeparateProcessPlayerProvider
        .isEnableToProvideSeparateProcessPlayers();
    sb.append("\n").append("enableToSeparateProcessPlayers = "
        + enableToSeparateProcessPlayers);
    if (enableToSeparateProcessPlayers) {
      boolean audioPlayersInited = spAudioPlayerProvider.isInited();
      sb.append("\n").append("spAudioPlayerProvider.isInited() = " + audioPlayersInited );
      boolean videoPlayersInited = spVideoPlayerProvider.isInited();
      sb.append("\n").append("spVideoPlayerProvider.isInited() = " + videoPlayersInited);

      sb.append("\n\n\n").append("========Audio SP Players DESCR:===========");
      // Called with true under the audio heading and with false under the video heading.
      StringBuilder audioPlayersSb = getPlayersHolder()
          .getDebugInfoAboutPlayers(getAppLogger(), getJacksonMapper(), true);
      sb.append("\n").append(audioPlayersSb);

      sb.append("\n\n\n").append("========Video SP Players DESCR:===========");
      StringBuilder videoPlayersSb = getPlayersHolder()
          .getDebugInfoAboutPlayers(getAppLogger(), getJacksonMapper(), false);
      sb.append("\n").append(videoPlayersSb);
    }
    // The whole report is written through logError with no throwable, whether or not details were
    // added.
    appLogger.logError(TAG, sb.toString(), null);
  }

  @Override
  public void execCmdsByPlayerProcessAsSafe(List<InterProcessCmdFtResults> receivedCmds)
      throws Throwable {
    // Must run off the visual thread, and the whole received batch goes to the single executor
    // created with this instance.
    ThreadType.checkNoVisualThread();
    spCmdsExecutor.addEventInBackThread(receivedCmds);
  }
}
