package app.util;

public final class DebugFlags {
    /** Extra download logging. */
    public static boolean DEBUG = false;
}
