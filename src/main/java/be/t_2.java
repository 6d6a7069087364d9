package be;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selbevio.calls.App;

/** The settings: the app's default SharedPreferences under the keys that string resources hold. */
public class t_2 {
    private static final t_2 INSTANCE = new t_2();

    public static t_2 getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        // Read through the current App each time, so that no stale context is kept.
        return PreferenceManager.getDefaultSharedPreferences(App.context);
    }

    public boolean getBoolean(int keyRes) {
        return preferences().getBoolean(App.context.getString(keyRes), false);
    }

    public String getString(int keyRes) {
        return preferences().getString(App.context.getString(keyRes), null);
    }
}
