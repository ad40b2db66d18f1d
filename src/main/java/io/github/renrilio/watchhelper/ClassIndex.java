/*
 * Resolves a simple class name to a Class in a given loader by listing every class name that
 * loader can see and loading the first one whose last segment matches. names builds that list once
 * per loader and caches it under a lock on the shared map. It first reads dex entries
 * reflectively, walking up the parent chain. Only if that finds nothing does it scan the file URLs
 * of the first URLClassLoader, through urlNames and dirNames. A failure while listing keeps
 * whatever names were already gathered and caches them as they are.
 */
package io.github.renrilio.watchhelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds a class by its simple name among the classes a loader holds, for hosts whose package
 * names are obfuscated. The names come from the loader's dex files (BaseDexClassLoader); where
 * there are none, from the directories and jars of the first URLClassLoader in its chain. Each
 * loader is listed once.
 */
final class ClassIndex {
    /**
     * Weak keys let a loader's list go once the loader is unreachable; every read and write
     * happens inside synchronized (NAMES), since WeakHashMap itself does no locking.
     */
    private static final Map<ClassLoader, List<String>> NAMES = new WeakHashMap<>();

    private ClassIndex() {}

    static Class<?> find(ClassLoader cl, String simpleName) {
        if (cl == null || simpleName == null) return null;
        for (String name : names(cl)) {
            // Drops the package, then any enclosing class, so "a.b.Outer$Inner" compares as
            // "Inner"; with no dot or dollar, lastIndexOf gives -1, +1 gives 0, and the name is
            // kept whole.
            String simple = name.substring(name.lastIndexOf('.') + 1);
            simple = simple.substring(simple.lastIndexOf('$') + 1);
            if (!simple.equals(simpleName)) continue;
            try {
                // Loads without running static initializers; the first loadable match wins, so
                // when two classes share a simple name the listing order decides.
                return Class.forName(name, false, cl);
            } catch (Throwable ignored) {
                // Listed but not loadable through this loader: look further.
            }
        }
        return null;
    }

    private static List<String> names(ClassLoader cl) {
        synchronized (NAMES) {
            List<String> l = NAMES.get(cl);
            // Empty lists are cached too, so a loader that yielded nothing or failed is never
            // scanned a second time.
            if (l != null) return l;
            l = new ArrayList<>();
            try {
                // Stops at the first loader in the chain that adds any dex name; the l.isEmpty()
                // test ends this loop and keeps the next one from running.
                for (ClassLoader c = cl; c != null && l.isEmpty(); c = c.getParent()) dexNames(c, l);
                // Fallback where no dex names exist; the break means only the first URLClassLoader
                // is used, even when its URLs yield no class.
                for (ClassLoader c = cl; c != null && l.isEmpty(); c = c.getParent()) {
                    if (c instanceof URLClassLoader) {
                        for (URL u : ((URLClassLoader) c).getURLs()) urlNames(u, l);
                        break;
                    }
                }
            } catch (Throwable t) {
                // Whatever was added before the failure stays in l and is cached below.
                Logx.e("ClassIndex listing failed", t);
            }
            Logx.i("ClassIndex " + l.size() + " classes in " + cl);
            NAMES.put(cl, l);
            return l;
        }
    }

    /** dalvik.system.BaseDexClassLoader: pathList.dexElements[].dexFile.entries() */
    private static void dexNames(ClassLoader c, List<String> out) throws Exception {
        // A missing field at any step returns with out unchanged, so the caller moves on to the
        // parent loader.
        Field pathList = HhkSetting.findField(c.getClass(), "pathList");
        if (pathList == null) return;
        Object list = pathList.get(c);
        Field elementsField = list == null ? null : HhkSetting.findField(list.getClass(), "dexElements");
        Object[] elements = elementsField == null ? null : (Object[]) elementsField.get(list);
        if (elements == null) return;
        for (Object e : elements) {
            Field dexField = HhkSetting.findField(e.getClass(), "dexFile");
            Object dex = dexField == null ? null : dexField.get(e);
            if (dex == null) continue;
            // entries() is called reflectively on the dex object, and each entry's string form is
            // taken as a fully qualified class name.
            Enumeration<?> en = (Enumeration<?>) dex.getClass().getMethod("entries").invoke(dex);
            while (en.hasMoreElements()) out.add(String.valueOf(en.nextElement()));
        }
    }

    private static void urlNames(URL u, List<String> out) {
        // Only local files are read; other protocols, and URLs that cannot become a File, add
        // nothing.
        if (!"file".equals(u.getProtocol())) return;
        File f;
        try { f = new File(u.toURI()); } catch (Exception e) { return; }
        if (f.isDirectory()) {
            dirNames(f, "", out);
        } else if (f.isFile()) {
            try (JarFile jar = new JarFile(f)) {
                Enumeration<JarEntry> en = jar.entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    // Cuts the 6-character ".class" and turns slashes into dots, so
                    // "com/x/A$B.class" becomes "com.x.A$B".
                    if (n.endsWith(".class")) out.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            } catch (Exception ignored) {
                // Not a jar.
            }
        }
    }

    /**
     * Recurses with the package prefix grown per level, so files com/x/A.class give "com.x.A"; a
     * directory whose listFiles returns null ends that branch silently.
     */
    private static void dirNames(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            if (f.isDirectory()) dirNames(f, prefix + n + ".", out);
            else if (n.endsWith(".class")) out.add(prefix + n.substring(0, n.length() - 6));
        }
    }
}
