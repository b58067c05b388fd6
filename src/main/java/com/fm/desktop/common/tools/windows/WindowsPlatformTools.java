/*
 * Windows implementation of PlatformTools. Its tray menu entry turns autostart on or off through
 * the Run key, using Registry. It also shows and hides stages, shows tray popups, installs updates
 * with msiexec, opens URLs and finds the javaw path. init first extracts bundled archives through
 * the temp folder into the application's DLL folder. It then re-extracts LIBVLC when the version
 * recorded beside it differs from the build's, and adds that folder to the JNA search path. The
 * tray message and update installer objects are built on first request and cached in instance
 * fields.
 */
package com.fm.desktop.common.tools.windows;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.core.interfaces.IMainStage;
import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.desktop.common.core.interfaces.PlatformTools;
import com.fm.desktop.common.core.interfaces.TrayMessages;
import com.fm.desktop.common.core.interfaces.UpdateInstaller;
import com.fm.desktop.common.helpers.MessageHelper;
import com.fm.desktop.common.helpers.RestartHelper;
import com.fm.desktop.common.helpers.TrayHelper;
import com.fm.desktop.common.helpers.WindowsCommandHelper;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.desktop.common.tools.windows.helpers.ProxyHelper;
import com.fm.jsonlib.JSONObject;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.JsonUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.platform.interfaces.SystemMessages;
import com.sun.jna.NativeLibrary;

import io.reactivex.annotations.NonNull;

import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.PopupMenu;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;

import javax.swing.JDialog;

import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil;

@SuppressWarnings ("Duplicates")
public class WindowsPlatformTools implements PlatformTools {
	private final static String TAG = WindowsPlatformTools.class.getSimpleName();

	private final static int MAX_TRY_COUNT_TO_DELETE_CSHARP_EXE = 3;

	// HKEY_CURRENT_USER
	private final static long HKEY = 2147483649L;
	private final static String RG_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	// Name of the value under the Run key; an empty string in it stands for autostart off.
	private final static String RG_VALUE_NAME = BuildConfigHelper.getInstance().getBrandName() + "Player";

	private final static String WINDOWS_FOLDER_IN_ASSETS = "windows";
	private final static String DLL_DIR_NAME = "DLL";
	private final static String DLL_ZIP_FILENAME = "dll.zip";
	private final static String ADI_C_SHARP_CONSOLE_ZIP_FILENAME = "adiCSharpConsole.zip";
	private final static String DLL_ZIP_FILENAME_IN_ASSETS = WINDOWS_FOLDER_IN_ASSETS + "/" + DLL_ZIP_FILENAME;
	private final static String ADI_C_SHARP_CONSOLE_ZIP_FILENAME_IN_ASSETS = WINDOWS_FOLDER_IN_ASSETS + "/" + ADI_C_SHARP_CONSOLE_ZIP_FILENAME;
	private final static String LIBVLC_ZIP_FILENAME_IN_ASSETS = WINDOWS_FOLDER_IN_ASSETS + "/" + "libvlc.zip";
	// %s takes the installer path inside quotes; /qb and /passive run msiexec with a basic UI and
	// no user prompts.
	private final static String INSTALL_PACKAGE_COMMAND = "msiexec.exe /i \"%s\" /qb /passive";
	private final static String VERSION_FIELD_JSON = "version";
	private TrayMessages trayMessages = null;
	private UpdateInstaller updateInstaller = null;
	private final static String JAVA_HOME = "java.home";
	private static final String BIN_JAVA = "\\bin\\javaw";
	private final static String CONSOLE_SPLITTER = "\"";

	@Override
	public String getConsoleSplitter() {
		return CONSOLE_SPLITTER;
	}

	@Override
	public String getJavaPath() {
		// Stays empty when path resolution throws, for example when the jar directory has no
		// grandparent.
		String result = "";
		try {
			// Takes the directory of the running jar, decodes only %20, and goes up two levels to
			// the app root. For "/C:/Player/app/lib/p.jar" the root is "/C:/Player", and
			// "/C:/Player/runtime" is used when it exists. Otherwise the path falls back to the
			// running JVM's java.home.
			String jarPath = WindowsPlatformTools.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
			jarPath = jarPath.replaceAll("%20", " ");
			File jarDir = new File(jarPath);

			File appRoot = jarDir.getParentFile().getParentFile();
			File jreRoot = new File(appRoot, "runtime");
			if (jreRoot.exists()) {
			    result = jreRoot.getAbsolutePath() + BIN_JAVA;
			} else {
				result = System.getProperty(JAVA_HOME) + BIN_JAVA;
			}
		}  catch (Throwable e) {
			getAppLogger().logError(TAG, "getJavaPath(): ", e);
		}

		return result;
	}

