/*
 * Stand-in for the Xposed framework's XposedHelpers: only the members the module calls.
 */
package de.robv.android.xposed;

public final class XposedHelpers {

    private XposedHelpers() {}

    /** The class, or null when the class loader does not have it. */
    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false,
                    classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
