// Stand-in for the Xposed framework's API (de.robv.android.xposed), only the members this module
// calls. On a device the framework supplies the real classes.
package de.robv.android.xposed;

public final class XposedHelpers {
    private XposedHelpers() {}

    /** The class of that name as the loader sees it, or null when it cannot load it. */
    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
