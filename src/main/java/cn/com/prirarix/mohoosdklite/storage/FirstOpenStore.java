/*
 * Stores named boolean flags in the private preferences file "FIRSTOPEN"; readFlag returns true
 * for any key never saved, so a flag reads true until saveFlag stores false.
 */
package cn.com.prirarix.mohoosdklite.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstOpenStore {
    private final String prefName="FIRSTOPEN";
    /**
     * commit writes synchronously and its result is ignored.
     */
    public void saveFlag(Context context, String key, boolean value) {
        SharedPreferences shared = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean readFlag(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return shared.getBoolean(key, true);
    }
}
