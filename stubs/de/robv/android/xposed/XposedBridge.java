/*
 * Stand-in for the Xposed framework's XposedBridge. The real framework patches methods in the
 * runtime; this stand-in records each hook and runs it around a call made through
 * {@link #invoke}, the way the framework would: before, the method unless a result was set, after.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new LinkedHashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }

    public static void log(Throwable t) {
        log(String.valueOf(t));
    }

    /** Hooks every method of {@code clazz} (declared there) with this name. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> clazz, String methodName,
                                                         XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> out = new HashSet<>();
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(methodName)) continue;
            synchronized (HOOKS) {
                List<XC_MethodHook> l = HOOKS.computeIfAbsent(m, k -> new CopyOnWriteArrayList<>());
                if (!l.contains(callback)) l.add(callback);
            }
            out.add(callback.new Unhook());
        }
        return out;
    }

    /** The methods that carry at least one hook. */
    public static List<Member> hookedMethods() {
        synchronized (HOOKS) {
            List<Member> out = new ArrayList<>();
            for (Map.Entry<Member, List<XC_MethodHook>> e : HOOKS.entrySet()) {
                if (!e.getValue().isEmpty()) out.add(e.getKey());
            }
            return out;
        }
    }

    /**
     * Calls {@code method} on {@code thisObject} as the hooked runtime would: every recorded
     * before-hook, then the method itself unless a hook set a result, then every after-hook.
     */
    public static Object invoke(Method method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks;
        synchronized (HOOKS) {
            hooks = new ArrayList<>(HOOKS.getOrDefault(method, new ArrayList<>()));
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = Modifier.isStatic(method.getModifiers()) ? null : thisObject;
        param.args = args;
        for (XC_MethodHook h : hooks) {
            try {
                h.beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.setResult(method.invoke(param.thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (XC_MethodHook h : hooks) {
            try {
                h.afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
        }
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }
}
