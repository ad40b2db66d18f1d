// Stand-in for the Xposed framework's API (de.robv.android.xposed), only the members this module
// calls. On a device the framework supplies the real classes; here Byte Buddy's agent puts
// HookAdvice around each hooked method, so the hooks fire on every call of it.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class XposedBridge {
    private XposedBridge() {}

    /** The framework log. */
    public static void log(String text) {
        // Prints to standard output, unlike Xposed, which writes to the Android log.
        System.out.println("Xposed: " + text);
    }

    public static void log(Throwable t) {
        System.out.print("Xposed: ");
        t.printStackTrace(System.out);
    }

    /** Hooks one method; abstract methods have no code to hook. */
    public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
        // Constructors are rejected here, though Xposed can hook them.
        if (!(hookMethod instanceof Method) || Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook " + hookMethod);
        }
        HookAdvice.add((Method) hookMethod, callback);
    }

    /** Hooks every method of that name that the class itself declares. */
    public static void hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        for (Method m : hookClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && !Modifier.isAbstract(m.getModifiers())) {
                hookMethod(m, callback);
            }
        }
    }
}
