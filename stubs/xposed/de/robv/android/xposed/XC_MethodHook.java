// Stand-in for the Xposed framework's API (de.robv.android.xposed), only the members this module
// calls. On a device the framework supplies the real classes.
package de.robv.android.xposed;

/** A callback around a hooked method; see XposedBridge.hookMethod. */
public abstract class XC_MethodHook {

    /** Runs before the method; may change args, or setResult to skip the method. */
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    /** Runs after the method (or after the skip); may read and replace the result. */
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /**
     * Xposed's MethodHookParam also has a method field and throwable accessors, which this stub
     * lacks.
     */
    public static final class MethodHookParam {
        /** The instance the method runs on; null for a static method. */
        public Object thisObject;
        /** The method's arguments; a before-hook may replace them. */
        public Object[] args;
        Object result;
        Throwable throwable;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** In a before-hook this skips the method, which then returns this value. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }
    }
}
