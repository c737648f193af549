/*
 * Keeps one app-wide instance that tracks the device's location and answers network and device
 * identity questions. Fixes arrive from a GPS listener registered through a lazily built provider,
 * from the provider's last known fix, or from an IP location set by a caller. Each passes through
 * onLocation, which filters it, keeps it in lastLocation, writes it to the settings store and
 * passes the first accepted fix to registered observers through a snapshot-based dispatcher. init
 * must run before anything that reads the stored context, such as the device id and
 * getNetworkTypeNow. Static helpers classify the active connection and rebase fixed URLs onto an
 * optional override.
 */
package com.dranenor.speedtestengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dranenor.compatibility.SignalStrengthCompat;
import com.dranenor.delegates.LogDelegate;
import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import java.util.Locale;
import java.util.Set;

/**
 * Manages subscriptions to the location services.  As it notifies delegates and listeners of location updates it maintains state about the user's last location.  It also provides application wide cellular network methods.
 */
public class NetworkLocationManager {

    /**
     * Built eagerly when the class loads; with the constructor private, this field and getInstance
     * are the only ways to reach the instance.
     */
    public static final NetworkLocationManager INSTANCE = new NetworkLocationManager();
    private Context context = null;
    /**
     * Null until getDeviceId2 first finishes; after that it holds a string, possibly empty, and is
     * never computed again.
     */
    private String deviceId = null;

    public boolean isDebug() {
        return debug;
    }

    /**
     * Read only through withBaseUrl, so a base override saved in settings later still applies on
     * the next getApiUrl call.
     */
    private String apiUrl = "https://www.speedtest.net/api/android.php";

    /**
     * The most recently accepted fix; onLocation tests new fixes against its altitude and replaces
     * it, and refreshGpsLocation weighs fresh fixes against it.
     */
    private Location lastLocation = null;

    /**
     * Gates only the verbose log calls in this class and its listener; it changes no behaviour.
     */
    private boolean debug = false;

    /**
     * Holds the LocationObserver set that addListener and removeListener change and that
     * onLocation and notifyListeners iterate.
     */
    private final ListenerDispatcher dispatcher = new ListenerDispatcher();
    private float scale = 1.0f;
    private boolean active = true;
    private String unusedUrl = null;

    /**
     * Creates the Android log delegate on the first call and returns that same object on later
     * calls.
     */
    public LogDelegate getDelegates() {
        if (delegates == null) {
            delegates = new LogDelegate.AndroidLogDelegate();
        }
        return delegates;
    }

    private LogDelegate delegates = null;

    private int lastNetworkType = -1;

    public int getLastNetworkType() {
        return lastNetworkType;
    }

    private int retryCount = 0;

    private String configUrlOverride = null;

    private int serverIndex = -1;


    /**
     * Starts as the default session config, and setConfig rejects null, so getConfig never returns
     * null.
     */
    private TestSessionConfig config = TestSessionConfig.createDefault();


    private boolean locationEnabled = true;
    /**
     * Volatile so a thread reading isLocationUpdating sees changes made by start or stop on
     * another thread.
     */
    private volatile boolean locationUpdating = false;
    private com.dranenor.zwanooutils.LocationProvider locationProvider = null;


    private LocationListener gpsListener = null;
    /**
     * Number of GPS callbacks allowed before updates are removed; the default Integer.MAX_VALUE
     * instead makes the listener stop on the first fix accurate to within 100 miles.
     */
    private int gpsUpdateLimit = Integer.MAX_VALUE;

    public int getMinDistance() {
        return minDistance;
    }

    /**
     * Passed unchanged to the provider's requestLocationUpdates as its time and distance
     * thresholds.
     */
    private int minTime = 1000;
    private int minDistance = 1000;

    /**
     * onLocation compares incoming fixes to this object by identity, so only this exact instance
     * is kept from observers.
     */
    private Location ipLocation = null;


    private NetworkLocationManager() {
    }

    public static NetworkLocationManager getInstance() {
        return INSTANCE;
    }

    /**
     * The context has to be stored before getDeviceId2 runs, because the id lookup reads it. The
     * database is opened only if it is not already open, so a repeated init does not open it
     * twice.
     */
    public void init(Context a_context) {
        context = a_context;
        deviceId = getDeviceId2();

        if (!SpeedTestDatabase.isOpen()) {
            SpeedTestDatabase.open(context);
        }

        SettingsStore.setAppContext(a_context);
        SignalStrengthCompat.get().startListening(a_context);
    }

