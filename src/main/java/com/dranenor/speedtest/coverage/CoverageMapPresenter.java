/*
 * Fills the carrier spinner from data in the map's "composite" vector source. On a map-loaded
 * event it first parses the carrier definitions, only while none are held, from the "carriers"
 * property of "carrier-info" features. It then reads the "coverage" features, parses each
 * feature's "c" property as a carrier array, and hands the resulting entries to
 * CarrierSpinnerController. Map-cleared and carrier-selected events do nothing, and the presenter
 * registers itself with the given registrar when it is constructed.
 */
package com.dranenor.speedtest.coverage;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.mapbox.services.commons.geojson.Feature;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.coverage.CoverageContracts.CoverageListener;
import com.dranenor.speedtest.coverage.CoverageContracts.CoverageRegistrar;
import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController;
import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController.CarrierEntry;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class CoverageMapPresenter implements CoverageListener {

    private final CarrierSpinnerController carrierView;
    private JSONObject carrierData;

    public CoverageMapPresenter(CarrierSpinnerController carrierView, CoverageRegistrar registrar) {
        this.carrierView = carrierView;
        registrar.addListener(this);
    }

    public void setCarrierFilter(List<String> carriers) {
        carrierView.setCarrierNames(carriers);
    }

    @Override
    public void onMapLoaded(MapboxMap mapboxMap) {
        // Definitions are cached in carrierData, so later map loads skip this query. A missing
        // source returns before any logging or spinner update.
        if (carrierData == null) {
            VectorSource source = (VectorSource) mapboxMap.getSourceAs("composite");
            if (source == null) {
                return;
            }
            List<Feature> carriers =  source.querySourceFeatures(new String[] {"carrier-info"}, null);
            loadCarriers(carriers);
        }

        // carrier data is still missing, log what the source provided
        if (carrierData == null) {
            VectorSource source = (VectorSource) mapboxMap.getSourceAs("composite");
            boolean available = source != null;
            String message = String.format("source available: %b", available);
            String featureMessage = "null features";
            if (source != null) {
                List<Feature> features = source.querySourceFeatures(new String[]{"carrier-info"}, null);
                if (features != null) {
                    featureMessage = String.format("feature size %d", features.size());
                }
            }

            DevMetrics.logError("COVERAGE", message, featureMessage);

        } else {
            VectorSource source = (VectorSource) mapboxMap.getSource("composite");
            if (source != null) {
                // Each coverage feature adds one JSON array string, and parseCarriers merges
                // carriers that appear in several features by id.
                List<Feature> coverage = source.querySourceFeatures(new String[]{"coverage"}, null);
                LinkedList<CarrierEntry> carriers = new LinkedList<>(buildCarrierItems(coverage));
                carrierView.updateCarriers(carriers);
            }
        }
    }

    @Unguarded
    protected void loadCarriers(List<Feature> carriers) {
        // The loop keeps the first feature whose "carriers" string parses. parseNameMap returns
        // null on failure, so if the first feature is malformed and the second is valid, the
        // second is used and the rest are skipped.
        if (carriers == null || carriers.isEmpty() || carrierData != null) {
            return;
        } else {
            for(Feature feature : carriers) {
                if (carrierData == null) {
                    carrierData = CarrierParser.parseNameMap(feature.getStringProperty("carriers"));
                }
            }
        }
    }

    @Unguarded
    protected Collection<CarrierEntry> buildCarrierItems(List<Feature> coverage) {
        // Null or empty coverage gives an empty list, not null, so updateCarriers always receives
        // a collection.
        Collection<CarrierEntry> carriers = new LinkedList<>();
        if (coverage != null && !coverage.isEmpty()) {
            String[] ids = new String[coverage.size()];
            for (int i = 0; i < coverage.size(); i++) {
                ids[i] = coverage.get(i).getStringProperty("c");
            }
            carriers = CarrierParser.parseCarriers(carrierData, ids);
        }
        return carriers;
    }

    @Unguarded
    protected JSONObject getCarrierData() {
        return carrierData;
    }

    /**
     * Intentionally empty; the presenter reacts only to map-loaded events.
     */
    @Override
    public void onMapCleared(MapboxMap mapboxMap) {

    }

    @Override
    public void onCarrierSelected(MapboxMap map, CarrierEntry carrier) {

    }
}
