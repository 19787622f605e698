// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> mEntries;

    public ListFolderResult(List<Metadata> entries) {
        mEntries = entries;
    }

    public List<Metadata> getEntries() {
        return mEntries;
    }
}
