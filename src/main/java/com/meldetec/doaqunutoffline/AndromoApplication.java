/*
 * Application subclass that enables multidex, then on creation caches the application context and
 * resources in static fields and forces creation of the preference, logger and settings singletons
 * at startup.
 */
package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private a busInstance;
    private static Context appContext;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        busInstance = a.a;

        resources = getResources();

        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup
        Preferences preferences = Preferences.Holder.INSTANCE;

        Logger.getInstance();

        AppSettings settings = AppSettings.Holder.INSTANCE;
    }
}
