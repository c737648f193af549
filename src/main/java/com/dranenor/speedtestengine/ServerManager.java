/*
 * Chooses the server a speed test targets and runs server searches between tests. Requests arrive
 * through setCallback, useAutoSelection and the stage events. maybeStartSearch lets a search start
 * only once the command loop has been delivered and onStopped has run, and only while no test is
 * configured; it then creates a ServerSearch over a copy of the repository's servers. The search
 * listener records the found server as autoServer, hands the result to at most one Callback and
 * may chain another search. getSelection resolves the current server lazily from the mode,
 * favorite, explicit id, autoServer and first repository server, and ServerListener subscribers
 * hear start, stop and change.
 */
package com.dranenor.speedtestengine;

import android.location.Location;
import android.util.Log;

import com.dranenor.error.TestError;
import com.dranenor.framework.Listener;
import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.LoaderHolder;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.CARRIER_ID;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.CARRIER_NAME;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.ISP_ID;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.ISP_NAME;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.SERVER_DISTANCE;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.SERVER_ID;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.SERVER_LOCATION;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.SERVER_NAME;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.SERVER_SELECT_METHOD;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory.buildAttributeMap;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Event.FIND_SERVER_FAILURE;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Event.FIND_SERVER_SUCCESS;

public class ServerManager implements ServerSelector, NetworkLocationManager.LocationObserver, StageObserver {
    private final ExecutorService executor;
    @Unguarded
    protected final Settings2 settings;
    private final ServerRepository serverRepository;
    private final AnalyticsTracker analytics;

    /**
     * Null until the loader delivers the loop; until then maybeStartSearch returns early.
     */
    private JniCommandLoop commandLoop;
    /**
     * False until onStopped runs, and no search starts before that.
     */
    private boolean started = false;

    private SelectionMode mode = SelectionMode.Engine;
    /**
     * Cached result of getSelection. It is reset to unselected whenever the choice must be
     * re-resolved on the next getSelection call.
     */
    private ServerSelection selection = ServerSelection.unselected();
    /**
     * Server from the latest successful search. Engine mode uses it when no favorite exists, and
     * UserAuto mode always uses it.
     */
    private ServerInfo autoServer;
    /**
     * Results of the last search that found a server. It is null before that, or when that search
     * was not a ServerSelector2.
     */
    private List<ServerResult> serverList;
    /**
     * True from onConfig until onFinish or onError; while set, no search starts.
     */
    private boolean paused = false;
    /**
     * Asks for a search even when no callback is waiting; it is cleared when a search actually
     * starts.
     */
    private boolean refreshRequested = false;

    /**
     * Read only in UserExplicit mode, where a value below zero resolves to no explicit server.
     */
    private long explicitServerId;

    /**
     * Callback registered by setCallback and not yet bound to a search. A later setCallback
     * replaces it, and the replaced one is never invoked.
     */
    private Callback pendingCallback;

    /**
     * Callback that the running search will answer; takeCallback hands it out at most once.
     */
    private Callback activeCallback;
    /**
     * Running search, or null. It is cleared by takeCallback when a search reports, and by
     * cancelSearch.
     */
    private ServerSearch search;
    /**
     * Listener of the current search. Listeners of earlier searches compare unequal to it and
     * ignore their own reports.
     */
    private ServerSearch.SearchListener searchListener;

    private final ListenerSet listeners = new ListenerSet();

    public interface ServerListener {
        void onStart3();
        void onStop3();
        void onUpdate();
    }

    private enum SelectionMode  {
        // The engine decides how to do the server selection; I.e. auto or favorites
        Engine,

        // The user selected auto selection
        UserAuto,

        // The user explicitly selected a server
        UserExplicit
    }

    public ServerManager(ExecutorService executor,
                         LoaderHolder loader,
                         AnalyticsTracker analytics,
                         Settings2 settings,
                         ServerRepository serverRepository)
    {
        this.executor = executor;
        this.analytics = analytics;
        this.settings = settings;
        this.serverRepository = serverRepository;
        // No search can start until this delivers the loop, so an early setCallback waits in
        // pendingCallback until then.
        loader.requestLoop(new Listener<JniCommandLoop>() {
            @Override
            public void onEvent(JniCommandLoop target) {
                commandLoop = target;
                maybeStartSearch();
            }
        });
    }

    public void attach(NetworkLocationManager network, SpeedTestController controller) {
        network.addListener(this);
        controller.addObserver(this);
    }

