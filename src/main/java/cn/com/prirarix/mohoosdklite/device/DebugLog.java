/*
 * Logging facade whose level methods have empty bodies, so every call is discarded; log forwards
 * to debug and error to warn.
 */
package cn.com.prirarix.mohoosdklite.device;

/**
 * Debug日志记录
 *
 */
public class DebugLog {
    public static void verbose(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void warn(String tag, String msg) {
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        warn(tag, msg);
    }
}
