package com.dranenor.speedtest.coverage.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.dranenor.speedtest.coverage.CoverageContracts;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.zwanooutils.LocationProvider;

import java.util.List;
import java.util.Locale;

import org.zwanoo.android.speedtesu.R;

import static com.mapbox.mapboxsdk.style.functions.Function.property;
import static com.mapbox.mapboxsdk.style.functions.Function.zoom;
import static com.mapbox.mapboxsdk.style.functions.stops.Stop.stop;
import static com.mapbox.mapboxsdk.style.functions.stops.Stops.exponential;
import static com.mapbox.mapboxsdk.style.layers.Filter.eq;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleBlur;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * Draws one carrier's coverage at a time as three circle layers from a vector source, and zooms to
 * that carrier's bounds when little of it is rendered.
 */
public class CoverageMapController implements CoverageContracts.CoverageListener {
    private CarrierSpinnerController.CarrierEntry selectedCarrier;
    private final MapStyleConfig config;

    public CoverageMapController(CoverageContracts.CoverageRegistrar registrar,
                                 Context context,
                                 MapboxMap map,
                                 LocationProvider locationProvider,
                                 LatLng defaultLatLng,
                                 MapStyleConfig config) {
        this.config = config;
        registrar.addListener(this);
        // The camera starts on the device location, falls back to defaultLatLng, and otherwise
        // shows the whole world at zoom 0.
        showUserLocation(map, locationProvider.getLocation(context), defaultLatLng, context);
    }

    private void showUserLocation(MapboxMap map, Location location, LatLng defaultLatLng, Context context) {
        moveCameraToLocation(map, location, defaultLatLng, context);
    }

    private void moveCameraToLocation(MapboxMap map, Location location, LatLng defaultLatLng, Context context) {
        LatLng userLatLng = null;
        if (location != null) {
            // A marker is added only when a position is known.
            userLatLng = new LatLng(location);
        } else if (defaultLatLng != null) {
            userLatLng = defaultLatLng;
        }
        if (userLatLng != null) {
            map.setCameraPosition(new CameraPosition.Builder().target(userLatLng).build());
            Icon icon = IconFactory.getInstance(context).fromResource(R.drawable.user_location_pointer);
            map.addMarker(new MarkerOptions().position(userLatLng).icon(icon));
        } else {
            map.setCameraPosition(new CameraPosition.Builder().zoom(0).build());
        }
    }

    @Override
    public void onMapLoaded(MapboxMap map) {
    }

    @Override
    public void onMapCleared(MapboxMap map) {
        // Counts rendered features in the top layer, inset 10 px from each edge. Fewer than
        // config.getRetryCount() eases the camera over 800 ms to the bounds with 10 px padding.
        if (selectedCarrier != null) {
            // Zoom to the carrier's bounds when too few of its features are visible.
            RectF rect = queryRect(map, 10, 10, 10, 10);
            // The id must match the one built in addCoverageLayers, which is layerId plus "-top".
            int featureCount = map.queryRenderedFeatures(rect, topLayerId(layerId(selectedCarrier))).size();
            if (featureCount < config.getRetryCount() && selectedCarrier.getBounds() != null) {
                // Animate the map to fit the bounds of the current carrier.
                map.easeCamera(
                        CameraUpdateFactory.newLatLngBounds(selectedCarrier.getBounds(), 10),
                        800
                );
            }
        }
    }

    @Override
    public void onCarrierSelected(MapboxMap map, CarrierSpinnerController.CarrierEntry entry) {
        // Every layer is removed before any source, because a source cannot be removed while
        // layers still use it. Only ids with the "layer-" and "source-" prefixes are removed, so
        // base map layers stay.
        removeCarrierLayers(map);
        removeCarrierSources(map);

        String sourceId = sourceId(entry);
        // The tileset URL is the configured username formatted into the pattern, followed by the
        // carrier id.
        if (map.getSource(sourceId) == null) {
            map.addSource(new VectorSource(
                    sourceId,
                    String.format("%s%s", formatUrl("mapbox://%s.coverage-carrier-"), entry.getCarrierId())));
        }

        String layerId = layerId(entry);
        // String.format in the style functions depends on the default locale. US formatting keeps
        // the decimal separator a dot, and the saved locale is put back afterwards.
        Locale loc = Locale.getDefault();
        // Build the layers under the US locale, then restore the previous one.
        Locale.setDefault(Locale.US);
        addCoverageLayers(map, entry.getTier(), layerId, sourceId);
        Locale.setDefault(loc);

        // Stored last, so onMapCleared only sees a carrier whose layers were added.
        selectedCarrier = entry;
    }

