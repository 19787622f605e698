// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.http;

/** Nothing goes over HTTP here: the client works on the local folder. */
public class OkHttp3Requestor {
    public OkHttp3Requestor(Object client) {
    }

    public static Object defaultOkHttpClient() {
        return new Object();
    }
}
