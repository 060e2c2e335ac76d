// Stand-in for the app's ad manager (the ad network services are not rebuilt): it shows no ads.
package com.meldetec.doaqunutoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /**
     * Shows no ad; the layout is left as it is.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
