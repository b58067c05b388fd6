/*
 * Puts an icon with a popup menu into the system tray on systems other than Mac or Unix, and
 * routes clicks to reopening the player window for the current design version. A single lazily
 * created instance holds the tray, the icon and one show-window listener, which the icon and the
 * "show" menu item share. That listener ignores further clicks while a show runs in the
 * background. Tray messages are shown on the Swing event thread and fall back to a platform
 * message if the AWT call fails. A static service flag, which must be set before use, suppresses
 * the icon and the messages.
 */
package com.fm.desktop.common.helpers;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.controllers.SecondScreenFormController;
import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.providers.DesktopProvider;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DesignVersion;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.platform.interfaces.SystemMessages;

import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.geometry.Rectangle2D;

import javax.swing.SwingUtilities;

public class TrayHelper {

    private static final String TAG = TrayHelper.class.getSimpleName();

    private static volatile TrayHelper instance = null;
    /**
     * Static and read by addTrayIcon and showMessageAsSafe; it has to be set before addTrayIcon to
     * keep the icon out of the tray.
     */
    private static boolean isService = false;

    private SystemTray tray = null;
    private TrayIcon trayIcon = null;
    private ActionListener showStageActionListener = null;
    /**
     * Empty rectangle at the origin until saveStageCoordsBeforeHideToTray runs; written on the
     * main thread and read from any thread.
     */
    private volatile Rectangle2D mainOrLimitedStageCoordsBeforeHideToTray = new Rectangle2D(0, 0, 0, 0);

    private TrayHelper() {
        // One listener is created so the icon and the menu item share a single click guard.
        showStageActionListener = createShowStageActionListener();
    }

    public static TrayHelper getInstance() {
        if (instance == null) {
            instance = new TrayHelper();
        }
        return instance;
    }

    public static boolean isTraySupported() {
        boolean traySupported = false;
        // Initialises the AWT toolkit before the tray support query.
        Toolkit.getDefaultToolkit();
        traySupported = SystemTray.isSupported();
        // Mac and Unix always report no tray, whatever SystemTray says.
        if (OSValidator.getInstance().isMacOrUnixAndNotAndroid()){
            traySupported = false;
        }
        return traySupported;
    }

