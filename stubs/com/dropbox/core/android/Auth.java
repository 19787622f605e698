// Stand-in for the Dropbox sign-in (no Dropbox account can be reached here): startOAuth2PKCE signs
// in at once and opens AuthActivity, which closes straight away so that the caller resumes, as after
// the real sign-in; the token, refresh token and expiry are then handed back.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.UUID;

public class Auth {
    static final long TOKEN_LIFETIME = 4 * 60 * 60 * 1000L;
    private static DbxCredential sCredential;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config) {
        sCredential = new DbxCredential(UUID.randomUUID().toString(),
                System.currentTimeMillis() + TOKEN_LIFETIME, UUID.randomUUID().toString(), appKey);
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getOAuth2Token() {
        return sCredential == null ? null : sCredential.getAccessToken();
    }

    public static DbxCredential getDbxCredential() {
        return sCredential;
    }
}
