// Stand-in for the Xposed framework's API (de.robv.android.xposed), only the members this module
// calls. On a device the framework supplies the real classes.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** Implemented by the class named in assets/xposed_init; called once for each loaded app. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
