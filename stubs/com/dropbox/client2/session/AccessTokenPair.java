// Stand-in for the old Dropbox SDK (v1) types that BackupRestoreActivity.buildSession names; they only hold values.
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key, secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
