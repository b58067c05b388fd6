/*
 * Serves as the desktop base of the platform wrapper: it hands out the UI scheduler and the
 * logger, database, crypto, message, string and preference services, and schedules application
 * restarts. Class loading registers the BouncyCastle provider and sets the crypto policy. The
 * constructor then sets up the UI scheduler that getUIScheduler depends on. Most services are
 * created lazily on first request and kept in fields. The audio manager and preferences, however,
 * are built anew on each call. Subclasses supply the system, file storage, player factory, version
 * updater and reboot.
 */
package com.fm.desktop.common.wrappers.base;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.interfaces.IFileStorage;
import com.fm.core.interfaces.Preferences;
import com.fm.desktop.common.core.interfaces.PlatformTools;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.core.utils.UiSchedulerWrapper;
import com.fm.desktop.common.helpers.RestartHelper;
import com.fm.desktop.common.locale.PlatformStrings;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.desktop.common.wrappers.PlatformAudioManager;
import com.fm.desktop.common.wrappers.PlatformDebugLogger;
import com.fm.desktop.common.wrappers.PlatformPreferences;
import com.fm.desktop.common.wrappers.PlatformRSACryptoManager;
import com.fm.desktop.common.wrappers.PlatformSystemMessages;
import com.fm.desktop.common.wrappers.sqlite.SQLITEDatabaseHelperImpl;
import com.fm.lib.app.Provider;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.platform.Interfaces.AudioManagerWrapper;
import com.fm.lib.platform.Interfaces.CryptoManager;
import com.fm.lib.platform.Interfaces.DebugLogger;
import com.fm.lib.platform.Interfaces.IPlayerFactory;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.SQLITE;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.platform.interfaces.SystemMessages;
import com.fm.platform.wrappers.LocaleStringsBase;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.security.Security;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AbstractPlatformWrapper implements PlatformWrapper {

	private final static String TAG = AbstractPlatformWrapper.class.getSimpleName();
	public final static String LIBVLC = "LIBVLC";

	static{
		// Runs once at class load, before any instance exists, so crypto code reached through this
		// wrapper finds the BouncyCastle provider and the unlimited key-strength policy.
		Security.addProvider(new BouncyCastleProvider());
		Security.setProperty("crypto.policy", "unlimited");
	}

	private DebugLogger debugLogger = null;
	private SQLITE.SQLITEDatabaseHelper dbHelper = null;
	private CryptoManager cryptoManager = null;
	private SystemMessages systemMessages = null;
	private PlatformStrings platformStrings = null;

	public AbstractPlatformWrapper(boolean showGui) {
		// UiSchedulerWrapper must be initialized here, before getUIScheduler is called, with
		// showGui choosing how it is set up.
		UiSchedulerWrapper.init(showGui);
	}

	public Scheduler getUIScheduler() {
		return UiSchedulerWrapper.getInstance().getUIScheduler();
	}

	public AudioManagerWrapper getAudioManager() {
		return new PlatformAudioManager();
	}

	public Preferences getPreferences() {
		File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
		// Preferences live in a "preferences" path inside the application folder; each call
		// returns a new object over that same path.
		return new PlatformPreferences( appFolder + "/preferences" );
	}

	public DebugLogger getDebugLogger() {
		if( debugLogger == null ) {
			debugLogger = new PlatformDebugLogger();
		}
		return debugLogger;
	}

	public SQLITE.SQLITEDatabaseHelper getDatabaseHelper() {
		if( dbHelper == null ) {
			dbHelper = new SQLITEDatabaseHelperImpl();
		}
		return dbHelper;
	}

	public CryptoManager getCryptoManager() {
		if( cryptoManager == null ) {
			cryptoManager = new PlatformRSACryptoManager();
		}
		return cryptoManager;
	}

	public SystemMessages getSystemMessages() {
		if( systemMessages == null ) {
			systemMessages = new PlatformSystemMessages();
		}
		return systemMessages;
	}

	protected static IAppLogger getAppLogger(){
		return Provider.getAppLogger();
	}

	protected static BuildConfigHelper getBuildConfigHelper(){
		return BuildConfigHelper.getInstance();
	}

	/**
	 * The timer runs the restart on a new thread, off the caller's thread, delayRestart ms later.
	 */
	public void scheduleRestartApp(AppCloseSource appCloseSource, int delayRestart, CrashInfo crashInfo) {

		// Platform tools are fetched on the caller's thread, and the timer callback later uses
		// them for the Java path and console splitter.
		PlatformTools platformTools = PlatformProvider.getPlatformTools();
		Observable.timer(delayRestart, TimeUnit.MILLISECONDS, Schedulers.newThread())
				.observeOn(Schedulers.newThread())
				.subscribe((tick) ->

						RestartHelper.restartApplication(appCloseSource, () -> {
									// This callback only logs the delay; the restart itself is
									// done by RestartHelper with the crash info and launch
									// settings.
									getAppLogger().info(TAG, String.format("scheduleRestartApp(), delayRestart = %d", delayRestart));

									}
									,
									crashInfo, platformTools.getJavaPath(),
									platformTools.getConsoleSplitter()

							)

			);

	}

	public abstract void rebootSystem(AppCloseSource appCloseSource);

	public int getAvailableProcessors() {
		// Returns a fixed count of 2 whatever the hardware.
		return 2;
	}

	public LocaleStringsBase getStrings(){
		// Setup happens only on the first call. When the build wants a single language, the
		// default Locale is set first, so initStringsAndArrays loads strings for that language.
		// For example, a locale name "de" makes German the JVM default for the whole process.
		if( platformStrings == null ){
			platformStrings = PlatformStrings.getInstance();
			BuildConfigHelper buildConfigHelper = BuildConfigHelper.getInstance();
			if( buildConfigHelper.isNeedJustOneLanguage() ){
				Locale locale = new Locale(buildConfigHelper.getLocaleName());
				Locale.setDefault(locale);
			}
			platformStrings.initStringsAndArrays();
		}
		return platformStrings;
	}

	public abstract SystemWrapper getSystem();

	@Override
	public abstract IFileStorage getFileStorage();

	public abstract IPlayerFactory getPlayerFactory();

	public abstract AppVersionUpdater getAppVersionUpdater();

	public void generateFatalErrorToCrashCase2() {
		JavaFxUtilsIVWrapper.getInstance().generateFatalErrorToCrashCase2();
	}

	/**
	 * These file names are public for code elsewhere that handles the bundled libvlc archive and
	 * its version record.
	 */
	public static final String LIBVLC_ZIP_FILENAME = "libvlc.zip";
	public static final String VLC_VERSION_JSON_FILE_NAME = "vlc.version.json";
}
