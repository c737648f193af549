/*
 * Bridges Mapbox map events and carrier choices to the registered CoverageListeners. Map change
 * codes are debounced: each one cancels and reposts a task on a main-looper handler, so listeners
 * hear once after delayMillis of quiet. A carrier change is forwarded at once, after its analytics
 * attributes and event are recorded. Camera callbacks report the first zoom and the first pan as
 * analytics events, each compared with the position captured when a move starts. addMapListeners
 * must be called before any map or camera events arrive, and removeMapListeners detaches them.
 */
package com.dranenor.speedtest.coverage;

import android.content.Context;
import android.os.Handler;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.coverage.CoverageContracts.CarrierChangeListener;
import com.dranenor.speedtest.coverage.CoverageContracts.CoverageListener;
import com.dranenor.speedtest.coverage.CoverageContracts.CoverageRegistrar;
import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController.CarrierEntry;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Event;

import java.util.List;

public class CoverageMapListener implements MapView.OnMapChangedListener, MapboxMap.OnCameraMoveListener, MapboxMap.OnCameraMoveStartedListener, CarrierChangeListener, CoverageRegistrar {

    /**
     * Built on the context's main looper, so the debounced notifications run on the UI thread.
     */
    private final TaskExecutor scheduler;
    private final CoverageListenerList listeners;
    private final ListenerTask<CoverageListenerList> mapLoadedTask;
    private final ListenerTask<CoverageListenerList> mapClearedTask;
    private final MapboxMap map;
    private final long delayMillis;
    private final AnalyticsTracker analytics;

    // for recording interactions
    private boolean panned = false;
    /**
     * panned and zoomed only ever go from false to true, so each kind of interaction is tracked at
     * most once per instance.
     */
    private boolean zoomed = false;
    /**
     * Set in onCameraMoveStarted and read in onCameraMove, which relies on a move-start callback
     * having come first.
     */
    private CameraPosition lastCameraPosition;

    public CoverageMapListener(long delayMilliseconds, MapboxMap map, Context context, AnalyticsTracker analytics) {
        this.map = map;
        this.delayMillis = delayMilliseconds;
        Handler h = new Handler(context.getMainLooper());
        this.scheduler = new HandlerTaskExecutor(h);
        this.analytics = analytics;

        listeners = new CoverageListenerList(map);
        // Each task keeps its own reference to the list and notifies only when that reference is
        // this instance's list.
        mapClearedTask = new ListenerTask<CoverageListenerList>(listeners) {
            @Override
            public void run() {
                if (target == listeners) {
                    listeners.notifyMapCleared();
                }
            }
        };

        mapLoadedTask = new ListenerTask<CoverageListenerList>(listeners) {
            @Override
            public void run() {
                if (target == listeners) {
                    listeners.notifyMapLoaded();
                }
            }
        };
    }


    public void addMapListeners(MapView mapView) {
        mapView.addOnMapChangedListener(this);
        map.addOnCameraMoveStartedListener(this);
        map.addOnCameraMoveListener(this);
    }

    public void removeMapListeners(MapView mapView) {
        mapView.removeOnMapChangedListener(this);
        map.removeOnCameraMoveStartedListener(this);
        map.removeOnCameraMoveListener(this);
    }

    @Override
    public void addListener(CoverageListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void onCarrierChanged(CarrierEntry carrier) {
        analytics.setAttributes(AttributeMapFactory.buildAttributeMap(
                Attribute.COVERAGE_ACTIVE_CARRIER_ID, carrier.getCarrierId(),
                Attribute.COVERAGE_ACTIVE_CARRIER_NAME, carrier.getDisplayName()));
        analytics.trackEvent(Event.COVERAGE_CARRIER_SELECTED);
        listeners.notifyCarrierChanged(carrier);
    }

    /**
     * Cancelling before reposting collapses a burst into one notification: with a 600 ms delay,
     * events at 0 and 400 ms give a single notifyMapLoaded at about 1000 ms.
     */
    private void scheduleMapLoaded() {
        scheduler.cancel(mapLoadedTask);
        scheduler.postDelayed(mapLoadedTask, delayMillis);
    }

    private void scheduleMapCleared() {
        scheduler.cancel(mapClearedTask);
        scheduler.postDelayed(mapClearedTask, delayMillis);
    }

    @Override
    public void onMapChanged(int change) {
        // Code 10 schedules the loaded notification and code 15 the cleared one; every other code
        // is ignored.
        if (change == 10) {
            scheduleMapLoaded();

        } else if (change == 15) {
            scheduleMapCleared();
        }
    }

    @Override
    public void onCameraMove() {
        CameraPosition position = map.getCameraPosition();
        // Zoom and target are compared with the position saved when this move started, not with
        // the previous move callback.
        if (!zoomed && position.zoom != lastCameraPosition.zoom) {
            analytics.trackEvent(Event.COVERAGE_MAP_INTERACTION, AttributeMapFactory.buildAttributeMap(
                    Attribute.COVERAGE_MAP_INTERACTION, Attribute.COVERAGE_MAP_INTERACTION_ZOOM));
            zoomed = true;
        }

        if (!panned && !position.target.equals(lastCameraPosition.target)) {
            analytics.trackEvent(Event.COVERAGE_MAP_INTERACTION, AttributeMapFactory.buildAttributeMap(
                    Attribute.COVERAGE_MAP_INTERACTION, Attribute.COVERAGE_MAP_INTERACTION_PAN));
            panned = true;
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // The start position is saved only while a zoom or a pan is still unreported; once both
        // are tracked it is no longer needed.
        if (!panned || !zoomed) {
            lastCameraPosition = map.getCameraPosition();
        }
    }


    /**
     * Each notify method walks a list from acquireSnapshot and hands it back through
     * releaseSnapshot in a finally block, even if a listener throws. Every listener receives the
     * map given at construction.
     */
    protected static class CoverageListenerList extends SnapshotListenerSet.ListSnapshot<CoverageListener> {
        private final MapboxMap map;

        public CoverageListenerList(MapboxMap map) {
            super(false);
            this.map = map;
        }

        public void notifyMapLoaded() {
            List<CoverageListener> snapshot = acquireSnapshot();
            try {
                for (int i = 0; i < snapshot.size(); i++) {
                    CoverageListener entry = snapshot.get(i);
                    entry.onMapLoaded(map);
                }
            } finally {
                releaseSnapshot(snapshot);
            }
        }

        public void notifyCarrierChanged(CarrierEntry carrier) {
            List<CoverageListener> snapshot = acquireSnapshot();
            try {
                for (int i = 0; i < snapshot.size(); i++) {
                    CoverageListener entry = snapshot.get(i);
                    entry.onCarrierSelected(map, carrier);
                }
            } finally {
                releaseSnapshot(snapshot);
            }
        }

        public void notifyMapCleared() {
            List<CoverageListener> snapshot = acquireSnapshot();
            try {
                for (int i = 0; i < snapshot.size(); i++) {
                    CoverageListener entry = snapshot.get(i);
                    entry.onMapCleared(map);
                }
            } finally {
                releaseSnapshot(snapshot);
            }
        }
    }

    /**
     * Runnable that carries a target object for its run method to check.
     */
    private static abstract class ListenerTask<T> implements Runnable {
        protected T target;

        public ListenerTask(T target) {
            this.target = target;
        }
    }
}
