package com.cymeza.cloud;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.util.Log;

public class UnityBackupAgent  extends BackupAgentHelper {
    private static final String LOG_TAG = "UnityCymezaCloud";

    /**
     * Identifies this data set in the backup. Changing it means existing backups are no longer
     * restored under it.
     */
    private static final String PREFS_BACKUP_KEY = "unity_cloud_prefs";     // knows about stuff we backup by its key

    /**
     * Callback created android BackupAgent
     */
    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "Adding backupAgent");

        // Must name the same file that CloudHelper writes. Renaming either side stops that data
        // from being backed up.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, CloudHelper.CLOUD_PREF_KEY);
        this.addHelper(PREFS_BACKUP_KEY, helper);
    }

    /**
     * Pushes preference changes to cloud backup
     * @param ctx application context for getting BackupManager object
     */
    public static void pushBackup(Context ctx) {
        Log.v(LOG_TAG, "BackupManager.dataChanged");

        BackupManager bm = new BackupManager(ctx);
        // This only marks the data as changed. The backup itself is run later by the system.
        bm.dataChanged();
    }
}
