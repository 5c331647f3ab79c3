package com.google.android.gms.games;

import android.view.View;

/** Stand-in for the Play Games client (not rebuilt): it keeps the view that popups show over. */
public class GamesClient {
    private View popupView;

    public void setViewForPopups(View view) {
        popupView = view;
    }
}
