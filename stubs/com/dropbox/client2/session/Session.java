// Stand-in for the old Dropbox SDK (v1) types that BackupRestoreActivity.buildSession names; they only hold values.
package com.dropbox.client2.session;

public interface Session {
    enum AccessType {
        APP_FOLDER, DROPBOX
    }
}
