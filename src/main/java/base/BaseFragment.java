package base;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: the "Storage" preferences, injected when the fragment attaches.
 */
public abstract class BaseFragment extends Fragment {
    public SharedPreferences sharedPreferences;

    public SharedPreferences getPref() {
        return sharedPreferences;
    }
}
