/*
 * Stand-in for the Xposed framework's XC_LoadPackage: what the framework hands the module for a
 * loaded app process.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {

    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
