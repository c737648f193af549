/*
 * Reads this app's version name and version code from the package manager and wraps them as
 * Version objects; getAppVersion appends the code as an extra numeric part. If the package lookup
 * fails, the error is logged and "0.0.0" with code 0 is used instead.
 */
package com.dranenor.speedtest.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;

import java.util.Locale;

public class VersionProvider {
    
    private static final String TAG = VersionProvider.class.getSimpleName();
    private final Context context;
    
    public VersionProvider(Context context) {
        
        this.context = context;
    }
    

    public Version getAppVersion() {
        
        Pair<String, Integer> pi = getPackageInfo2();
        String fullVersion = String.format(Locale.US, "%s.%d", pi.first, pi.second);
        return new Version(fullVersion);
    }
    
    public Version getVersionName() {
        
        Pair<String, Integer> pi = getPackageInfo2();
        return new Version(pi.first);
    }

    private Pair<String, Integer> getPackageInfo2() {
        PackageManager pm = context.getPackageManager();
        Pair<String, Integer> p;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            p = Pair.create(pi.versionName, pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get package information", e);
            p = Pair.create("0.0.0", 0);
        }
        return p;
    }
}
