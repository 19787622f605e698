// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {
    private final String mClientIdentifier;

    DbxRequestConfig(String clientIdentifier) {
        mClientIdentifier = clientIdentifier;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static class Builder {
        private final String mClientIdentifier;

        Builder(String clientIdentifier) {
            mClientIdentifier = clientIdentifier;
        }

        public Builder withHttpRequestor(OkHttp3Requestor requestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(mClientIdentifier);
        }
    }
}
