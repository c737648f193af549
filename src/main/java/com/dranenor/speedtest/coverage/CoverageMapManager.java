/*
 * Wires up the coverage map once Mapbox hands over the map asynchronously. It builds a
 * CoverageMapListener with a 600 ms debounce, then the map controller, the carrier spinner
 * controller and the presenter, which all share that listener. A destroyed flag set by stop()
 * makes start() and a still-pending map-ready callback do nothing. stop() also detaches the map
 * listeners if setup has already run.
 */
package com.dranenor.speedtest.coverage;

import android.content.Context;
import android.widget.Spinner;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController;
import com.dranenor.speedtest.coverage.ui.CoverageMapController;
import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.zwanooutils.LocationProvider;

import java.util.List;

public class CoverageMapManager {

    private boolean destroyed = false;
    private ReportPromptManager userPrompt;
    private CoverageMapController mapController;
    private CoverageMapPresenter presenter;
    private CoverageMapListener listener;
    private MapView mapView;

    public CoverageMapManager(ReportPromptManager userPrompt) {
        this.userPrompt = userPrompt;
    }

    /**
     * Does nothing after stop(). Passing null or an empty carrierNames list leaves the spinner
     * without a filter.
     */
    public void start(final Context context, final Spinner carrierList, final MapView mapView, final List<String> carrierNames, final AnalyticsTracker analytics, final MapStyleConfig configMap, final LatLng initialCenter) {
        if (destroyed) {
            return;
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // Checked again because stop() can run between getMapAsync and this callback.
                if (!destroyed) {
                    // save off the map view
                    CoverageMapManager.this.mapView = mapView;

                    // listeners/trackers
                    listener = new CoverageMapListener(600, mapboxMap, context, analytics);
                    listener.addMapListeners(mapView);

                    // map controller
                    mapController = new CoverageMapController(listener, context, mapboxMap, new LocationProvider(), initialCenter, configMap);

                    // ui
                    CarrierSpinnerController carrierController = new CarrierSpinnerController(context, carrierList, listener, userPrompt, configMap.getTileCacheSize());

                    // presenter
                    presenter = new CoverageMapPresenter(carrierController, listener);

                    // The presenter registered itself with the listener in its constructor, so it
                    // already receives map-loaded events when the filter is set here.
                    if (carrierNames != null && carrierNames.size() > 0) {
                        presenter.setCarrierFilter(carrierNames);
                    }
                }
            }
        });
    }

    public void stop() {
        // If stop() runs before onMapReady, these fields are still null and the pending callback,
        // seeing destroyed, sets nothing up.
        if (mapView != null && listener != null) {
            listener.removeMapListeners(mapView);
        }
        // destroyed is never reset, so once an instance is stopped it cannot be started again.
        destroyed = true;
    }

}
