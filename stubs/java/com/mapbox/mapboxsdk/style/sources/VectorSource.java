// Stand-in for the Mapbox Android SDK 5.1: a vector tile source. A plain map loads no tiles, so it
// holds no features.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.services.commons.geojson.Feature;

import java.util.ArrayList;
import java.util.List;

public class VectorSource extends Source {

    public VectorSource(String id, String url) {
        // The URL is neither kept nor fetched here.
        super(id);
    }

    public List<Feature> querySourceFeatures(String[] sourceLayerIds, Filter.Statement filter) {
        return new ArrayList<>();
    }
}
