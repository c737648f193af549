/*
 * Decides when queued reports may be uploaded by combining lifecycle, network, configuration and
 * test-stage events into a few flags, and forwards the resulting work to a ReportManager through
 * ReportDispatcher. Most event handlers update a flag or the current network, then call tryUpload
 * to start uploads once every condition holds, or stopUpload to cancel them. The network also
 * decides which report types are sent; these are kept in filter, which is rebuilt on each network
 * change. The report configuration is applied once, from either a freshly loaded config or the
 * saved settings, and is broadcast to registered listeners.
 */
package com.dranenor.speedtestengine.reporting;

import android.net.ConnectivityManager;

import com.dranenor.error.TestError;
import com.dranenor.framework.Listener;
import com.dranenor.framework.ListenerBroadcaster;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.Loader;
import com.dranenor.speedtest.app.net.NetworkMonitor;
import com.dranenor.speedtest.app.net.NetworkState;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.ConfigurationManager;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import bolts.Task;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * The ReportController keeps track of whether or not reporting should be active based on
 * various states in the app, and dispatches the matching work to the ReportManager.
 *
 * @see ReportManager
 */
public class ReportController implements
        Listener<Loader>,
        NetworkMonitor.Listener,
        ServerManager.ServerListener,
        StageObserver,
        ConfigurationManager.ConfigListener,
        ReportWriter.ReportListener
{
    /**
     * Report configuration applied by setReport; reported becomes true at the same time and blocks
     * any later replacement.
     */
    private NetworkSample state;
    private boolean reported = false;

    /**
     * True while report uploads are blocked.
     */
    @Unguarded
    boolean blocked = false;

    /**
     * True between onStart3 and onStop3.
     */
    @Unguarded
    boolean suspended = false;

    /**
     * True between onStart and onEnd.
     */
    @Unguarded
    boolean stopped = false;

    /**
     * True once the loader is ready (its whenReady callback).
     */
    @Unguarded
    boolean foreground = false;

    /**
     * Current network, or null when disconnected.
     */
    private NetworkState networkInfo = null;

    /**
     * Indicates filter for upload processing.
     */
    private ReportFilter filter = ReportFilter.create();

    private final ListenerBroadcaster<NetworkSample> reportListeners = new ListenerBroadcaster<>();
    private final PartialFailedSettings settings;
    private final ReportDispatcher dispatcher;
    private NetworkMonitor networkMonitor;

    protected ReportController(PartialFailedSettings settings, ReportDispatcher dispatcher, NetworkMonitor networkMonitor) {
        this.settings = settings;
        this.dispatcher = dispatcher;
        this.networkMonitor = networkMonitor;
        // The starting network is read before refreshFilter so the first filter already reflects
        // it.
        networkInfo = networkMonitor.getCurrentNetwork();
        refreshFilter();
    }

    public ReportController(PartialFailedSettings settings, ReportManager manager, ExecutorService executor, NetworkMonitor networkMonitor) {
        this(settings, new ReportDispatcher(executor, manager), networkMonitor);
    }

    public void addReportListener(Listener<NetworkSample> listener) {
        reportListeners.addListener(listener);
    }

    public void removeReportListener(Listener<NetworkSample> listener) {
        reportListeners.removeListener(listener);
    }

    /**
     * Controller logic for whether reports should be uploaded.
     *
     * Since multiple conditions need to be checked in order to upload, a single method checks
     * all of them and dispatches an upload if every one holds.
     */
    @Unguarded
    void tryUpload() {
        // All four must hold: a ready loader, a current network, an applied report configuration,
        // and no blocking, suspending or stopping flag. For example, after onConfigLoaded with no
        // network yet, nothing is submitted until onNetworkChanged arrives.
        if (foreground && hasNetwork() && reported && isUploadAllowed()) {
            dispatcher.submitUpload(filter);
        }
    }

    private boolean hasNetwork() {
        return networkInfo != null;
    }

    private boolean isUploadAllowed() {
        return !blocked && !suspended && !stopped;
    }

    @Unguarded
    void stopUpload() {
        dispatcher.dispatchStop();
    }

    @Override
    public void onStart3() {
        suspended = true;
        // Cancels work already running in the ReportManager; clearing suspended later goes back
        // through tryUpload.
        stopUpload();
    }

    @Override
    public void onStop3() {
        suspended = false;
        tryUpload();
    }

    @Override
    public void onUpdate() {
        // ignore
    }

    @Override
    public void onSuiteComplete() {
        // ignore
    }

    @Override
    public void onStart2() {
        // ignore
    }

    @Override
    public void onStop() {
        // Both onStop and onConfig block uploads; only onFinish or onError lift the block.
        blocked = true;
        stopUpload();
    }

    @Override
    public void onConfig(TestSessionConfig config) {
        blocked = true;
        stopUpload();
    }

    @Override
    public void onFinish() {
        blocked = false;
        tryUpload();
    }

    @Override
    public void onError(TestError callback) {
        blocked = false;
        tryUpload();
    }

    @Override
    public void onStageResult(Stage stage, Reading reading) {
        // ignore
    }

    @Override
    public void onStageComplete(Stage stage, Reading result) {
        // ignore
    }

    @Override
    public void onStageStart(Stage stage) {
        // ignore
    }

    @Override
    public void onNetworkChanged(NetworkState state) {
        networkInfo = state;
        refreshFilter();
        tryUpload();
    }

    @Override
    public void onDisconnected() {
        networkInfo = null;
        refreshFilter();
        // Disconnection asks the ReportManager to suspend rather than cancel, and the filter is
        // rebuilt empty because networkInfo is now null.
        dispatcher.dispatchStart();
    }

    private void refreshFilter() {
        // With no network the filter keeps an empty type set; otherwise it starts from every
        // report type.
        ReportFilter item = ReportFilter.create();
        if (networkInfo != null) {
            Set<Integer> typesToSend = ReportTypes.all();

            if(!isUnmeteredNetwork(networkInfo)) {
                // Report type 3 is only sent over unmetered networks
                typesToSend.remove(3);
            }

            item.setTypes(typesToSend);

        }

        // Replaced rather than changed in place, so a filter already handed to submitUpload keeps
        // its own types.
        filter = item;
    }

    private boolean isUnmeteredNetwork(NetworkState state) {
        final List<Integer> unmetered = Arrays.asList(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET);

        // Counts as unmetered only on Wi-Fi or Ethernet that is not metered; anything else drops
        // type 3.
        return unmetered.contains(state.getType()) && !state.isMetered();
    }

    @Override
    public void onReady() {
        // ignore
    }

    @Override
    public void onConfigLoaded(TestSessionConfig item) {
        NetworkSample report = item.getReportConfig();
        // Saved even when a configuration was already applied, in which case setReport ignores
        // this one.
        settings.saveSettings(report);
        setReport(report);
    }

    @Override
    public void onError(Exception value) {
        // A configuration load error falls back to the saved settings, unless a configuration is
        // already applied.
        loadReport();
    }

    private void loadReport() {
        if (reported) {
            return;
        }

        NetworkSample report = settings.loadSettings();
        setReport(report);
    }

    private void setReport(NetworkSample report) {
        if (reported) {
            return;
        }

        // Set before dispatching so the configuration can only be applied once; listeners get it
        // first, then the ReportManager, then an upload is attempted.
        reported = true;
        state = report;
        reportListeners.dispatch(state);

        dispatcher.dispatchReport(state);

        tryUpload();
    }

    @Override
    public void onStart() {
        stopped = true;
        stopUpload();
    }

    @Override
    public void onEnd() {
        stopped = false;
        tryUpload();
    }

    public void onStoreStatus(int status) {
        // Fall back to the saved report settings on any status other than 1.
        if (status != 1) {
            loadReport();
        }
    }

    @Override
    public void onEvent(Loader loader) {
        // Tracks readiness both ways, so a loader that stops being ready also blocks uploads.
        foreground = loader.isReady();
        tryUpload();
    }

    /**
     * ReportDispatcher runs ReportManager calls on the given executor.
     */
    protected static class ReportDispatcher {
        private final ExecutorService executor;
        private final ReportManager worker;

        protected ReportDispatcher(ExecutorService executor, ReportManager worker) {
            this.executor = executor;
            this.worker = worker;
        }

        /**
         * Each method wraps a single ReportManager call in a bolts Task on the executor and
         * returns at once; the caller neither waits for nor sees its result.
         */
        public void submitUpload(final ReportFilter filter) {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Uses the filter captured at submit time, not whatever filter the controller
                    // holds when the task runs.
                    worker.resume(filter);
                    return null;
                }
            }, executor);
        }

        public void dispatchStart() {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    worker.suspend();
                    return null;
                }
            }, executor);
        }

        public void dispatchStop() {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    worker.cancel();
                    return null;
                }
            }, executor);
        }

        public void dispatchReport(final NetworkSample report) {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    worker.deliverReport(report);
                    return null;
                }
            }, executor);
        }
    }

}
