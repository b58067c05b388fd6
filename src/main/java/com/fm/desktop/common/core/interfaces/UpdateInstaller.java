/*
 * Installs an update file either normally or silently, returns a boolean and may throw; the file
 * parameter carries RxJava's NonNull annotation.
 */
package com.fm.desktop.common.core.interfaces;

import io.reactivex.annotations.NonNull;

import java.io.File;

public interface UpdateInstaller {

    boolean installUpdate(@NonNull File updateFile) throws Throwable;

    boolean silentInstallUpdate(@NonNull File updateFile) throws Throwable;

}
