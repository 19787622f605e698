// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.oauth;

public class DbxCredential {
    private final String mAccessToken, mRefreshToken, mAppKey;
    private final Long mExpiresAt;

    public DbxCredential(String accessToken, Long expiresAt, String refreshToken, String appKey) {
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
        mRefreshToken = refreshToken;
        mAppKey = appKey;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Long getExpiresAt() {
        return mExpiresAt;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
