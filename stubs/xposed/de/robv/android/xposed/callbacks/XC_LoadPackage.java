// Stand-in for the Xposed framework's API (de.robv.android.xposed), only the members this module
// calls. On a device the framework supplies the real classes.
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    /** What the framework hands to handleLoadPackage: the app's package and class loader. */
    public static final class LoadPackageParam {
        /**
         * Xposed's class also carries processName, appInfo and isFirstApplication.
         */
        public String packageName;
        public ClassLoader classLoader;
    }
}
