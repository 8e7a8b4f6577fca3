/*
 * Backs up and restores the app's shared preferences file through Android's backup framework. It
 * registers one SharedPreferencesBackupHelper when the agent is created, and the other callbacks
 * only log and defer to the base class.
 */
package com.lorlalor.radyokulesi;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.lorlalor.radyokulesi.manager.LocalDataManager;

public class RKPrefsBackupAgent extends BackupAgentHelper {
    static final String prefsName = LocalDataManager.getPreferencesName();
    /**
     * The helper's key is prefs_ followed by the default brand, so it changes if that brand
     * changes.
     */
    static final String backupKey = "prefs_" + CategoryDefaults.defaultBrand;

    @Override // android.app.backup.BackupAgent
    public void onCreate() {
        AppUtils.logDebug("[BACKUPAGENT] Creating backup agent");
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, prefsName);
        addHelper(backupKey, helper);
    }

    @Override // android.app.backup.BackupAgent
    public void onDestroy() {
        AppUtils.logDebug("[BACKUPAGENT] Destroying backup agent");
        super.onDestroy();
    }

    @Override // android.app.backup.BackupAgent
    public void onRestoreFinished() {
        AppUtils.logDebug("[BACKUPAGENT] onRestoreFinished.");
        super.onRestoreFinished();
    }
}
