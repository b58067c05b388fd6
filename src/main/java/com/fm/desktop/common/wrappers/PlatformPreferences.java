/*
 * Stores typed preferences as JSON in the file at the given path. The constructor loads the whole
 * object into memory once, creating an empty file if there is none. The get methods read from
 * memory and return the default for keys reported as null. Each put changes the in-memory object,
 * then serializes all of it and overwrites the file. A failed load falls back to an empty object,
 * but a failed save throws a RuntimeException.
 */
package com.fm.desktop.common.wrappers;

import com.fm.core.interfaces.Preferences;
import com.fm.jsonlib.JSONObject;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Preferences kept in a JSONObject that is stored as JSON text in a file.
 * Every change is written back to the file at once.
 */
public class PlatformPreferences implements Preferences{
    /**
     * A path that is not absolute is resolved by File against the working directory.
     */
    private final String PREFERENCES_FILE_NAME;
    /**
     * Every path through loadPreferences assigns this, including the catch, so the get and put
     * methods find it set after construction.
     */
    private JSONObject preferences = null;

    public PlatformPreferences(String preferencesFileName){
        PREFERENCES_FILE_NAME = preferencesFileName;
        loadPreferences();
    }

    public String getString(String section, String defaultValue) {
        if(preferences.isNull(section)){
            return defaultValue;
        } else {
            return preferences.getString(section);
        }
    }

    public void putString(String section, String value){
        // The in-memory value changes before the save, so if the save throws, memory and file no
        // longer match.
        preferences.put(section, value);
        savePreferences();
    }

    public boolean getBoolean(String section, boolean defaultValue){
        if(preferences.isNull(section)){
            return defaultValue;
        } else {
            return preferences.getBoolean(section);
        }
    }

    public void putBoolean(String section, boolean value){
        preferences.put(section, value);
        savePreferences();
    }

    public long getLong(String section, long defaultValue) {
        if(preferences.isNull(section)){
            return defaultValue;
        } else {
            return preferences.getLong(section);
        }
    }

    public void putLong(String section, long value){
        preferences.put(section, value);
        savePreferences();
    }

    private void loadPreferences(){
        //if preferences do not exist, they need to be created first
        try  {
            File prefsFile = new File(PREFERENCES_FILE_NAME);
            if(! prefsFile.exists()){
                // Creating the file here means a first run with no file finds zero length below
                // and starts empty.
                prefsFile.createNewFile();
            }

            // A zero-length file gives an empty object rather than an attempt to parse empty text.
            if(prefsFile.length() == 0){
                preferences = new JSONObject();
            } else {
                StringBuilder json = new StringBuilder();
                // Lines are joined with no separator. JSON newlines outside strings are only
                // whitespace, and savePreferences writes a single line anyway.
                List<String> lines = Files.readAllLines(Paths.get(PREFERENCES_FILE_NAME), StandardCharsets.UTF_8);
                for (String line : lines) {
                    json.append(line);
                }

                preferences = new JSONObject(json.toString());
            }
        } catch (Exception e){
            getAppLogger().logError(PlatformPreferences.class.getSimpleName(), "loadPreferences(): " + e.getMessage(), e);
            preferences = new JSONObject();
        }
    }



    protected static IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    private void savePreferences(){
        String json = preferences.toString();
        // false truncates the file instead of appending to it, and try-with-resources closes the
        // writer even when write throws.
        try (FileWriter f = new FileWriter(PREFERENCES_FILE_NAME, false)) {
            f.write(json);
        } catch (IOException e) {
            // An IOException reaches the caller of the put method as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
