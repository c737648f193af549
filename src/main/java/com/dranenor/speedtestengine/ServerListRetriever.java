/*
 * Fetches the list of test endpoints and the session settings from a configuration URL that
 * carries device, network, advertising and location details. start executes a CompatTask whose
 * listener first registers this object as a location observer and builds the base URL.
 * runInBackground then appends advertising and location parameters, waiting up to three seconds
 * for a location, and parses the response with a ConfigXmlHandler. onResult stores a non-empty
 * server list in SpeedTestDatabase, hands the config to the NetworkLocationManager, reports the
 * outcome through the RetrieveCallback and unregisters the observer. onLocation writes the
 * location fields that the background step reads, so they are volatile and gated by a one-shot
 * latch.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.dranenor.androidcompat.TelephonyManagerCompat;
import com.dranenor.compatibility.DeviceHardware;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.speedtestengine.server.DisplayQueryParams;
import com.dranenor.speedtestengine.tasks.CompatTask;
import com.dranenor.speedtestengine.tasks.TaskListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerListRetriever implements NetworkLocationManager.LocationObserver {

    private final Context context;
    private final ConfigProvider configProvider;
    private final Settings2 settings;
    private final NetworkLocationManager locationManager;

    /**
     * Optional hook run at the very start of onPreExecute2, before the observer is registered.
     */
    protected Runnable onStart = null;

    /**
     * Receives the outcome: onResult sets its succeeded flag before running it, so isSucceeded is
     * non-null inside the completion action.
     */
    protected RetrieveCallback callback = null;

    /**
     * Last failure seen, written in runInBackground or onResult and read through getError; nothing
     * here resets it to null.
     */
    protected Exception error = null;

    private CompatTask<Void, Integer, Boolean> asyncTask;
    /**
     * Base URL built in onPreExecute2; runInBackground extends a copy of it with advertising and
     * location parameters.
     */
    private String serverListUrl;

    /**
     * Passed to ConfigXmlHandler.setLocationEnabled: false once lat and lon went into the URL,
     * true when no coordinates were added; an interrupted wait leaves the previous value,
     * initially true.
     */
    private boolean trackAdOptOut = true;

    /**
     * Filled by the background step and read in onResult, hence volatile.
     */
    private volatile ServerList servers;

    private volatile TestSessionConfig config;

    private volatile Location location = null;
    private volatile LocationProvider locationSource = null;
    /**
     * Count of one: the first onLocation call releases the wait in appendLocationParams, and
     * because it is never reset, any later wait on this instance returns at once.
     */
    private final CountDownLatch locationLatch = new CountDownLatch(1);

    private TaskListener<Void, Integer, Boolean> retrieveTask = new TaskListener<Void, Integer, Boolean>() {
        @Override
        public void onPreExecute2() {
            if(onStart != null) {
                onStart.run();
            }

            // Registered before the background step so onLocation can deliver a fix while
            // appendLocationParams waits; onResult removes it again.
            locationManager.addListener(ServerListRetriever.this);
            LocationProvider provider = locationManager.getLocationSource();
            // With GPS as the source, the last known fix is used immediately; onLocation also
            // counts down the latch, so the background step will not wait even when that fix is
            // null.
            if (provider == LocationProvider.Gps) {
                // Use the last GPS location right away
                Location location = locationManager.getLastLocation();
                onLocation(location, provider);
            }
            // Computed once per run and kept in a field so runInBackground can extend it.
            serverListUrl = buildServerListUrl();
        }

        @Override
        public Boolean runInBackground(Void... params) {
            // Created through the overridable createParser hook, so a subclass can supply another
            // handler.
            ConfigXmlHandler mConfigXmlHandler = createParser(context, configProvider);
            Boolean ok = Boolean.TRUE;
            try {
                Uri.Builder builder = Uri.parse(serverListUrl).buildUpon();

                // Advertising parameters go first; their checked failures are swallowed and only
                // leave them out.
                appendAdvertisingParams(builder);

                Log.d("SpeedTestDebug", "RetrieveServerListTask:doInBackground");

                // May block for up to three seconds while waiting for a location.
                appendLocationParams(builder);

                URL url = new URL(builder.build().toString());
                // Must come after appendLocationParams, which sets trackAdOptOut; e.g. with
                // coordinates appended, the handler gets false.
                mConfigXmlHandler.setLocationEnabled(trackAdOptOut);
                mConfigXmlHandler.parse(url);
                // A parse error makes the result false and is kept in error, yet the server list
                // and config are still taken below.
                ok = !mConfigXmlHandler.hasParseError();
                if (!ok)
                    error = mConfigXmlHandler.getParseError();

                servers = mConfigXmlHandler.takeServerList();

                config = mConfigXmlHandler.takeSpeedTestConfig();

                settings.getPrefsFile();

            } catch (MalformedURLException ex) {
                error = ex;
                ok = Boolean.FALSE;
            } catch (Exception ex) {
                error = ex;
                ok = Boolean.FALSE;
            }
            return ok;
        }

        @Override
        public void onProgress(Integer... values) {
        }

        @Override
        public void onCancelled2() {
        }

        @Override
        public void onResult(Boolean result) {
            // Logs the message when there is one, otherwise a generic text; the exception is
            // attached in both cases.
            if (!result && error != null) {
                if (error.getMessage() != null)
                    Log.e("RetrieveServerListTask", error.getMessage(), error);
                else
                    Log.e("RetrieveServerListTask", "Unknown error occured", error);
            }

            if (result) {

                // A clean parse with no servers still fails: a null or empty list sets error to
                // "No test endpoints provided" unless an earlier error exists, and result becomes
                // false, so neither the database nor the config is updated.
                if (servers != null && !servers.isEmpty()) {
                    SpeedTestDatabase.setServers(servers);
                    locationManager.notifyListeners();
                } else {
                    if (error == null) {
                        error = new Exception("No test endpoints provided");
                    }
                    result = false;
                }
            }

            // The config is applied only on overall success, meaning a parse without error and at
            // least one server.
            if (result && config != null) {
                locationManager.setConfig(config);
            }

            // succeeded is set before run so the completion action can read it.
            if (callback != null) {
                callback.succeeded = result;
                callback.run();
            }

            // Unregistered last, after the callback, on success and failure alike.
            locationManager.removeListener(ServerListRetriever.this);
        }
    };

    public ServerListRetriever(final Context context,
                           final ExecutorService executor,
                           final Settings2 settings,
                           final NetworkLocationManager locationManager,
                           final ConfigProvider configProvider) {
        this.context = context;
        this.configProvider = configProvider;
        this.settings = settings;
        this.locationManager = locationManager;
        // One task per instance, bound to the listener above; start only executes it.
        asyncTask = new CompatTask<Void, Integer, Boolean>(executor);
        asyncTask.setListener(retrieveTask);
    }

    public void start() {
        asyncTask.execute();
    }

    private void appendAdvertisingParams(Uri.Builder builder) {

        try {
            // Goes through the overridable fetchAdvertisingInfo; if it throws one of the three
            // caught exceptions, no gaid parameters are added.
            AdvertisingIdClient.Info advertisingInfo = fetchAdvertisingInfo();
            builder.appendQueryParameter("gaid", advertisingInfo.getId());
            builder.appendQueryParameter("gaidOptOut", Boolean.toString(advertisingInfo.isLimitAdTrackingEnabled()));
        } catch (IOException |
                GooglePlayServicesNotAvailableException |
                GooglePlayServicesRepairableException ex) {
        }
    }

    @Unguarded
    protected AdvertisingIdClient.Info fetchAdvertisingInfo() throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
    }


    @Override
    public void onStopped() {
    }

    @Override
    public void onLocation(Location location, LocationProvider provider) {
        // Stores the fix and its source, then releases the latch, which also wakes a pending await
        // in appendLocationParams.
        this.location = location;
        this.locationSource = provider;
        this.locationLatch.countDown();
    }

    public RetrieveCallback getCallback() {
        return callback;
    }

    public void setCallback(RetrieveCallback callback) {
        this.callback = callback;
    }

    private void appendLocationParams(Uri.Builder builder) {
        try {
            // Both fields are read into locals once; provider falls back to Unknown when no source
            // has been reported.
            Location location = this.location;
            LocationProvider provider = locationSource;
            if (provider == null)
                provider = LocationProvider.Unknown;

            // Wait for a short period of time for a location to arrive
            if (location == null
                    && locationManager.isLocationUpdating()) {
                // Waits only when no fix has arrived and the manager is still updating; after
                // await returns, whether released or timed out, the fields are read again.
                this.locationLatch.await(3, TimeUnit.SECONDS);
                location = this.location;
                if (locationSource != null)
                    provider = locationSource;
            }

            if (location != null) {
                // Coordinates use SpeedTestDatabase's decimal format, and coord_src sends the
                // provider's numeric code.
                builder.appendQueryParameter("lat",
                        SpeedTestDatabase.getDecimalFormat().format(location.getLatitude()));

                builder.appendQueryParameter("lon",
                        SpeedTestDatabase.getDecimalFormat().format(location.getLongitude()));

                // Add provider
                builder.appendQueryParameter("coord_src",
                        Integer.toString(provider.getCode()));
                trackAdOptOut = false;
            } else {
                trackAdOptOut = true;
            }
        } catch (InterruptedException ex) {

        }
    }

    @Unguarded
    protected ConfigXmlHandler createParser(Context context,
                                            ConfigProvider configProvider) {
        return new ConfigXmlHandler(context, configProvider);
    }

    private String buildServerListUrl() {
        // Starts from the manager's config URL and adds build, device, app version and network
        // details, each as a query parameter.
        Uri.Builder builder = Uri.parse(locationManager.getConfigUrl()).buildUpon();

        builder.appendQueryParameter("android_api", Integer.toString(Build.VERSION.SDK_INT));
        builder.appendQueryParameter("dct", Integer.toString(locationManager.getNetworkTypeNow()));

        builder.appendQueryParameter("brand", Build.BRAND);
        builder.appendQueryParameter("device", Build.DEVICE);
        builder.appendQueryParameter("hardware", DeviceHardware.getHardware());
        builder.appendQueryParameter("build_id", Build.ID);
        builder.appendQueryParameter("manufacturer", Build.MANUFACTURER);
        builder.appendQueryParameter("model", Build.MODEL);
        builder.appendQueryParameter("product", Build.PRODUCT);
        // createAppInfo is called for each version parameter, creating a new VersionProvider every
        // time.
        builder.appendQueryParameter("appversion", createAppInfo().getVersionName().getVersion());
        builder.appendQueryParameter("appversion_extended", createAppInfo().getAppVersion().getVersion());
        builder.appendQueryParameter("imei", locationManager.getDeviceId2());
        builder.appendQueryParameter("fingerprint", Build.FINGERPRINT);
        builder.appendQueryParameter("deviceIpAddress", settings.getPrefsName());
        builder.appendQueryParameter("ni", Integer.toString(locationManager.getNetworkTypeOf(context)));

        TelephonyManager tp = TelephonyManagerCompat.getTelephonyManager(context);
        // Operator parameters are added only when a TelephonyManager is available; each string
        // goes through LogFormat.stringOf.
        if (tp != null) {
            builder.appendQueryParameter("network_operator",
                LogFormat.stringOf(tp.getNetworkOperator()));
            builder.appendQueryParameter("carriers",
                LogFormat.stringOf(tp.getSimOperator()));
            builder.appendQueryParameter("network_operator_name",
                LogFormat.stringOf(tp.getNetworkOperatorName()));
            builder.appendQueryParameter("sim_operator",
                LogFormat.stringOf(tp.getSimOperator()));
            builder.appendQueryParameter("sim_operator_name",
                LogFormat.stringOf(tp.getSimOperatorName()));
            builder.appendQueryParameter("pt",
                Integer.toString(tp.getPhoneType()));
        }

        // The default -1 means no favourite is set; any stored id of 0 or more is sent, e.g. 42
        // adds serverid=42.
        final long favoriteServerId = settings.getLong("FavoriteServerId", -1L);
        if(favoriteServerId > -1) {
            builder.appendQueryParameter("serverid", Long.toString(favoriteServerId));
        }

        // Display-related parameters are appended last, by a DisplayQueryParams from the
        // overridable createTraceRouter.
        DisplayQueryParams traceRouter = createTraceRouter();
        traceRouter.appendTo(builder);

        return builder.toString();
    }

    @Unguarded
    protected DisplayQueryParams createTraceRouter() {
        return new DisplayQueryParams(context);
    }

    public Exception getError() {
        return error;
    }

    @Unguarded
    protected VersionProvider createAppInfo() {
        return new VersionProvider(context);
    }

}
