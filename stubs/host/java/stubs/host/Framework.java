// Does the Xposed framework's part for the example and the tests, and no more: reads the entry
// class from assets/xposed_init, creates it and hands it the host's package and class loader.
package stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public final class Framework {
    public static final String FIRST_HOST = "com.salmon.film";
    public static final String OTHER_HOST = "com.demo.video";
    private static boolean loaded;

    private Framework() {}

    /** The first host's loader sees every class of the stand-ins. */
    public static ClassLoader firstHostLoader() {
        return Framework.class.getClassLoader();
    }

    /** The other host's loader, as that app's own, does not see the first host's classes. */
    public static ClassLoader otherHostLoader() {
        return new ClassLoader(Framework.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.salmon.film.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
    }

    /** Loads the module into this process once, as the framework does when the host starts. */
    public static synchronized void load(String packageName, ClassLoader hostLoader) throws Throwable {
        if (loaded) return;
        loaded = true;
        String entry;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("xposed_init"), StandardCharsets.UTF_8))) {
            // The Xposed framework treats every line of xposed_init as an entry class, skipping
            // empty lines and lines that start with #, and loads each one, but this stub reads
            // only the first line.
            entry = in.readLine().trim();
        }
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(entry)
                .getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.classLoader = hostLoader;
        module.handleLoadPackage(param);
    }
}
