package com.fm.core;

/**
 * An alert shown in the main window's alert list.
 */
public class Alert {
}
