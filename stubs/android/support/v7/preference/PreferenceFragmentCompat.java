// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat
// (ProGuard-renamed in this app), written here on the framework android.app.Fragment: a()
// is the hook a subclass fills its preferences in, called from onCreate.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