    /**
     * Every failure, including the tray refusing the icon, is only logged; the popup is attached
     * before the icon is added.
     */
    public void addTrayIcon() {
        try {
            if (isService) return;
            Toolkit.getDefaultToolkit();
            if (!isTraySupported()) return;

            tray = SystemTray.getSystemTray();

            trayIcon = new TrayIcon(getTrayImage(tray));
            trayIcon.setToolTip(BuildConfigHelper.getInstance().getBrandName());
            trayIcon.addActionListener(showStageActionListener);

            PopupMenu popup = createPopupMenu();
            trayIcon.setPopupMenu(popup);
            tray.add(trayIcon);
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "addAppToTray() - unable to init system tray: ", e);
        }
    }

    protected ActionListener createShowStageActionListener() {
        return new ActionListener() {
            // Per-listener guard: a click clears it and the background task's finally block sets
            // it again, so repeated clicks during a show are dropped.
            private volatile boolean enableToClick = true;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (enableToClick) {
                    enableToClick = false;
                    AsyncRXTask.doInBackgroundAsSafe(() -> {
                        try {
                            TrayHelper.this.showStageInBackThread();
                        } catch (Throwable ex) {
                            throw ex;
                        } finally {
                            enableToClick = true;
                        }
                    });
                }
            }
        };
    }

    private Image getTrayImage(SystemTray tray) throws Throwable {
        // Requests the bundled icon at the size the tray reports.
        return ResourceHelper.getInstance().getImageFromResource(tray.getTrayIconSize(), "app_icon_40x40.png");
    }

    /**
     * Does nothing in service mode, and nothing is displayed while no icon has been added.
     */
    public void showMessageAsSafe(String message) {
        try {

            if (!isService) {
                showTrayMessage(BuildConfigHelper.getInstance().getBrandName(), message, TrayIcon.MessageType.NONE);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    private void showTrayMessage(String caption, String message, TrayIcon.MessageType messageType) {
        // Runs on the Swing event thread; a missing icon means no message.
        SwingUtilities.invokeLater(() -> {
            try {
                if (trayIcon != null) {
                    trayIcon.displayMessage(caption, message, messageType);
                }
            } catch (Throwable ex) {
                // On failure the requested text is replaced by the default minimise-to-tray text,
                // shown through the platform tools with 8000L as the last argument.
                PlatformProvider.getPlatformTools().getTrayMessages()
                        .showPlatformTrayMessage(
                        AppManager.getInstance().getString(StringKeyFm.default_minimize_to_tray_message),
                        SystemMessages.MessageType.NONE, 8000L);

                getAppLogger().logError(TAG, "Error show standart trayMessage: " + ex.getMessage(), ex);
            }
        });
    }

    private PopupMenu createPopupMenu() {
        MenuItem openItem = new MenuItem(AppManager.getInstance().getString(StringKeyFm.tray_menu_show_player_caption));
        openItem.addActionListener(showStageActionListener);

        // Font.decode(null) yields the default dialog font, made bold so the show item stands out.
        Font defaultFont = Font.decode(null);
        Font boldFont = defaultFont.deriveFont(Font.BOLD);
        openItem.setFont(boldFont);

        MenuItem ssItem = new MenuItem(AppManager.getInstance().getString(
                StringKeyFm.tray_menu_show_ss_caption));
        // Opens the second-screen link on the main thread and waits for that task before
        // returning.
        ssItem.addActionListener((ev)-> getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            getJavaFxUtilsIV().openHyperlink(SecondScreenFormController.SECOND_SCREEN_URL);
        }));

        MenuItem exitItem = new MenuItem(AppManager.getInstance().getString(
                StringKeyFm.tray_menu_exit_caption));
        exitItem.addActionListener((ev)->closeApplication());

        PopupMenu popup = new PopupMenu();
        popup.add(openItem);

        popup.addSeparator();

        // The platform tools may return a different menu, so the returned one is kept and
        // extended.
        popup = PlatformProvider.getPlatformTools().addPropertiesPopupMenu(popup);

        DesignVersion designVersion = BuildConfigHelper.getInstance()
                .getDesignVersion();
        // The second-screen item is left out for the no-net-clients design; exit always comes
        // last.
        if (designVersion != DesignVersion.NO_NET_CLIENTS){
            popup.add(ssItem);
        }

        popup.add(exitItem);

        return popup;
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV(){ return JavaFxUtilsIVWrapper.getInstance();}

    protected IMain getIMain() {
        return DesktopProvider.getMainWrapper();
    }

    private void showStageInBackThread() throws Throwable {
        // Must run off the visual thread; each known design version shows its own window, and any
        // other version does nothing.
        ThreadType.checkNoVisualThread();

        DesignVersion designVersion = BuildConfigHelper.getInstance()
                .getDesignVersion();
        if (designVersion == DesignVersion.NO_NET_CLIENTS) {
            getIMain().getINoNetClientsDesignProvider()
                    .showStageFromTrayInBackThread();
        } else if (designVersion == DesignVersion.NET_CLIENTS) {
            getIMain().getINetClientsDesignProvider()
                    .showStageFromTrayInBackThread();
        } else if (designVersion == DesignVersion.SIMPLE_DESIGN_1) {
            getIMain().getISimpleDesign1Provider().showStageFromTrayInBackThread();
        }
    }

    private void closeApplication() {
        try {
            // The icon is removed first so it does not remain in the tray; if the close request
            // throws, the process exits with status 0.
            removeTrayIcon();

            AppManager.getInstance().closeApplicationWithState0(AppCloseSource.trayHelper_closeApplication,
                    0);
        } catch (Throwable e) {
            System.exit(0);
        }
    }

    private void removeTrayIcon() {
        if (tray != null && trayIcon != null) {
            tray.remove(trayIcon);
        }
    }

    public static void setIsService(boolean isService) {
        TrayHelper.isService = isService;
    }

    public void saveStageCoordsBeforeHideToTray(IStage stage) {
        // Runs on the main thread and waits. Position comes from the given stage but size from the
        // main stage, with zero size when there is none; a null stage keeps the previous value.
        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            if (stage != null) {
                double x = stage.getX();
                double y = stage.getY();
                   IStage mainStage = getIMain().getIMainStage();
                    if (mainStage == null) {

                        mainOrLimitedStageCoordsBeforeHideToTray = new Rectangle2D(x, y,
                                0, 0);
                    } else {
                        mainOrLimitedStageCoordsBeforeHideToTray = new Rectangle2D(x, y,
                                mainStage.getWidth(), mainStage.getHeight());
                    }
            }
        });

    }
    public Rectangle2D getMainOrLimitedStageCoordsBeforeHideToTray(){
        return mainOrLimitedStageCoordsBeforeHideToTray;
    }
    private void restoreMainStage() throws Throwable {
        // Nothing happens without a main stage; otherwise it is de-iconified and then shown
        // through the platform tools.
        IStage stage = getIMain().getIMainStage();
        if (stage != null) {
            stage.setIconified(false);
            PlatformProvider.getPlatformTools().showForm(stage);
        }
    }
}
