package com.sjmod.floatview.floatwindow;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Stand-in for the float-view library (not served): a small plain button floating over the
 * activity's content, a placeholder that shows.
 */
public class Util {
    public static void initFV(Activity activity) {
        Button button = new Button(activity);
        button.setText("Menu");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(0, 90, 160));
        activity.addContentView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
