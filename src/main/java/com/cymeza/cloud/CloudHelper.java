package com.cymeza.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymeza.unity.UnityCallable;

/**
 * Key-value storage in the preferences file that UnityBackupAgent backs up. Initialization must
 * come before any other call.
 */
public final class CloudHelper {
    private static final String LOG_TAG = "UnityCymezaCloud";

    public static final String CLOUD_PREF_KEY = "cloud_pref_key";
    /**
     * One editor is shared by all setters. SetString, SetFloat, SetInt and DeleteKey are only
     * buffered until Save or DeleteAll commits them.
     */
    private static SharedPreferences.Editor _editor;
    private static Context _appContext;

    /**
     * Initialization context with needed name preferences
     * @param ctx application context
     */
    @UnityCallable
    public static void Initialization(Context ctx) {
        // Every other method uses this context, so calling them first fails.
        _appContext = ctx;
    }

    /**
     * Check if preference name is exist in file
     * @param key Preference key name
     * @return true if preference key name is exist
     */
    @UnityCallable
    public static boolean IsExist(String key) {
        Log.v(LOG_TAG, "isExist: " + key);

        SharedPreferences prefs = GetPreferences();
        return prefs.contains(key);
    }

    /**
     * Retrieve static saved parameter as string
     * @param key Key name of saved parameter
     * @return saved parameter
     */
    @UnityCallable
    public static String GetString(String key) {
        Log.v(LOG_TAG, "GetString: " + key);

        SharedPreferences prefs = GetPreferences();
        // A missing key gives "", the same as a stored empty string. Use IsExist to tell them
        // apart. Uncommitted sets are not seen here.
        return prefs.getString(key, "");
    }
    /**
     * Retrieve static saved parameter as float
     * @param key Key name of saved parameter
     * @return saved parameter
     */
    @UnityCallable
    public static float GetFloat(String key) {
        Log.v(LOG_TAG, "GetFloat: " + key);

        SharedPreferences prefs = GetPreferences();
        // A missing key gives 0, the same as a stored 0.
        return prefs.getFloat(key, 0);
    }

    /**
     * Retrieve static saved parameter as integer
     * @param key Key name of saved parameter
     * @return saved parameter
     */
    @UnityCallable
    public static int GetInt(String key) {
        Log.v(LOG_TAG, "GetInt: " + key);

        SharedPreferences prefs = GetPreferences();
        // A missing key gives 0, the same as a stored 0.
        return prefs.getInt(key, 0);
    }

    /**
     * Save parameter and their value to backup preference file as string
     * @param key Key name of saved parameter
     * @param value parameter for saving
     */
    @UnityCallable
    public static void SetString(String key, String value){
        Log.v(LOG_TAG, "SetString: " + key + " value: " + value);

        SharedPreferences.Editor editor = GetEditor();
        editor.putString(key, value);
    }

    /**
     * Save parameter and their value to backup preference file as float
     * @param key Key name of saved parameter
     * @param value parameter for saving
     */
    @UnityCallable
    public static void SetFloat(String key, float value){
        Log.v(LOG_TAG, "SetFloat: " + key + " value: " + value);

        SharedPreferences.Editor editor = GetEditor();
        editor.putFloat(key, value);
    }

    /**
     * Save parameter and their value to backup preference file as integer
     * @param key Key name of saved parameter
     * @param value parameter for saving
     */
    @UnityCallable
    public static void SetInt(String key, int value){
        Log.v(LOG_TAG, "SetInt: " + key + " value: " + value);

        SharedPreferences.Editor editor = GetEditor();
        editor.putInt(key, value);
    }

    /**
     * Delete all added parameters and save file
     */
    @UnityCallable
    public static void DeleteAll() {
        Log.v(LOG_TAG, "DeleteAll");

        SharedPreferences.Editor editor = GetEditor();
        // Commits at once. The editor applies clear before pending puts, so values set but not yet
        // saved survive the clear.
        editor.clear().commit();
    }


    /**
     * Delete single parameter from savings
     * @param key Key name of saved parameter
     */
    @UnityCallable
    public static void DeleteKey(String key) {
        Log.v(LOG_TAG, "DeleteKey: " + key);

        SharedPreferences.Editor editor = GetEditor();
        editor.remove(key);
    }

    /**
     * Saves all declared parameter in file and notifies the backup manager
     */
    @UnityCallable
    public static void Save() {
        Log.v(LOG_TAG, "Save");

        SharedPreferences.Editor editor = GetEditor();
        // The commit comes first so the backup sees the written file.
        editor.commit();

        UnityBackupAgent.pushBackup(_appContext);
    }

    /**
     * Get application shared preference object
     * @return application shared preference object
     */
    private static SharedPreferences GetPreferences() {
        return _appContext.getSharedPreferences(CLOUD_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Get shared preference Editor
     * @return shared preference Editor
     */
    private static SharedPreferences.Editor GetEditor() {
        if (_editor == null) {
            // Created lazily and kept, so buffered edits gather across calls until committed.
            _editor = GetPreferences().edit();
        }

        return _editor;
    }
}
