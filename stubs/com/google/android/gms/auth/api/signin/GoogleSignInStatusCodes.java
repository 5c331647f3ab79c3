package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Stand-in for Google sign-in's status codes (a sign-in service: not rebuilt). */
public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = CommonStatusCodes.SIGN_IN_REQUIRED;
}
