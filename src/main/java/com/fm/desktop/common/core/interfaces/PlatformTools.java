/*
 * Per-platform services: tray messages, update installation, a console splitter, the Java and
 * libvlc paths, an AWT popup menu hook, showing and hiding forms, proxy setup and opening URLs.
 */
package com.fm.desktop.common.core.interfaces;

import java.awt.PopupMenu;
import java.nio.file.Path;

public interface PlatformTools {

    TrayMessages getTrayMessages();

    UpdateInstaller getUpdateInstaller();

    String getUpdateObjectIdent();

    String getConsoleSplitter();

    String getJavaPath();

    PopupMenu addPropertiesPopupMenu(PopupMenu popupMenu);

    void showForm(IStage iStage) throws Throwable;

    void hideForm(IStage iStage) throws Throwable;

    void init();

    void proxyAutoConfig();

    void openUrl(String url);

    Path getFullPathToLibVlc();

}
