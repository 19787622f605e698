// Stand-in for the old Dropbox SDK (v1) types that BackupRestoreActivity.buildSession names; they only hold values.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private final AppKeyPair mAppKeyPair;
    private final AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        mAppKeyPair = appKeyPair;
        mAccessTokenPair = accessTokenPair;
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        this(appKeyPair, type, null);
    }
}
