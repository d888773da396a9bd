/*
 * Stand-in for the Xposed framework's entry interface: the framework calls handleLoadPackage
 * for each app process that is in the module's scope.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