    private RectF queryRect(MapboxMap map, int left, int top, int right, int bottom) {
        return new RectF(left, top, map.getWidth() - right, map.getHeight() - bottom);
    }

    /**
     * The "config" parameter is the carrier tier, used as the base color. The three layers are
     * stacked above "aeroway-polygon", so each later one sits directly above that layer and below
     * the ones added before it.
     */
    private void addCoverageLayers(MapboxMap map, int config, String layerId, String sourceId) {
        String layerTop = topLayerId(layerId);
        CircleLayer circleLayerTop = new CircleLayer(layerTop, sourceId);
        circleLayerTop.setSourceLayer("coverage");
        circleLayerTop.setFilter(eq("$type", "Point"));
        circleLayerTop.setProperties(
                visibility("visible"),
                circleBlur(
                        zoom(
                                exponential(
                                        stop(0f, circleBlur(0.4f)),
                                        stop(4f, circleBlur(0.8f)),
                                        stop(11f, circleBlur(0.9999f))
                                ).withBase(1f)
                        )
                ),
                circleColor(
                        property(
                                "dl",
                                exponential(
                                        stop(0f, circleColor(config)),
                                        stop(8f, circleColor(blendColor(0.74f, (long) config)))
                                ).withBase(1f)
                        )
                ),
                circleOpacity(
                        zoom(
                                exponential(
                                        stop(7f, circleBlur(0.7f)),
                                        stop(11f, circleBlur(0f))
                                ).withBase(1f)
                        )
                ),
                circleRadius(
                        property(
                                "dl",
                                exponential(
                                        stop(0f, circleRadius(0.5f)),
                                        stop(0.0001999999f, circleRadius(0f)),
                                        stop(0.0002f, circleRadius(0.5f)),
                                        stop(1f, circleRadius(2f)),
                                        stop(8f, circleRadius(12f))
                                ).withBase(2f)
                        )
                )
        );
        addLayerAboveAeroway(map, circleLayerTop);

        // The same as the top layer except the color blends only 37% toward white, for a softer
        // halo.
        String layerMid = layerId + "-mid";
        CircleLayer circleLayerMid = new CircleLayer(layerMid, sourceId);
        circleLayerMid.setSourceLayer("coverage");
        circleLayerMid.setFilter(eq("$type", "Point"));
        circleLayerMid.setProperties(
                visibility("visible"),
                circleBlur(
                        zoom(
                                exponential(
                                        stop(0f, circleBlur(0.4f)),
                                        stop(4f, circleBlur(0.8f)),
                                        stop(11f, circleBlur(0.99999f))
                                ).withBase(1f)
                        )
                ),
                circleColor(
                        property(
                                "dl",
                                exponential(
                                        stop(0f, circleColor(config)),
                                        stop(8f, circleColor(blendColor(0.74f * 0.5f, (long) config)))
                                ).withBase(1f)
                        )
                ),
                circleOpacity(
                        zoom(
                                exponential(
                                        stop(7f, circleBlur(0.7f)),
                                        stop(11f, circleBlur(0f))
                                ).withBase(1f)
                        )
                ),
                circleRadius(
                        property(
                                "dl",
                                exponential(
                                        stop(0f, circleRadius(0.5f)),
                                        stop(0.0001999999f, circleRadius(0f)),
                                        stop(0.0002f, circleRadius(0.5f)),
                                        stop(1f, circleRadius(2f)),
                                        stop(8f, circleRadius(12f))
                                ).withBase(2f)
                        )
                )
        );
        addLayerAboveAeroway(map, circleLayerMid);

        // Coloring here uses "rl". Values below 0.2 resolve to a variant of the tier color with a
        // 0 argument, and 0.2 or more use the full tier color.
        String layerBottom = layerId + "-bottom";
        CircleLayer circleLayerBottom = new CircleLayer(layerBottom, sourceId);
        circleLayerBottom.setSourceLayer("coverage");
        circleLayerBottom.setFilter(eq("$type", "Point"));
        circleLayerBottom.setProperties(
                visibility("visible"),
                circleBlur(
                        zoom(
                                exponential(
                                        stop(0f, circleBlur(0f)),
                                        stop(5f, circleBlur(0.4f)),
                                        stop(13f, circleBlur(0.9f))
                                ).withBase(1f)
                        )
                ),
                circleColor(
                        property(
                                "rl",
                                exponential(
                                        stop(0.1999999f, circleColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(config, 0))),
                                        stop(0.2f, circleColor(config))
                                ).withBase(1f)
                        )
                ),
                circleOpacity(
                        zoom(
                                exponential(
                                        stop(5f, circleBlur(0.04f)),
                                        stop(13f, circleBlur(0.28f))
                                ).withBase(1f)
                        )
                ),
                circleRadius(
                        zoom(
                                exponential(
                                        stop(0f, circleRadius(4f)),
                                        stop(0.99999f, circleRadius(8f)),
                                        stop(1f, circleRadius(2f)),
                                        stop(2.99999f, circleRadius(16f)),
                                        stop(3f, circleRadius(8f)),
                                        stop(3.99999f, circleRadius(16f)),
                                        stop(4f, circleRadius(8f)),
                                        stop(4.99999f, circleRadius(16f)),
                                        stop(5f, circleRadius(8f)),
                                        stop(6.99999f, circleRadius(16f)),
                                        stop(7f, circleRadius(16f)),
                                        stop(7.99999f, circleRadius(32f)),
                                        stop(8f, circleRadius(16f)),
                                        stop(8.99999f, circleRadius(32f)),
                                        stop(9f, circleRadius(16f)),
                                        stop(9.99999f, circleRadius(32f)),
                                        stop(10f, circleRadius(16f)),
                                        stop(22f, circleRadius(65536f))
                                ).withBase(1.9999999f)
                        )
                )
        );
        addLayerAboveAeroway(map, circleLayerBottom);
    }

    private void addLayerAboveAeroway(MapboxMap map, Layer layerAbove) {
        map.addLayerAbove(layerAbove, "aeroway-polygon");
    }

    /**
     * Moves each RGB channel toward white by percent, or toward black if percent is negative. For
     * example, channel 100 with 0.74 gives 100 + round(155 * 0.74) = 215. Alpha is dropped and the
     * result is opaque.
     */
    private int blendColor(double percent, long color) {
        // Select the destination color
        double direction = 255f;
        if (percent < 0f) {
            percent = -percent;
            direction = 0f;
        }

        // The int color is widened to long. The masks keep only the low 24 bits, so sign extension
        // does not matter.
        long red = ((color >> 16) & 0xff);
        long green = ((color >> 8) & 0xff);
        long blue = (color & 0xff);

        red += Math.round((direction - red) * percent);
        green += Math.round((direction - green) * percent);
        blue += Math.round((direction - blue) * percent);

        return Color.rgb((int)red, (int)green, (int)blue);
    }

    private String topLayerId(String layerId) {
        return layerId + "-top";
    }

    private String layerId(CarrierSpinnerController.CarrierEntry entry) {
        return String.format("%s%s", "layer-", entry.getCarrierId());
    }

    private String sourceId(CarrierSpinnerController.CarrierEntry entry) {
        return String.format("%s%s", "source-", entry.getCarrierId());
    }

    private void removeCarrierLayers(MapboxMap map) {
        List<Layer> layers = map.getLayers();
        if (layers == null) {
            return;
        }
        for (Layer layer: layers) {
            if (layer.getId() != null && layer.getId().startsWith("layer-")) {
                map.removeLayer(layer);
            }
        }
    }

    private void removeCarrierSources(MapboxMap map) {
        List<Source> sources= map.getSources();
        if (sources == null) {
            return;
        }
        for (Source source: sources) {
            if (source.getId() != null && source.getId().startsWith("source-")) {
                map.removeSource(source);
            }
        }
    }

    /**
     * The url must contain exactly one %s, for the username.
     */
    private String formatUrl(String url) {
        return String.format(url, config.getUsername());
    }
}
