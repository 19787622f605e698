// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.v2.files;

public class Metadata {
    private final String mName, mPathLower;

    public Metadata(String name, String pathLower) {
        mName = name;
        mPathLower = pathLower;
    }

    public String getName() {
        return mName;
    }

    public String getPathLower() {
        return mPathLower;
    }
}
