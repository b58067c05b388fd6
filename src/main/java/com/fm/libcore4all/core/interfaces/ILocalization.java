package com.fm.libcore4all.core.interfaces;

/**
 * Marker type of the localized string table.
 */
public interface ILocalization {
}
