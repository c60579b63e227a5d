package com.calroren.paintbynumber;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class Prefs {

    public final static String KEY_BORDER_COLOR = "border_color";

    /** Grey level of the borders when nothing is stored. */
    private final static int DEFAULT_LEVEL = 160;

    /**********************************************************/
    public static int getBorderColor(Activity activity) {
        // An opaque grey darker than 240, so correctBorders finds the borders.
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(KEY_BORDER_COLOR, Color.rgb(DEFAULT_LEVEL, DEFAULT_LEVEL, DEFAULT_LEVEL));
    }

    public static void setBorderColor(Activity activity, int color) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(KEY_BORDER_COLOR, color).apply();
    }
}