	@Override
	public PopupMenu addPropertiesPopupMenu(@NonNull PopupMenu menu) {
		try {
			Model<File> fmAutoStartBatModel = new Model<>(null);
			//если jar файл запущен не из под bat файла, получим null
			fmAutoStartBatModel.setObject(RestartHelper.findStartPlayerBatWhenJarFileIsRunning());

			CheckboxMenuItem item = new CheckboxMenuItem(
				AppManager.getInstance().getString(StringKeyFm.tray_app_run_on_system_start)
			);

			//1й раз нужно сгенерить инфо о нашей записи в реестре!
			//или почистить, если выбранна работа не тока из под jar
			boolean needToWriteInit = isNeedToWriteToRegistry();

			item.setState(needToWriteInit);
			// Writing the current state back at once replaces a stored path with the current bat
			// path, or with "" when unticked. If the bat is null while ticked, "" is written, so
			// the next start shows the box unticked.
			writeAutoStartCmdIfNeed(fmAutoStartBatModel.getObject(), needToWriteInit);

			// The AWT menu event is handed to the JavaFX thread; ticking writes the bat path and
			// unticking writes "".
			item.addItemListener(ev -> Platform.runLater(() -> {
				boolean needToWrite = ev.getStateChange() == ItemEvent.SELECTED;
				writeAutoStartCmdIfNeed(
					fmAutoStartBatModel.getObject(), needToWrite);
			}));
			menu.add(item);
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
		return menu;
	}

	// A null or empty value means autostart is off; any other string counts as on.
	protected boolean isNeedToWriteToRegistry() throws Throwable {
		boolean needToWrite = false;
		String valueRg = Registry.readString(HKEY, RG_KEY, RG_VALUE_NAME);
		if (!StringUtils.isEmpty(valueRg)) {
			needToWrite = true;
		}
		return needToWrite;
	}

	protected void writeAutoStartCmdIfNeed(File fmAutoStartBat, boolean needToWrite) {
		try {
			String absolutePath = "";
			if (fmAutoStartBat != null) {
				absolutePath = fmAutoStartBat.getAbsolutePath();
			}
			// Turning autostart off writes an empty string instead of deleting the value, which
			// isNeedToWriteToRegistry then reads as off.
			String value = needToWrite ? absolutePath : "";
			Registry.writeStringValue(HKEY, RG_KEY, RG_VALUE_NAME, value);
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	protected TrayHelper getTrayHelper() {
		return TrayHelper.getInstance();
	}

	@Override
	public void showForm(IStage stage) throws Throwable {
		// Must run on the visual thread; a null stage does nothing.
		ThreadType.checkVisualThread();

		if (stage != null) {
			// A main stage gets back the position and size it had before it was hidden to the
			// tray, and this must happen before show().
			if (stage instanceof IMainStage) {
				IMainStage iMainStage = (IMainStage) stage;
				Rectangle2D savedCoordsFtSize = getTrayHelper()
					.getMainOrLimitedStageCoordsBeforeHideToTray();
				iMainStage.applyCoordsFtSize(savedCoordsFtSize);
			}

			stage.show();
			stage.toFront();
		}
	}

	@Override
	public void hideForm(IStage stage) throws Throwable {
		ThreadType.checkVisualThread();

		if (stage != null) {
			stage.hide();
		}
	}

	@Override
	public TrayMessages getTrayMessages() {
		// Built once and reused.
		if (trayMessages == null) {
			trayMessages = new TrayMessages() {
				@Override
				public void showPlatformTrayMessage(String message, SystemMessages.MessageType messageType, long delayMillis) {
					JDialog dialog = MessageHelper.createTrayMessageDialog(message, messageType);
					// Right edge sits on the screen's right edge, and the bottom is one
					// dialog-height above the screen bottom. With a 1080 screen and a 100 dialog,
					// y is 880.
					dialog.setLocation(MessageHelper.getScreenWidth() - dialog.getWidth(), MessageHelper.getScreenHeight() - 2 * dialog.getHeight());
					MessageHelper.showTrayMessage(dialog, delayMillis);
				}
			};
		}
		return trayMessages;
	}

	@Override
	public UpdateInstaller getUpdateInstaller() {
		if (updateInstaller == null) {
			updateInstaller = new UpdateInstaller() {
				@Override
				public boolean installUpdate(@NonNull File file) throws Throwable {
					// Must run off the visual thread because execute runs the installer command.
					ThreadType.checkNoVisualThread();
					try {
						String cmd = String.format(INSTALL_PACKAGE_COMMAND, file.getAbsolutePath());
						WindowsCommandHelper commandHelper = new WindowsCommandHelper();
						commandHelper.execute(cmd);
					} catch (Exception e) {
						getAppLogger().logError(TAG, String.format("installUpdate(%s) caused error", file.getAbsolutePath()), e);
						// Returns true once execute returns without an exception; a failure is
						// logged and reported as false.
						return false;
					}
					return true;
				}
				@Override
				public boolean silentInstallUpdate(File file) throws Throwable {
					// Always logs and returns false.
					ThreadType.checkNoVisualThread();
					getAppLogger().logError(TAG, String.format("functionality \"silentInstallUpdate\" not implemented on windows"), null);
					return false;
				}
			};
		}
		return updateInstaller;
	}

	@Override
	public String getUpdateObjectIdent() {
		return BuildConfigHelper.getInstance().getUpdateObjectIdent();
	}

	@Override
	public void init() {
		// The DLL folder is prepared first, then LIBVLC is checked and registered.
		prepareDll();

		checkInitVLC();
	}

    @Override
    public void proxyAutoConfig() {
        ProxyHelper.proxyAutoConfig();
    }

    @Override
	public void openUrl(String url) {
		Desktop desktop = Desktop.getDesktop();
		try {
			desktop.browse(new URI(url));
		} catch (IOException | URISyntaxException e) {
			getAppLogger().logError(TAG, String.format("openUrl(%s) caused error", url), e);
		}
	}

	/**
	 * В этой папке находится папка LIBVLC, довабить в нее нечего не надо
	 *
	 * @return Путь к папке LIBVLC, без последнего слеша
	 */
	@Override
	public Path getFullPathToLibVlc() {

		// Resolved from the same application folder as getDllFolderPath, so DLL and LIBVLC are
		// sibling folders.
		File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();

		File libvlcRoot = new File(appFolder, "LIBVLC");
		return libvlcRoot.toPath();
	}

	private void prepareDll() {

		// The old DLL set runs first and creates the DLL folder on first launch; the audio-info
		// exe is then unzipped into it.
		prepareOldAudioInfoDllAsSafe();

		//Audio Device Info
		prepareAudioInfoExeAsSafe();
	}

	private void prepareAudioInfoExeAsSafe() {
		// Sets the character set JNA uses for native strings.
		System.setProperty("jna.encoding", "Cp1251");
		try {
			// Runs on every start: the archive is copied from assets to the temp folder and then
			// unzipped over the DLL folder.
			final File platformDllRoot = new File(getDllFolderPath());

			Provider.getPlatformWrapper().getFileStorage()
				.copyFilesFromAssets(getAppLogger(), ADI_C_SHARP_CONSOLE_ZIP_FILENAME_IN_ASSETS, Config.getTempFolder());

			File dllZipFile = new File(Config.getTempFolder(), ADI_C_SHARP_CONSOLE_ZIP_FILENAME);

			final String exeToDelete = platformDllRoot.toPath().resolve("adiCSharpConsole.exe").toString();
			// The old exe is removed first, with up to three attempts, so the unzip can put the
			// new one in place. Errors at any step are logged and do not stop init.
			getFilesUtilsAll().deleteWithMaxTryCount(getAppLogger(), exeToDelete, MAX_TRY_COUNT_TO_DELETE_CSHARP_EXE);

			FilesUtilsAll.getInstance().unzipFile(dllZipFile, platformDllRoot);
		} catch (Throwable e) {
            getAppLogger().logError(TAG, "prepareAudioInfoExeAsSafe() - error while updating dll folder: ", e);
        }
	}

	private void prepareOldAudioInfoDllAsSafe() {
		System.setProperty("jna.encoding", "Cp1251");
		final File platformDllRoot = new File(getDllFolderPath());
		try {
			// Only extracts when the DLL folder is absent, so after the first launch this step
			// does nothing.
			if (platformDllRoot.exists()) {
				return;
			}

			Provider.getPlatformWrapper().getFileStorage()
				.copyFilesFromAssets(getAppLogger(), DLL_ZIP_FILENAME_IN_ASSETS, Config.getTempFolder());

			File dllZipFile = new File(Config.getTempFolder(), DLL_ZIP_FILENAME);

			FilesUtilsAll.getInstance().unzipFile(dllZipFile, platformDllRoot);
		} catch (Throwable e) {
            getAppLogger().logError(TAG, "prepareOldAudioInfoDllAsSafe() - error while updating dll folder: ", e);
        }
	}

	public static String getDllFolderPath() {
		File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
		// Joined with a Windows backslash, with no trailing separator.
		return appFolder + "\\" + DLL_DIR_NAME;
	}

	private void checkInitVLC() {

		boolean canInitVlcDlls = false;
		File libvlcRoot = getFullPathToLibVlc().toFile();
		try {
			// LIBVLC is re-extracted only when its version file is missing or does not match the
			// build's VLC version.
			boolean needToUpdateVlcDlls = isNeedToUpdateVlcDll(libvlcRoot);

			if (needToUpdateVlcDlls) {
				//Unzip файлов из библиотеки VLC
				Provider.getPlatformWrapper().getFileStorage()
					.copyFilesFromAssets(getAppLogger(), LIBVLC_ZIP_FILENAME_IN_ASSETS, Config.getTempFolder());
				File libvlcZipFile = new File(Config.getTempFolder(), "libvlc.zip");

				try {
					// The whole LIBVLC folder is removed before unzipping, so no files from the
					// previous version remain.
					getFilesUtilsAll()
						.deleteDirsWithContent(getAppLogger(), new String[]{libvlcRoot.getAbsolutePath()});
					FilesUtilsAll.getInstance().unzipFile(libvlcZipFile, libvlcRoot);
				} catch (Throwable e) {
					getAppLogger().logError(TAG, "checkInitVLC() - unpack LIBVLC archive files failed", e);
					// Rethrown so the outer catch skips setting canInitVlcDlls, and the search
					// path is then not registered.
					throw e;
				}
			}

			canInitVlcDlls = true;
		} catch (Throwable e) {
			getAppLogger().logError(TAG, "checkInitVLC() - error while updating LIBVLC folder: ", e);
		} finally {
			// Registration happens only after a successful check or extraction. An exception from
			// initVLC here leaves checkInitVLC and init.
			if (canInitVlcDlls) {
				initVLC(libvlcRoot.getAbsolutePath());
			}
		}
	}

	private boolean isNeedToUpdateVlcDll(File libvlcRoot) {
		boolean needToUpdate = false;

		Path fullPath = libvlcRoot.toPath().resolve("vlc.version.json");

		// A missing vlc.version.json, as on first launch, always forces extraction.
		boolean vlcVersionExists = fullPath.toFile().exists();
		if (!vlcVersionExists) {
			needToUpdate = true;
		} else {
			String line = getFilesUtilsAll().getFileAsString(getAppLogger(), fullPath.toFile());
			JSONObject jsonObject = getJsonUtils().createJSONObjectByStrAsSafe(line, getAppLogger());
			// The "version" field of the JSON file is compared, null-safe, with the build's VLC
			// version. File "A" against build "B" forces an update, and a null read only matches a
			// null build version.
			String version = (String) getJsonUtils().getValueFromJsonByNameForClass(jsonObject, VERSION_FIELD_JSON, String.class);
			final boolean equalsVersions = ObjectUtils.nullSafeEquals(BuildConfigHelper.getInstance().getVlcVersion(), version);
			if (!equalsVersions) {
				needToUpdate = true;
			}
		}

		return needToUpdate;
	}

	protected JsonUtils getJsonUtils() {
		return JsonUtils.getInstance();
	}

	protected static IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}

	private static void initVLC(String vlcPath) {
		File vlcDirectory = new File(vlcPath);
		if(vlcDirectory.exists()) {
			// Registers the folder under libvlc's platform library name, so JNA looks there when
			// it loads libvlc.
			NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcPath);
		} else {
			// A missing folder is logged and thrown as a RuntimeException.
			RuntimeException e = new RuntimeException(String.format("initVLC(): wrong path to libVlc: %s", vlcPath));
			getAppLogger().logError(TAG, "", e);
			throw e;
		}
	}

	protected FilesUtilsAll getFilesUtilsAll() {
		return FilesUtilsAll.getInstance();
	}
}
