// Stand-in for the Google Drive client. Drive cannot be reached from here, so the client keeps each
// account's app-data files (id, name, content) in a folder on this machine (system property
// drive.stub.dir, default ${java.io.tmpdir}/drive-stub) and lists, creates, updates, downloads and
// deletes them there.
package com.google.api.client.extensions.android.http;

/** Nothing goes over HTTP here: the client works on the local folder. */
public class AndroidHttp {
    public static Object newCompatibleTransport() {
        return new Object();
    }
}
