package com.meldetec.doaqunutoffline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links. A sublink is the part of a store address after "market://", such as
 * "details?id=com.example.app".
 */
public class MarketUtils {

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The value of the sublink's id parameter, up to the next '&'; "" when there is none.
     */
    public static String getAmazonId(String sublink) {
        if (sublink == null) {
            return "";
        }
        int query = sublink.indexOf('?');
        String[] params = sublink.substring(query + 1).split("&");
        for (String param : params) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return "";
    }

    /**
     * No alternate store is configured for this app.
     */
    public static boolean isAlternateStore() {
        return false;
    }

    /**
     * The alternate store's link for the sublink; "" as no alternate store is configured.
     */
    public static String getStoreId(Context context, String sublink) {
        return "";
    }

    /**
     * Opens the market link in an app that handles it. When no app handles it, opens the web link
     * instead; when that fails too, says the link could not be opened.
     */
    public static void openLink(Context context, String marketLink, String webLink) {
        Intent marketIntent = newViewIntent(context, marketLink);
        if (!context.getPackageManager().queryIntentActivities(marketIntent, 0).isEmpty()) {
            try {
                context.startActivity(marketIntent);
                return;
            } catch (ActivityNotFoundException e) {
                // Fall back to the web link
            }
        }
        try {
            context.startActivity(newViewIntent(context, webLink));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent newViewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
