/*
 * Stand-in for the Xposed framework's XC_MethodHook (the framework is the host program that loads
 * this module on a rooted phone and cannot be had here). Only the members the module calls.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /** 一次被 hook 的调用。 */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() { return result; }

        /** Set in beforeHookedMethod: the original method is skipped and this is returned. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() { return throwable; }

        public void setThrowable(Throwable t) {
            this.throwable = t;
            this.result = null;
            this.returnEarly = true;
        }
    }

    /** Handle returned by XposedBridge.hookAllMethods, one per hooked method. */
    public final class Unhook {
        Unhook() {}
    }
}
