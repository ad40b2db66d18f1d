/*
 * Sends each loaded app down one of two hook paths after logging its package name. When HhkHooks
 * recognizes the app's loader as its host, install runs and then installLate. Otherwise the Extras
 * hooks are installed, the early ones first, then those bound to the app's loader.
 */
package io.github.renrilio.watchhelper;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The entry class named in assets/xposed_init. The framework calls it once for each app in the
 * module's scope, with that app's class loader.
 */
public final class MainHook implements IXposedHookLoadPackage {

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        ClassLoader cl = lpparam.classLoader;
        Logx.x("load " + lpparam.packageName);
        if (HhkHooks.isHost(cl)) {
            HhkHooks.install(cl);
            HhkHooks.installLate(cl);
        } else {
            Extras.installEarly();
            Extras.installLate(cl);
        }
    }
}
