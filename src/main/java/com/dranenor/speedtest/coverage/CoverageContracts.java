/*
 * Callback contracts for the coverage map: a registrar takes CoverageListeners, which hear
 * map-loaded, carrier-selected and map-cleared events along with the map, and
 * CarrierChangeListener takes a carrier choice.
 */
package com.dranenor.speedtest.coverage;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController.CarrierEntry;

public class CoverageContracts {
    public interface CoverageRegistrar {
        void addListener(CoverageListener listener);
    }

    public interface CoverageListener {
        void onMapLoaded(MapboxMap mapboxMap);
        void onCarrierSelected(MapboxMap mapboxMap, CarrierEntry carrier);
        void onMapCleared(MapboxMap mapboxMap);
    }

    public interface CarrierChangeListener {
        void onCarrierChanged(CarrierEntry carrier);
    }
}
