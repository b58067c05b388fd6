package com.fm.core;

/**
 * A status line shown in the main window's status list.
 */
public class MainViewStatusInfo {
}
