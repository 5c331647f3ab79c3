package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in (a sign-in service: not rebuilt). The device keeps the account that
 * last came back from the sign-in screen until a sign-out.
 */
public final class GoogleSignIn {
    private static SharedPreferences device;
    static String requestedServerClientId;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        device = activity.getApplicationContext().getSharedPreferences("com.google.android.gms.auth", Context.MODE_PRIVATE);
        return new GoogleSignInClient(activity.getApplicationContext(), options);
    }

    static String deviceAccount() {
        return device.getString("account", null);
    }

    static void signOut() {
        device.edit().remove("account").apply();
    }

    public static GoogleSignInResult screenResult(String accountName, String errorMessage) {
        if (accountName == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, errorMessage));
        }
        device.edit().putString("account", accountName).apply();
        return new GoogleSignInResult(new GoogleSignInAccount(accountName, requestedServerClientId), Status.RESULT_SUCCESS);
    }
}
