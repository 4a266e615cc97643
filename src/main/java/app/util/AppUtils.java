package app.util;

/**
 * Static helpers shared by the whole app.
 */
public class AppUtils {
    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;
}
