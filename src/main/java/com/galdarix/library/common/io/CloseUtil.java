/*
 * Used in finally blocks, so a failing close only prints its trace and never replaces an exception
 * already in flight.
 */
package com.galdarix.library.common.io;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtil {

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
