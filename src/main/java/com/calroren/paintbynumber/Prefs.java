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
        // Always an opaque grey darker than 240, so correctBorders still finds the borders.
        int color = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(KEY_BORDER_COLOR, Color.rgb(DEFAULT_LEVEL, DEFAULT_LEVEL, DEFAULT_LEVEL));
        int level = Math.min(Color.red(color), 239);
        return Color.rgb(level, level, level);
    }

    public static void setBorderColor(Activity activity, int color) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(KEY_BORDER_COLOR, color).apply();
    }
}
