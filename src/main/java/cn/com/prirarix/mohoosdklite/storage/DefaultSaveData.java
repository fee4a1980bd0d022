/*
 * Wraps the private SharedPreferences file "DEFAULTSAVEDATE" with one string writer and three
 * readers. Strings read back as an empty string when the key is missing, and flags read back as
 * true.
 */
package cn.com.prirarix.mohoosdklite.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultSaveData {

    /**
     * commit writes synchronously before returning; its boolean result is ignored.
     */
    public static void saveString(Context context, String key, String content) {
        SharedPreferences shared = context.getSharedPreferences("DEFAULTSAVEDATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(key, content);
        editor.commit();
    }

    /**
     * An instance method, unlike the others, so callers need an object; it returns the same value
     * as getString2.
     */
    public String readString(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("DEFAULTSAVEDATE", Context.MODE_PRIVATE);
        return shared.getString(key, "");
    }

    /**
     * A key that was never stored reads as true.
     */
    public static boolean getFlag(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("DEFAULTSAVEDATE", Context.MODE_PRIVATE);
        return shared.getBoolean(key, true);
    }

    public static String getString2(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("DEFAULTSAVEDATE", Context.MODE_PRIVATE);
        return shared.getString(key, "");
    }
}
