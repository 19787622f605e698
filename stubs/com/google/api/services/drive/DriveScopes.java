// Stand-in for the Google Drive client. Drive cannot be reached from here, so the client keeps each
// account's app-data files (id, name, content) in a folder on this machine (system property
// drive.stub.dir, default ${java.io.tmpdir}/drive-stub) and lists, creates, updates, downloads and
// deletes them there.
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
}
