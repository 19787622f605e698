// Stand-in for the old Dropbox SDK (v1) types that BackupRestoreActivity.buildSession names; they only hold values.
package com.dropbox.client2;

public class DropboxAPI {
    public interface UploadRequest {
    }
}
