package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /**
     * The resource the theme attribute points to; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text color; black when the theme does not set one.
     */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text color. When the theme does not set one, the primary color at 54%
     * of its alpha.
     */
    public static int getSecondaryTextColor(Context context, int primary) {
        int faded = (primary & 0x00FFFFFF) | (Math.round(Color.alpha(primary) * 0.54f) << 24);
        return getColor(context, android.R.attr.textColorSecondary, faded);
    }

    /**
     * The color the theme attribute gives; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
