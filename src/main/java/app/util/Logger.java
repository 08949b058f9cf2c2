/*
 * Prints tagged messages to standard error or standard output, gated by the shared enabled flag;
 * error and debug use the fixed tag.
 */
package app.util;

public class Logger {
    public static boolean enabled = true;
    public static final String TAG = "d";

    public static void printError(String tag, String msg) {
        if (enabled) System.err.println(tag + ": " + msg);
    }

    public static void printDebug(String tag, String msg) {
        if (enabled) System.out.println(tag + ": " + msg);
    }

    public static void error(String msg) {
        printError(TAG, msg);
    }

    public static void debug(String msg) {
        printDebug(TAG, msg);
    }
}