    /**
     * Returns the device id, computing and caching it on first use.
     */
    public String getDeviceId2() {

        // Steps run only on the first call: try the telephony id, fall back to the secure
        // ANDROID_ID setting, and cache the result.
        if (deviceId == null) {
            String deviceIdTemp = resolveDeviceId();

            // If you refuse the permission request or do not have a phone in a connected state the
            // Android_id settings value is used
            try {
                // This second fallback covers the case where the permission is denied, because
                // resolveDeviceId then returns null without trying ANDROID_ID.
                if (deviceIdTemp == null || deviceIdTemp.length() == 0) {
                    deviceIdTemp = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } catch (Exception ex) {
                Log.e("SpeedTestEngine", "Error getting device id", ex);
            }

            // Null becomes the empty string, so a device with no id is cached as well and the
            // lookups are not repeated.
            deviceId = deviceIdTemp == null ? "" : deviceIdTemp;
        }

        return deviceId;
    }

    /**
     * Returns null when the package manager or application info is missing, or when
     * READ_PHONE_STATE is not granted to this package.
     */
    private String resolveDeviceId() {
        ApplicationInfo info = context.getApplicationInfo();
        PackageManager packMan = context.getPackageManager();
        String deviceIdTemp = null;

        if (packMan != null && info != null) {
            // Checks the permission against this app's own package name, so the telephony call is
            // attempted only when the app holds the permission.
            int hasPermission = packMan.checkPermission(Manifest.permission.READ_PHONE_STATE, info.packageName);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                try {
                    deviceIdTemp = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    if (deviceIdTemp == null || deviceIdTemp.length() == 0) {
                        deviceIdTemp = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                } catch (Exception ex) {
                    Log.e("SpeedTestEngine", "Error getting device id", ex);
                }

            }
        }

        return deviceIdTemp;
    }

    public Context getContext() {
        return context;
    }

    public String getApiUrl() {
        return withBaseUrl(apiUrl);
    }

    public TestSessionConfig getConfig() {
        return config;
    }

    /**
     * Sets the config to use; null is rejected.
     */
    public void setConfig(TestSessionConfig config) {
        if (config == null) {
            throw new NullPointerException("Config cannot be null");
        }
        this.config = config;
    }

    /**
     * Listen for location updates and forward them to listeners.
     */
    public void startLocationUpdates() {
        try {
            // Guards against registering the listener a second time while updates are already
            // active.
            if (!locationUpdating) {
                final com.dranenor.zwanooutils.LocationProvider locProv = getLocationProvider();

                if (gpsListener == null) {
                    // A single listener is created once and reused, so its updateCount carries
                    // over when updates are stopped and started again.
                    gpsListener = new GpsLocationListener();
                }

                // Deliver the last known location right away
                Location location = locProv.getLastKnownLocation(getContext());
                if (location != null) {
                    // The cached fix goes through the same path as a live update, so it counts
                    // toward gpsUpdateLimit and can trigger stopLocationUpdates before the
                    // listener is registered below.
                    gpsListener.onLocationChanged(location);
                }

                // The flag takes whatever the provider reports; false leaves the next
                // startLocationUpdates call free to try again.
                locationUpdating = locProv.requestLocationUpdates(getContext(), gpsListener, minTime, minDistance);

                if (!locationUpdating) {
                    Log.w("SpeedTestEngine", "Could not start location updates");
                }
            }
        } catch (Exception ex) {
            // Exceptions are swallowed and logged only in debug mode, so locationUpdating keeps
            // the value it had before the failure.
            if (NetworkLocationManager.getInstance().isDebug()) {
                Log.v("SpeedTestEngine", "Cannot find location", ex);
            }
        }

    }

    public void setGpsUpdateLimit(int limit) {
        this.gpsUpdateLimit = limit;
    }

    public void stopLocationUpdates() {
        // The provider exists only after startLocationUpdates or refreshGpsLocation has built it.
        // The flag is cleared either way, so the next start registers again.
        if (locationProvider != null) {
            locationProvider.removeUpdates(gpsListener);
        }
        locationUpdating = false;
    }


    public boolean isLocationUpdating() {
        return locationUpdating;
    }


    public void setIpLocation(Location location) {
        // Must be stored before calling onLocation, because onLocation's identity check against
        // ipLocation is what keeps this fix from the observers.
        ipLocation = location;

        // Record it as the current location as well
        onLocation(location, LocationProvider.Ip);
    }

    public Location getIpLocation() {
        return ipLocation;
    }

    public void onLocation(Location location, LocationProvider source) {
        // A fix is ignored when it is null, or when the kept fix has altitude and the new one
        // lacks it and the source is not Gps. For example, an Ip fix without altitude that arrives
        // after a GPS fix with altitude is dropped, while a Gps fix without altitude still
        // replaces it.
        if ((lastLocation != null && lastLocation.hasAltitude() && (location == null || !location.hasAltitude()) && source != LocationProvider.Gps) || location == null) {
            if (debug && location != null) {
                Log.v("SpeedTestEngine", String.format("Ignoring location update: lat=%f  long=%f", location.getLatitude(), location.getLongitude()));
            }
        } else {
            if (debug) {
                Log.v("SpeedTestEngine", String.format("Location update: lat=%f  long=%f", location.getLatitude(), location.getLongitude()));
                if (location.hasAltitude()) {
                    Log.v("SpeedTestEngine", "Location update contains altitude");
                }
            }

            Location lastNotifiedLocation = lastLocation;
            // Tracks whether an earlier fix existed, because only the very first accepted fix
            // reaches the observers.
            boolean hadPreviousLocation = true;

            if (lastNotifiedLocation != null) {
                // 100 miles in meters
                if (lastNotifiedLocation.distanceTo(location) < 160934.40000000002 && debug) {
                    Log.v("SpeedTestEngine", "GPS updates within 100 miles so ignoring");
                }
            } else {
                hadPreviousLocation = false;
            }
            lastLocation = location;
            locationSource = source;

            // Every accepted fix, the IP one included, is persisted right after it becomes
            // lastLocation.
            storeLocation(location);

            // Listeners are only notified of the first location, and never of the IP location.
            if (location != ipLocation && !hadPreviousLocation) {
                dispatcher.dispatchLocation(location, source);
            } else if (debug) {
                Log.v("SpeedTestEngine", "Not notifying delegates of new location because it comes from the config feed or within 100 miles of eachother.");
            }
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void refreshGpsLocation() {
        // Uses the provider's cached fix and does not start live updates; the fix is fed in as a
        // Gps fix only when pickBetter returns something other than the current lastLocation.
        Location mostRecent = getLocationProvider().getLastKnownLocation(context);

        if (LocationUtils.pickBetter(lastLocation, mostRecent) != lastLocation) {
            onLocation(mostRecent, LocationProvider.Gps);
        }
    }

    public LocationProvider getLocationSource() {
        return locationSource;
    }

    private LocationProvider locationSource = LocationProvider.Unknown;

    private void storeLocation(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Stored under one fixed key and always tagged as a GPS fix, whatever source onLocation
        // was given.
        SettingsStore.putGeoLocation("myCurrentGpsLocation", new LocationFix(LocationFix.LocationSource.GPS, latitude, longitude));
    }


    /**
     * Built lazily and then reused, so stopLocationUpdates removes the listener from the same
     * provider it was registered with.
     */
    private com.dranenor.zwanooutils.LocationProvider getLocationProvider() {
        if (locationProvider == null) {
            locationProvider = new com.dranenor.zwanooutils.LocationProvider();
        }
        return locationProvider;
    }


    public void addListener(LocationObserver listener) {
        dispatcher.addListener(listener);
    }

    public void removeListener(LocationObserver listener) {
        dispatcher.removeListener(listener);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Tells every observer that updates have stopped; it does not touch the provider or the
     * locationUpdating flag.
     */
    public void notifyListeners() {
        dispatcher.dispatchStopped();
    }

    public interface LocationObserver {
        public void onLocation(Location location, LocationProvider provider);
        public void onStopped();
    }

    /**
     * Listen for all listeners thread-safely, forwarding all methods on the observer protocol to them.
     */
    private static class ListenerDispatcher extends SnapshotListenerSet.SetSnapshot<LocationObserver> {

        public void dispatchStopped() {
            // The snapshot is released in finally, so it is returned even if an observer throws
            // partway through the loop.
            Set<LocationObserver> snapshot = (Set<LocationObserver>) acquireSnapshot();
            try {
                for (LocationObserver o : snapshot) {
                    o.onStopped();
                }
            } finally {
                releaseSnapshot(snapshot);
            }
        }

        public void dispatchLocation(Location location, LocationProvider provider) {
            // Iterating a snapshot lets observers add or remove listeners during the callback
            // without disturbing this loop.
            Set<LocationObserver> snapshot = (Set<LocationObserver>) acquireSnapshot();
            try {
                for (LocationObserver o : snapshot) {
                    o.onLocation(location, provider);
                }
            } finally {
                releaseSnapshot(snapshot);
            }
        }

    }

    /**
     * Receives GPS location updates forwarding them in a standard way through the app.
     */
    private class GpsLocationListener implements LocationListener {
        /**
         * Counts every callback, including the last known fix delivered by startLocationUpdates,
         * and is never reset.
         */
        protected int updateCount = 0;

        @Override
        public void onLocationChanged(Location location) {
            NetworkLocationManager.this.onLocation(location, LocationProvider.Gps);
            updateCount++;
            // Compared after incrementing, so a limit of 3 lets three updates through and stops
            // updates on the fourth.
            if (updateCount > gpsUpdateLimit) {
                if (NetworkLocationManager.getInstance().isDebug()) {
                    Log.v("MyLocationListener", "Removing GPS updates as threshold has been reached");
                }
                stopLocationUpdates();
            } else if (gpsUpdateLimit == Integer.MAX_VALUE) {
                // 100 miles in meters
                if (location != null && location.getAccuracy() < 160934.40000000002) {
                    if (NetworkLocationManager.getInstance().isDebug()) {
                        Log.v("MyLocationListener", "Removing GPS updates as accuracy within 100 miles");
                    }
                    stopLocationUpdates();
                }
            }

        }


        @Override
        public void onProviderDisabled(String provider) {
            if (NetworkLocationManager.getInstance().isDebug()) {
                Log.v("MyLocationListener", "onProviderDisabled: " + provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (NetworkLocationManager.getInstance().isDebug()) {
                Log.v("MyLocationListener", "onProviderEnabled: " + provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (NetworkLocationManager.getInstance().isDebug()) {
                Log.v("MyLocationListener", "onStatusChanged: " + provider);
            }
        }
    }

    /*
     *  Helpers for checking network status and cellular id's and generally more than only the wifi/cellular strength.
	 */

    public int getNetworkTypeOf(final Context context) {
        return getNetworkType(context);
    }

    /**
     * Returns -1 for an active, connected Wi-Fi network and the mobile subtype code for a
     * connected cellular network. It returns 0 when nothing is connected or the network is of any
     * other type.
     */
    public static int getNetworkType(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        int result = 0; // Disconnected

        final NetworkInfo mInfo = cm.getActiveNetworkInfo();

        if (mInfo != null && mInfo.isConnected()) {
            // If Wifi use -1 as an identifier
            if (mInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = -1;
            } else if (mInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = mInfo.getSubtype();
            } else {
                result = 0; // Any other connection type
            }
        }

        return result;
    }

    public static NetworkInfo getActiveNetworkInfo2(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, without checking that
     * it is connected, and -1 only when there is no active network; this differs from
     * getNetworkType, where -1 means Wi-Fi.
     */
    public int getNetworkTypeNow() {
        int networkTypeNow = -1;
        final NetworkInfo currActiveNetwork = getActiveNetworkInfo2(context);
        if (currActiveNetwork != null) {
            networkTypeNow = currActiveNetwork.getType();
        }
        return networkTypeNow;
    }

    public boolean isWifi(final Context context) {
        return getNetworkType(context) == -1;
    }

    /**
     * The upper 16 bits become the first part and the lower 16 bits the second; for example, 65538
     * gives one = 1 and two = 65538 - 65536 = 2, so the result is "1:2". The value -1 gives an
     * empty string.
     */
    public static String formatCellId(int cellId) {
        if (cellId != -1) {
            int one = cellId >> 16;
            int two = cellId - (one << 16);

            return String.format(Locale.US, "%d:%d", one, two);
        } else {
            return "";
        }
    }

    public NetworkType getCurrentCellId() {
        // Reads the stored context through getInstance, so init must have run first.
        return NetworkType.fromLegacyCode(NetworkLocationManager.getNetworkType(NetworkLocationManager.getInstance().getContext()));
    }

    /**
     * An override replaces the built-in config URL entirely, and the result is still passed
     * through withBaseUrl.
     */
    public String getConfigUrl() {
        String configUrl = "https://www.speedtest.net/api/android/config.php";
        if (configUrlOverride != null) {
            configUrl = configUrlOverride;
        }
        return withBaseUrl(configUrl);

    }

    public int getServerIndex() {
        return serverIndex;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * A base URL stored under "baseUrlOverride:String" (e.g. http://127.0.0.1:8080) takes the place
     * of the scheme and host of the app's fixed URLs; without it they stay as written.
     */
    public static String withBaseUrl(String url) {
        // With an override set, the override followed by the URL's encoded path is returned, plus
        // "?" and the encoded query when one exists. The URL's own scheme, host, port and any
        // fragment are dropped. An empty or missing override returns the URL unchanged.
        String baseUrl = SettingsStore.getString("baseUrlOverride:String", null);
        if (TextUtils.isEmpty(baseUrl)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        return baseUrl + uri.getEncodedPath() + (query == null ? "" : "?" + query);
    }
}
