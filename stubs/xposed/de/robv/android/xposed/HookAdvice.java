// Stand-in for the Xposed framework's hooking, the part of this project's Xposed API stand-in that
// does the work: Byte Buddy's agent retransforms the declaring class of each hooked method and
// inlines this advice into it, and the advice runs the registered callbacks with Xposed's
// semantics. On a device the framework does this itself.
package de.robv.android.xposed;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

public final class HookAdvice {
    /** Callbacks by "declaring class.name" + descriptor, as Advice.Origin "#t.#m#d" gives it. */
    private static final Map<String, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> CLASSES = ConcurrentHashMap.newKeySet();
    private static final Object[] NONE = new Object[3];
    private static Instrumentation instrumentation;

    private HookAdvice() {}

    static synchronized void add(Method m, XC_MethodHook callback) {
        Class<?> c = m.getDeclaringClass();
        HOOKS.computeIfAbsent(key(c.getName(), new MethodDescription.ForLoadedMethod(m)),
                k -> new CopyOnWriteArrayList<>()).add(callback);
        CLASSES.add(c);
        try {
            if (instrumentation == null) install();
            // Each new hook transforms its class again, so the advice covers all its hooked methods.
            instrumentation.retransformClasses(c);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hook " + m, e);
        }
    }

    private static String key(String type, MethodDescription md) {
        return type + "." + md.getInternalName() + md.getDescriptor();
    }

    private static void install() {
        instrumentation = ByteBuddyAgent.install();
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader cl, JavaModule module,
                                        boolean loaded, Throwable t) {
                        XposedBridge.log("hook transform of " + typeName + " failed");
                        XposedBridge.log(t);
                    }
                })
                .ignore(ElementMatchers.none())
                .type(new AgentBuilder.RawMatcher() {
                    @Override
                    public boolean matches(TypeDescription type, ClassLoader cl, JavaModule module,
                                           Class<?> redefined, ProtectionDomain pd) {
                        return redefined != null && CLASSES.contains(redefined);
                    }
                })
                .transform((builder, type, cl, module, pd) -> builder.visit(Advice.to(HookAdvice.class)
                        .on(md -> HOOKS.containsKey(key(type.getName(), md)))))
                .installOn(instrumentation);
    }

    /** Runs the before-callbacks; element 0 non-null skips the method, 1 the args, 2 the state. */
    public static Object[] before(String key, Object self, Object[] args) {
        List<XC_MethodHook> hooks = HOOKS.get(key);
        if (hooks == null || hooks.isEmpty()) return NONE;
        // Callbacks run in the order they were added. The Xposed framework instead keeps them
        // sorted by priority, highest first for the before-callbacks, so priorities have no effect
        // in this stub.
        XC_MethodHook[] snapshot = hooks.toArray(new XC_MethodHook[0]);
        // The framework also sets param.method to the hooked member before the callbacks run, but
        // this stub leaves it unset.
        XC_MethodHook.MethodHookParam p = new XC_MethodHook.MethodHookParam();
        p.thisObject = self;
        p.args = args;
        int ran = 0;
        while (ran < snapshot.length) {
            try {
                snapshot[ran++].beforeHookedMethod(p);
            } catch (Throwable t) {
                XposedBridge.log(t);
                p.result = null;
                p.returnEarly = false;
            }
            if (p.returnEarly) break;
        }
        return new Object[]{p.returnEarly ? Boolean.TRUE : null, p.args, new Object[]{p, snapshot, ran}};
    }

    /** Runs the after-callbacks, last first; gives the result and throwable to return. */
    public static Object[] after(Object[] state, Object result, Throwable thrown) {
        Object[] s = (Object[]) state[2];
        XC_MethodHook.MethodHookParam p = (XC_MethodHook.MethodHookParam) s[0];
        XC_MethodHook[] snapshot = (XC_MethodHook[]) s[1];
        if (!p.returnEarly) {
            p.result = result;
            p.throwable = thrown;
        }
        for (int i = (Integer) s[2] - 1; i >= 0; i--) {
            Object lastResult = p.result;
            Throwable lastThrowable = p.throwable;
            try {
                snapshot[i].afterHookedMethod(p);
            } catch (Throwable t) {
                XposedBridge.log(t);
                p.result = lastResult;
                p.throwable = lastThrowable;
            }
        }
        return new Object[]{p.result, p.throwable};
    }

    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, skipOnIndex = 0)
    static Object[] enter(@Advice.Origin("#t.#m#d") String key,
                          @Advice.This(optional = true) Object self,
                          @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args) {
        Object[] state = HookAdvice.before(key, self, args);
        if (state[2] != null) args = (Object[]) state[1];
        return state;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    static void exit(@Advice.Enter Object[] state,
                     @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                     @Advice.Thrown(readOnly = false) Throwable thrown) {
        if (state[2] == null) return;
        Object[] out = HookAdvice.after(state, result, thrown);
        result = out[0];
        thrown = (Throwable) out[1];
    }
}
