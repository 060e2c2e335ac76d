/*
 * Preference fragment whose creation hook is final and empty, so it loads no preferences.
 */
package com.meldetec.doaqunutoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
