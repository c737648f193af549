/*
 * Static helpers read and write typed values in one private SharedPreferences file, either through
 * an explicit Context or through a stored application context. Overloads without a Context use
 * appContext, so setAppContext must be called before any of them. Writes use commit, which saves
 * synchronously and returns whether it worked. The class also detects the device's local IP
 * addresses, caching the joined list under one key, and stores a location fix as four entries with
 * suffixed keys.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranenor.zwanooutils.IpValidator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;

public class SettingsStore {
    /**
     * Used by every Context-less overload; while it is null, those calls throw when getPrefs
     * dereferences it.
     */
    protected static Context appContext = null;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static String getLocalAddress() {
        // Returns only the result stored by the last detectLocalAddress call, or an empty string;
        // it detects nothing itself.
        return getCachedLocalAddress(true);
    }

    public static String detectLocalAddress() {
        // Collects every valid address on every interface, joined with a comma and a space.
        StringBuilder ret = new StringBuilder(15);

        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) en.nextElement();

                for (Enumeration enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    // Skips any address that equals the one InetAddress.getLocalHost reports.
                    if (!inetAddress.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
                        String address = inetAddress.getHostAddress();

                        if (IpValidator.isValid(address)) {

                            if (ret.length() > 0) {
                                ret.append(", ");
                            }

                            ret.append(address);
                        }
                    }
                }
            }
        }
        catch (UnknownHostException e) {
            // On a lookup or socket failure the result includes the word unknown, and the error is
            // logged.
            ret.append("unknown");
            Log.e("SettingsDb", e.getMessage());
        }
        catch (SocketException e) {
            ret.append("unknown");
            Log.e("SettingsDb", e.getMessage() == null ? e.toString() : e.getMessage());
        }

        String retval = null;

        // With no addresses and no error the result is null, and writing null clears the stored
        // entry.
        if (ret.length() > 0) {
            retval = ret.toString();
        }

        putString("LocalInetAddress", retval);

        return retval;
    }

    public static String getCachedLocalAddress(boolean useCache) {
        return getString("LocalInetAddress", "");
    }

    public static SharedPreferences getPrefs(Context context) {
        // Every accessor goes through here, so all values share one file opened in private mode.
        return context.getSharedPreferences("SpeedTestSettings", Context.MODE_PRIVATE);
    }

    protected static String getString(String key, String defaultString) {
        return getPrefs(appContext).getString(key, defaultString);
    }

    protected static boolean getBoolean(String key, boolean defaultBool) {
        return getPrefs(appContext).getBoolean(key, defaultBool);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultBool) {
        return getPrefs(context).getBoolean(key, defaultBool);
    }

    public static int getInt(String key, int defaultInt) {
        return getPrefs(appContext).getInt(key, defaultInt);
    }

    public static int getInt(Context context, String key, int defaultInt) {
        return getPrefs(context).getInt(key, defaultInt);
    }

    protected static long getLong(String key, long defaultLong) {
        return getPrefs(appContext).getLong(key, defaultLong);
    }

    public static long getLong(Context context, String key, long defaultLong) {
        return getPrefs(context).getLong(key, defaultLong);
    }

    public static String getString(Context context, String key, String defaultString) {
        return getPrefs(context).getString(key, defaultString);
    }

    public static boolean putString(Context context, String key, String value) {
        // Each put opens its own editor and commits, so several puts make several separate writes.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);

        return editor.commit();
    }

    protected static boolean putString(String key, String value) {
        return putString(appContext, key, value);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    protected static boolean putBoolean(String key, boolean value) {
        return putBoolean(appContext, key, value);
    }

    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    protected static boolean putInt(String key, int value) {
        return putInt(appContext, key, value);
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    protected static boolean putLong(String key, long value) {
        return putLong(appContext, key, value);
    }

    protected static boolean putGeoLocation(String key, LocationFix loc) {
        return putGeoLocation(appContext, key, loc);
    }

    public static boolean putGeoLocation(Context context, String key, LocationFix loc) {
        boolean ret = false;

        if (loc == null) {
            // A null fix is replaced by a new LocationFix, so that object's default fields are
            // what gets stored.
            loc = new LocationFix();
        }

        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Entries are named by suffixing the key, so key home gives home_source, home_lat,
        // home_lon and home_last_update. Coordinates are narrowed to float.
        editor.putInt(String.format("%s_source", key), loc.getSourceCode());
        editor.putFloat(String.format("%s_lat", key), (float) loc.latitude);
        editor.putFloat(String.format("%s_lon", key), (float) loc.longitude);
        editor.putLong(String.format("%s_last_update", key), loc.timestamp.getTime());

        ret = editor.commit();

        return ret;
    }

    public static LocationFix getGeoLocation(Context context, String key, LocationFix def) {
        LocationFix loc = new LocationFix();

        // Missing entries read as -1, and a missing timestamp becomes a Date at -1 ms.
        loc.setSourceCode(getPrefs(context).getInt(String.format("%s_source", key), -1));
        loc.latitude = getPrefs(context).getFloat(String.format("%s_lat", key), -1.0f);
        loc.longitude = getPrefs(context).getFloat(String.format("%s_lon", key), -1.0f);
        loc.timestamp = new Date(getPrefs(context).getLong(String.format("%s_last_update", key), -1));

        // Both coordinates at their defaults means nothing was stored
        if (loc.longitude == -1.0d && loc.latitude == -1.0d) {
            // A fix actually stored at -1, -1 cannot be told apart from no fix, so it also yields
            // def, which may be null.
            loc = def;
        }

        return loc;
    }

    public static boolean hasKey(String key) {
        // Checks the exact key only. A geo location lives under suffixed keys, so test for a name
        // such as key_lat.
        return getPrefs(appContext).contains(key);
    }
}