    public void addListener(ServerListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(ServerListener listener) {
        listeners.removeListener(listener);
    }

    public void selectServer(long id)
    {
        // The previous server is captured before the mode changes. onServerChanged then compares
        // it with the newly resolved server and notifies only when the server really changed.
        ServerInfo last = getCurrentServer();
        mode = SelectionMode.UserExplicit;
        explicitServerId = id;
        selection = ServerSelection.unselected();
        // There is no explicit way to set the selection, the call to
        // getSelection will resolve this and get the newly selected
        // server
        onServerChanged(last);
    }

    public void useAutoSelection()
    {
        ServerInfo last = getCurrentServer();
        // Reset selection
        mode = SelectionMode.UserAuto;
        selection = ServerSelection.unselected();
        onServerChanged(last);
        // A refresh search is started only when none is running and no test is in progress;
        // otherwise nothing is requested here.
        if (!paused && search == null) {
            refreshRequested = true;
            maybeStartSearch();
        }
    }

    public void saveFavoriteServer(long serverId) {
        settings.putLong("FavoriteServerId", serverId);
    }

    public ServerInfo getFavoriteServer() {
        // -1 marks that no favorite was saved. An id that is no longer in the repository also
        // yields null.
        long id = settings.getLong("FavoriteServerId", -1);
        return id > -1 ? serverRepository.findServer(id) : null;
    }

    public ServerInfo getAutoServer() {
        return autoServer;
    }

    public boolean isSearching() {
        return search != null;
    }

    @Override
    public ServerSelection getSelection() {

        // Resolution order by mode: Engine tries the favorite, then autoServer; UserAuto tries
        // autoServer only; UserExplicit looks up explicitServerId on every call and keeps the
        // earlier selection if the id is not found. Example: in Engine mode with no favorite and
        // autoServer unset, nothing resolves here, so the fallback below picks the first
        // repository server.
        switch (mode) {
            case Engine:
                if (!selection.hasServer()) {
                    ServerInfo server = getFavoriteServer();
                    if (server != null) {
                        selection = new ServerSelection(server, 2);
                    }
                }
                if (!selection.hasServer()) {
                    resetSelection();
                }
                break;
            case UserAuto:
                if (!selection.hasServer()) {
                    resetSelection();
                }
                break;
            case UserExplicit:
                if (explicitServerId > -1) {
                    ServerInfo server = serverRepository.findServer(explicitServerId);
                    if (server != null) {
                        selection = new ServerSelection(server, 2);
                    }
                }
                break;
        }

        if (!selection.hasServer()) {
            // The selection may not exist if the server manager
            // is not configured with any servers.
            List<ServerInfo> servers = serverRepository.getServers();
            if (servers.size() > 0) {
                selection = new ServerSelection(servers.get(0), 2);
            }
        }
        return selection;
    }

    private void resetSelection() {
        // The auto server wins when it is known. Otherwise the selection is cleared so the
        // repository fallback in getSelection can apply.
        if (autoServer == null) {
            selection = ServerSelection.unselected();
        } else {
            selection = new ServerSelection(autoServer, 1);
        }
    }

    @Override
    public void setCallback(final Callback callback) {
        // A null callback throws instead of being stored.
        if (callback == null)
            throw new NullPointerException("null callback");

        pendingCallback = callback;
        maybeStartSearch();
    }

    public List<ServerResult> getServerList() {
        return serverList;
    }

    @Override
    public void onLocation(Location location, LocationProvider provider) {

    }

    @Override
    public void onStopped() {
        // Enables searching and requests a refresh, so a search can start even with no callback
        // waiting.
        started = true;
        refreshRequested = true;
        maybeStartSearch();
    }

    @Override
    public void onSuiteComplete() {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onConfig(TestSessionConfig config) {
        // Cancelling drops both the waiting and the active callbacks without invoking them.
        // Searches stay blocked until onFinish or onError clears paused.
        paused = true;
        cancelSearch();
    }

    @Override
    public void onFinish() {
        // A search starts here only if a refresh request survived or a callback was registered
        // after onConfig, because cancelSearch cleared the earlier callbacks.
        paused = false;
        maybeStartSearch();
    }

    @Override
    public void onError(TestError error) {
        paused = false;
        maybeStartSearch();
    }

    @Override
    public void onStageComplete(Stage stage, Reading reading) {

    }

    @Override
    public void onStageResult(Stage stage, Reading reading) {

    }

    @Override
    public void onStageStart(Stage stage) {

    }

    private void cancelSearch() {
        // The listener and callbacks are cleared before cancel, so any later report from the
        // cancelled search is treated as orphaned. notifyStop is sent only when a search was
        // running, which pairs it with the earlier notifyStart.
        ServerSearch prevSearch = search;
        search = null;
        searchListener = null;
        pendingCallback = null;
        activeCallback = null;
        if (prevSearch != null) {
            prevSearch.cancel();
            listeners.notifyStop();
        }
    }

    private void maybeStartSearch() {
        // Reasons NOT to start a search:
        // 1. not connected to the command loop
        // 2. not started yet
        // 3. There is no registered callback and no refresh was requested
        // 4. The test is in progress (paused)
        //
        // Reasons TO start a search
        // 1. a refresh was requested
        // 2. a new callback has been registered while no search is
        //    serving one
        if (commandLoop == null || !started || paused || (pendingCallback == null && !refreshRequested)) {
            return;
        }

        // A search is already serving a callback and no new callback
        // is waiting
        if (activeCallback != null && pendingCallback == null) {
            return;
        }

        if (activeCallback == null && search != null) {
            // A search without a callback is running; hand the new
            // callback to it instead of restarting the search
            activeCallback = pendingCallback;
            pendingCallback = null;
            return;
        }

        // Starting a new search makes the waiting callback active; it is null for a plain refresh.
        // Example: refreshRequested is true and no callback waits, so a search starts with
        // activeCallback null, and a later setCallback is attached by the branch above. If a
        // search was already serving a callback, it is replaced here and its earlier callback is
        // dropped unanswered.
        activeCallback = pendingCallback;
        pendingCallback = null;
        refreshRequested = false;

        // The previous search is kept so that notifyStart fires only when no search was running.
        // It is cancelled only after the new search has started, and because its listener has
        // already been replaced, its late reports are ignored.
        ServerSearch lastSearch = search;
        Location lastLocation = NetworkLocationManager.getInstance().getLastLocation();
        if (lastLocation == null) {
            // Without a known location, search with a placeholder location
            lastLocation = new Location("Fake");
        }

        if (NetworkLocationManager.getInstance().isDebug()) {
            Log.v("ServerManager", String.format(
                    "pingClosestServers using lat=%f lon=%f",
                    lastLocation.getLatitude(), lastLocation.getLongitude()));
        }

        // Clone the list to prevent future updates
        List<ServerInfo> servers = new ArrayList<>(serverRepository.getServers());
        TestSessionConfig config = NetworkLocationManager.INSTANCE.getConfig();
        search = createSearch(executor, commandLoop, config, servers);

        searchListener = new ServerSearch.SearchListener() {
            // Captures the search this listener belongs to, because ServerManager.search changes
            // when a later search starts.
            private final ServerSearch search = ServerManager.this.search;

            List<ServerResult> currentResults() {
                // Only ServerSelector2 exposes a result list, so a ServerPicker run yields null.
                return search instanceof ServerSelector2
                        ?
                        ((ServerSelector2 )ServerSelector2.class.cast(search)).getResults()
                        :
                        null;
            }

            @Override
            public void onFound(ServerInfo server) {
                if (searchListener != this) {
                    // This listener has been orphaned
                    return;
                }
                ServerInfo last = getCurrentServer();
                if (mode != SelectionMode.UserExplicit) {
                    // The ServerSelection object needs to be reset so that it
                    // will be updated with the new server. If there has been
                    // any call to getSelection() then the ServerSelection would
                    // have been changed to target the current auto server, and
                    // since the server choice was changed by this callback the
                    // ServerSelection should also be updated
                    selection = ServerSelection.unselected();
                }
                // takeCallback also clears search. That lets the maybeStartSearch call at the end
                // start a new search when a callback or refresh is waiting.
                autoServer = server;
                serverList = currentResults();
                Callback cb = takeCallback();

                // These values come from settings and are null when the keys are absent.
                String ispId = settings.getString("ISPId", null);
                String ispName = settings.getString("ISPName", null);
                String carrierId = settings.getString("carrierId", null);
                String carrierName = settings.getString("carrierName", null);
                analytics.trackEvent(FIND_SERVER_SUCCESS, buildAttributeMap(
                        SERVER_SELECT_METHOD, AnalyticsTracker.ServerSelection.AUTO.toString(),
                        ISP_ID, ispId,
                        ISP_NAME, ispName,
                        CARRIER_ID, carrierId,
                        CARRIER_NAME, carrierName,
                        SERVER_ID, server.getId(),
                        SERVER_NAME, server.getName(),
                        SERVER_LOCATION, server.getSponsor(),
                        SERVER_DISTANCE, server.getDistance()
                ));
                if (cb != null) {
                    cb.onServerFound(server);
                }
                // new server found and callback provided, search is
                // completed
                listeners.notifyStop();
                // Compares against the server captured before autoServer changed. getSelection
                // re-resolves here, so in Engine mode a saved favorite still takes precedence over
                // the new autoServer.
                onServerChanged(last);
                maybeStartSearch();
            }

            @Override
            public void onFailure() {
                if (searchListener != this) {
                    // This listener has been orphaned
                    return;
                }
                // A failure leaves autoServer, serverList and the selection as they were; only the
                // callback is consumed.
                Callback cb = takeCallback();
                analytics.trackEvent(FIND_SERVER_FAILURE);
                if (cb != null) {
                    Exception e = new Exception("Selector failed to find server");
                    cb.onServerError(e);
                }
                // search failure and callback provided, search is
                // completed
                listeners.notifyStop();
                maybeStartSearch();
            }
        };

        // notifyStart pairs with a later notifyStop from onFound, onFailure or cancelSearch. A
        // search that replaces another does not send a second start.
        if (lastSearch == null) {
            listeners.notifyStart();
        }

        search.setListener(searchListener);
        search.start();

        if (lastSearch != null) {
            lastSearch.cancel();
        }
    }

    private ServerInfo getCurrentServer()
    {
        return !selection.hasServer() ? null : selection.getServer();
    }

    private Callback takeCallback()
    {
        // Returns the active callback at most once and marks that no search is running; both
        // search reports call it.
        ServerSelector.Callback cb = activeCallback;
        activeCallback = null;
        search = null;
        return cb;
    }

    private void onServerChanged(final ServerInfo last)
    {
        // getSelection may update the selection as a side effect, so the current server is
        // re-resolved before the comparison.
        if (isDifferentServer(last, getSelection().getServer())) {
            listeners.notifyUpdate();
        }
    }

    private boolean isDifferentServer(ServerInfo lhs, ServerInfo rhs)
    {
        // Both null counts as the same server, exactly one null counts as different, and otherwise
        // ids are compared. Example: two distinct objects that both have id 5 are the same server.
        return lhs == null || rhs == null
                ? lhs != rhs
                : lhs.getId() != rhs.getId();
    }

    /**
     * Typed notifier over a snapshot listener list. Each notify method acquires a snapshot, calls
     * one ServerListener method on every entry, and releases the snapshot in finally even if a
     * listener throws.
     */
    @Unguarded
    protected static class ListenerSet extends SnapshotListenerSet.ListSnapshot<ServerListener> {
        public ListenerSet() {
            super(false);
        }

        /**
         * Sends onStart3. Callbacks run on a snapshot, so a listener may add or remove
         * listeners while being notified.
         */
        public void notifyStart() {
            List<ServerListener> listeners = acquireSnapshot();
            try {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onStart3();
                }
            } finally {
                releaseSnapshot(listeners);
            }
        }

        public void notifyStop() {
            List<ServerListener> listeners = acquireSnapshot();
            try {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onStop3();
                }
            } finally {
                releaseSnapshot(listeners);
            }
        }

        public void notifyUpdate() {
            List<ServerListener> listeners = acquireSnapshot();
            try {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onUpdate();
                }
            } finally {
                releaseSnapshot(listeners);
            }
        }
    }

    @Unguarded
    protected ServerSearch createSearch(
            ExecutorService executor,
            JniCommandLoop loop,
            TestSessionConfig config,
            List<ServerInfo> servers)
    {
        // Exactly one server uses ServerPicker, while zero or several servers use ServerSelector2.
        // The factory methods are protected, so subclasses can substitute other searches.
        return servers.size() == 1
                ? createSingleSearch(servers)
                : createMultiSearch(executor, loop, config, servers);
    }

    @Unguarded
    protected ServerSearch createMultiSearch(
            ExecutorService executor,
            JniCommandLoop loop,
            TestSessionConfig config,
            List<ServerInfo> servers)
    {
        return new ServerSelector2(executor, loop, config, servers);
    }

    @Unguarded
    protected ServerSearch createSingleSearch(final List<ServerInfo> servers)
    {
        return new ServerPicker(servers);
    }
}
