// Stand-in for the Google Drive client. Drive cannot be reached from here, so the client keeps each
// account's app-data files (id, name, content) in a folder on this machine (system property
// drive.stub.dir, default ${java.io.tmpdir}/drive-stub) and lists, creates, updates, downloads and
// deletes them there.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent mIntent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
