/*
 * Saves two speed-test strings under the fixed keys SERVER_CHOICE and EX_SERVER in the private
 * preferences file "SPEEDTESTDATA". Each is written with a synchronous commit.
 */
package cn.com.prirarix.mohoosdklite.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeedTestStore {
    /**
     * Replaces any earlier value under SERVER_CHOICE; a null str follows the usual putString
     * handling.
     */
    public static  void saveServerChoice(Context context, String str) {
        SharedPreferences shared = context.getSharedPreferences("SPEEDTESTDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("SERVER_CHOICE", str);
        editor.commit();
    }

    /**
     * Writes to the same file as saveServerChoice, so the two values are kept together and each
     * overwrites only its own key.
     */
    public static  void saveExServer(Context context, String str) {
        SharedPreferences shared = context.getSharedPreferences("SPEEDTESTDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("EX_SERVER", str);
        editor.commit();
    }
}
