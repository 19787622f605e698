// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.oauth;

public class DbxRefreshResult {
    private final String mAccessToken;
    private final long mExpiresAt;

    public DbxRefreshResult(String accessToken, long expiresAt) {
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpiresAt() {
        return mExpiresAt;
    }
}
