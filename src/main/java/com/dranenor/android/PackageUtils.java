package com.dranenor.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Friendly functions to extract information out of installed packages.
 */
public class PackageUtils
{
    /**
     * Determines if the package is installed or not.
     *
     * @param context The current context
     * @param packageName The package name as given by AndroidManifest.xml
     * @return Returns if the package is installed
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        // Only the lookup failing by name counts; the returned info is discarded and the flag only
        // affects what it would hold.
        PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // Reached only when the package name is not found.
        return false;
    }

    /**
     * Return then time that the package was first installed or -1 if the package could not be found.
     *
     * @param context The current context
     * @param packageName The package name.  Can be the current package. Check for an empty package
     * name before calling this.
     * @return When the package was installed
     */
    public static long getFirstInstallTime(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // Only firstInstallTime is read from the returned info.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 16384);
            return packageInfo.firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // -1 marks a package that is not installed; callers must check for it before treating the
        // value as a time.
        return -1;
    }
}
