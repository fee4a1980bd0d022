/*
 * Argument checks that throw IllegalArgumentException with the given message; RequestTask uses
 * them on its context and URL.
 */
package cn.com.prirarix.mohoosdklite.net;

import android.text.TextUtils;

public abstract class Preconditions {

    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }


    public static void checkNotEmpty(String value, String message) {
        // Both null and "" fail, while a blank string such as " " passes.
        if (value == null || TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
