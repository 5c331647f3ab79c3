package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Stand-in for Google sign-in (a sign-in service: not rebuilt). The sign-in screen answers with the
 * chosen account's name, or with none when cancelled, perhaps with an error message.
 */
public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String message = data == null ? null : data.getStringExtra(AccountManager.KEY_ERROR_MESSAGE);
            return GoogleSignIn.screenResult(name, message);
        }
    }
}
