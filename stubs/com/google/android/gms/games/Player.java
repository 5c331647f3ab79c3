package com.google.android.gms.games;

/** Stand-in for a Play Games player (not rebuilt): named after the account's name. */
public class Player {
    private final String accountName;

    Player(String accountName) {
        this.accountName = accountName;
    }

    public String getDisplayName() {
        int at = accountName.indexOf('@');
        return at < 0 ? accountName : accountName.substring(0, at);
    }
}
