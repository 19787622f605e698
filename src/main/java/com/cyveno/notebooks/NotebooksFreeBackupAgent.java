/*
 * Backs up and restores a preferences file and the notebooks database through Android's key-value
 * backup, each under its own key. onCreate registers the two helpers, and onBackup and onRestore
 * run them while holding NotesGridActivity.sDataLock. Any code that also synchronizes on that lock
 * therefore cannot touch the files while they are being copied.
 */
package com.cyveno.notebooks;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class NotebooksFreeBackupAgent extends BackupAgentHelper{

    static final String TAG = "NotebooksFreeBackupAgent";

    static final String DB_FILE = "notebooks";
    static final String PREFS = "com.cyveno.notebooks_preferences.xml";

    static final String DB_BACKUP_KEY = "databases";
    static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY,prefsHelper);

        // FileBackupHelper resolves names against the app's files directory, so "../databases/"
        // reaches the sibling databases directory and the notebooks database file there.
        FileBackupHelper fbHelper = new FileBackupHelper(this,"../databases/" + DB_FILE);

        addHelper(DB_BACKUP_KEY,fbHelper);
        Log.d(TAG,"onCreate");
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper performs backup
        synchronized (NotesGridActivity.sDataLock) {
            super.onBackup(oldState, data, newState);
        }

        Log.d(TAG,"onBackup");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper restores the file
        synchronized (NotesGridActivity.sDataLock) {
            // Restored entries are routed to helpers by their key prefix, so the keys registered
            // in onCreate must stay the same as those used when the backup was written.
            super.onRestore(data, appVersionCode, newState);
        }
        Log.d(TAG,"onRestore");
    }

}
//-------------------------------------------------------------------------------------
// END OF FILE
//-------------------------------------------------------------------------------------
