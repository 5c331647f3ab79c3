package com.google.android.gms.auth.api.signin;

import android.util.Base64;

/**
 * Stand-in for a signed-in Google account (a sign-in service: not rebuilt). Its id token, made only
 * when a server client id was requested, names that client and the account.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String serverClientId) {
        this.email = email;
        this.idToken = serverClientId == null ? null
                : Base64.encodeToString((serverClientId + ":" + email).getBytes(), Base64.NO_WRAP);
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
