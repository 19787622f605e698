// Stand-in for Google sign-in (no Google account service here): the account chooser is the
// platform's, whose result carries AccountManager.KEY_ACCOUNT_NAME; the chosen name is kept.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class GoogleAccountCredential {
    private String mAccountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        mAccountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return mAccountName;
    }
}
