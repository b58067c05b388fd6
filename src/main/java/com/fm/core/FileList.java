package com.fm.core;

import java.io.File;
import java.util.ArrayList;

/**
 * A list of folders or files.
 */
public class FileList extends ArrayList<File> {
}
