// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class DeleteErrorException extends DbxException {
    public DeleteErrorException(String message) {
        super(message);
    }
}
