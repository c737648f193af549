/*
 * Fetches the session configuration through a ServerListRetriever and reports the outcome to two
 * audiences: persistent ConfigListeners and one-shot ConfigCallbacks. requestConfig answers a
 * callback at once when a config has already loaded; otherwise it queues the callback and starts a
 * retrieval, with at most one retriever running at a time. When that retriever finishes, success
 * marks the manager ready, notifies listeners and drains the queue, while failure passes the
 * retriever's error to both. Location updates also start a retrieval, and after a successful load
 * a recorded location change can trigger one more.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ConfigurationManager implements NetworkLocationManager.LocationObserver, ConfigProvider {
    private static final String TAG = "ConfigurationManager";

    public interface ConfigListener {
        /**
         * The server list has been loaded; the loaded config is passed in.
         */
        void onConfigLoaded(TestSessionConfig testSessionConfig);

        /**
         * Called when retrieving the configuration failed.
         */
        void onError(Exception error);

        /**
         * Retrieval of the server list is starting.
         */
        void onReady();
    }

    private final ExecutorService executor;
    private final Context context;
    private final NetworkLocationManager configSource;
    private final com.dranenor.speedtestengine.config.ConfigProvider configStore;
    private ServerListRetriever serverListRetriever;
    private final ConfigListenerList listeners;
    /**
     * Set on the first successful load and never cleared here, so later requestConfig calls answer
     * immediately even while a refresh runs.
     */
    private boolean ready = false;
    /**
     * Records that a location arrived; refreshOnLocation checks and clears it after the next
     * successful load.
     */
    private boolean locationChanged = false;
    private List<ConfigCallback> pendingCallbacks = new LinkedList<ConfigCallback>();

    /**
     *
     * @param context Context passed to each ServerListRetriever
     * @param executor An executor passed to each ServerListRetriever
     * @param configSource source of the current config and locations
     * @param configStore config store passed to each ServerListRetriever
     */
    public ConfigurationManager(Context context, ExecutorService executor, NetworkLocationManager configSource, com.dranenor.speedtestengine.config.ConfigProvider configStore)
    {
        listeners = new ConfigListenerList(false);
        this.context = context;
        this.executor = executor;
        this.configSource = configSource;
        this.configStore = configStore;
    }

    public void addListener(ConfigListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public void requestConfig(ConfigCallback callback) {
        // The callback is queued before retrieval starts, so it is already in pendingCallbacks
        // whenever the retriever completes; if a retrieval is already running, the callback simply
        // waits for that one.
        if (!notifyOrQueue(callback))
        {
            retrieveServerList();
        }
    }

    /**
     *
     * @return True if the notification has been sent, false if callback has been queued.
     */
    public boolean notifyOrQueue(ConfigCallback callback) {
        boolean notified;
        if (ready) {
            callback.onReady();
            notified = true;
        } else {
            pendingCallbacks.add(callback);
            notified = false;
        }

        return notified;
    }

    @Override
    public TestSessionConfig getConfig() {
        return configSource.getConfig();
    }

    @Override
    public void onLocation(Location location, LocationProvider provider) {
        // The flag survives when retrieveServerList returns early because a retrieval is in
        // flight, so the location is reconsidered once that retrieval succeeds.
        locationChanged = true;
        retrieveServerList();
    }

    @Override
    public void onStopped() {}

    private void retrieveServerList() {
        // Only one retriever at a time; concurrent requests join the running one through the
        // pending queue.
        if (serverListRetriever != null) {
            return;
        }
        Log.v(TAG, "retrieveServerList start");

        listeners.notifyReady();

        final ServerListRetriever retriever = createRetriever();
        retriever.setCallback(new RetrieveCallback());
        // The completion hook captures this retriever so onRetrieverFinished can tell whether it
        // is still the current one.
        retriever.getCallback().setOnComplete(new Runnable() {
            @Override
            public void run() {
                onRetrieverFinished(retriever);
            }
        });
        serverListRetriever = retriever;
        retriever.start();
    }

    @Unguarded
    protected ServerListRetriever createRetriever() {
        return new ServerListRetriever(context, executor, new DefaultSettings(), configSource, configStore);
    }

    @Unguarded
    protected void onRetrieverFinished(ServerListRetriever retriever) {
        // Completions from a retriever that is no longer current are ignored.
        if (serverListRetriever != retriever) {
            return;
        }
        serverListRetriever = null;
        // isSucceeded can return null, which is handled as a failure just like false.
        if (retriever.getCallback().isSucceeded() != null && retriever.getCallback().isSucceeded()) {
            applyConfig();
        } else {
            notifyFailure(retriever.getError());
        }
    }

    private void applyConfig() {
        ready = true;
        listeners.notifyLoaded(configSource.getConfig());
        // The queue is swapped for a fresh list before the loop, so each pending callback is
        // answered once.
        for (ConfigCallback callback : takePendingCallbacks()) {
            callback.onReady();
        }
        refreshOnLocation();
    }

    private void notifyFailure(Exception error) {
        listeners.notifyError(error);
        // ready is left unchanged, so a request after a failure, with no earlier success, starts a
        // new retrieval.
        for (ConfigCallback callback : takePendingCallbacks()) {
            callback.onError(error);
        }
    }

    private void refreshOnLocation() {
        if (!locationChanged) {
            return;
        }
        locationChanged = false;
        Location current = configSource.getLastLocation();
        Location postRetrieve = configSource.getIpLocation();
        if (shouldRefresh(postRetrieve, current)) {
            retrieveServerList();
        }
    }

    private boolean shouldRefresh(Location config, Location current) {
        // distanceTo gives metres, and -1 marks a missing IP location. Example: with a minimum
        // distance of 1000, a gap of 5000 refreshes and 800 does not; a last location without
        // altitude never refreshes.
        float distance = (config != null) ? config.distanceTo(current) : -1;
        return (current.hasAltitude() && (distance == -1 || distance > NetworkLocationManager.getInstance().getMinDistance()));
    }

    private List<ConfigCallback> takePendingCallbacks() {
        List<ConfigCallback> callbacks = pendingCallbacks;
        pendingCallbacks = new LinkedList<ConfigCallback>();
        return callbacks;
    }
}
