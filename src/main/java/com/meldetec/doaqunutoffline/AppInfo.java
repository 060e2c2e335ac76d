package com.meldetec.doaqunutoffline;

import android.content.Context;

public class AppInfo {

    /**
     * The string resource of the application's label, or R.string.app_name when the label is not a
     * resource.
     */
    public static int getAppNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
