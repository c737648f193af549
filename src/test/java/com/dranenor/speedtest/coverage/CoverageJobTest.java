/*
 * Robolectric tests that launch the app through an AppHost, open its Coverage tab and check what
 * it shows. Each step polls with runUntil under a timeout and asserts on the result, so a screen
 * or dialog that never appears fails the test instead of hanging it. The shown, press and message
 * helpers find dialogs by tag, dismiss them and read their text. composite builds a vector source
 * with fixed carrier and count properties, so the carrier spinner, map sources, layers and camera
 * can be checked without real tiles. The last test drives CoverageMapManager directly and stops it
 * before its map is ready.
 */
package com.dranenor.speedtest.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranenor.host.AppHost;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapView.OnMapChangedListener;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.mapbox.services.commons.geojson.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.zwanoo.android.speedtesu.R;

/** The Coverage tab from the app's start; the stand-in config lists one carrier of the user's, id 1. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CoverageJobTest {
    /**
     * A fresh host is built for each test in setUp and stopped in tearDown, so no launched app or
     * dialog carries over between tests.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void openCoverageTab() throws Exception {
        host.launch();
        // The tab can only be tapped once the home screen shows "begin test". runUntil returns
        // false on timeout, and assertTrue turns that into a failure.
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        host.tap(host.viewWithText("COVERAGE"));
        assertTrue(host.runUntil(() -> host.viewWithText("About coverage maps") != null, 10000));
    }

    private AlertDialog shown(String tag) throws Exception {
        // The tag is the assertion message, so a dialog that never appears is named in the
        // failure.
        assertTrue(tag, host.runUntil(() -> host.dialog(tag) != null, 30000));
        return host.dialog(tag);
    }

    private void press(String tag, int button) throws Exception {
        shown(tag).getButton(button).performClick();
        // Waiting for the dismissal keeps a later shown or dialog lookup with the same tag from
        // finding the old dialog.
        assertTrue(host.runUntil(() -> host.dialog(tag) == null, 10000));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The style's source as a renderer holds it once tiles load: the carriers table and the tiles' counts. */
    private static VectorSource composite(final String carriers, final String counts) {
        return new VectorSource("composite", "mapbox://standin.composite") {
            @Override
            public List<Feature> querySourceFeatures(String[] sourceLayerIds, Filter.Statement filter) {
                // The geometry is null because only the string properties are read.
                Feature feature = Feature.fromGeometry(null);
                // The first requested source layer picks the property. Any id other than
                // "carrier-info" gets the counts.
                if (sourceLayerIds[0].equals("carrier-info")) {
                    feature.addStringProperty("carriers", carriers);
                } else {
                    feature.addStringProperty("c", counts);
                }
                return Collections.singletonList(feature);
            }
        };
    }

    @Test
    public void mapListsTheCarriersItHoldsAndAChosenCarrierAddsItsSourceAndLayers() throws Exception {
        openCoverageTab();
        MapView mapView = host.controller.get().findViewById(R.id.mapView);
        Spinner carriers = host.controller.get().findViewById(R.id.carriers);
        assertTrue(mapView.isShown());
        // A one-slot array lets the lambda store the map, since a local captured by a lambda must
        // be effectively final.
        final MapboxMap[] map = new MapboxMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // This gives the async map callback time to run. Until a source with carrier data is
        // added, the spinner has no entries.
        host.run(1500);
        assertEquals(0, carriers.getCount());

        // Carriers 7 and 9 are both listed with counts 3 and 1, so the spinner fills with 2
        // entries.
        map[0].addSource(composite("{\"en\":{\"7\":{\"n\":\"Seven\",\"c\":[\"#ff0000\"],\"b\":[-10,40,10,60]},"
                + "\"9\":{\"n\":\"Nine\",\"c\":[\"#00ff00\"],\"b\":[1,2,3,4]}}}", "[{\"i\":\"7\",\"c\":3},{\"i\":\"9\",\"c\":1}]"));
        assertEquals("There is no coverage data for your carrier yet.", message(shown("fragment_feedback_prompt_view")));
        assertEquals(2, carriers.getCount());

        carriers.setSelection(1);
        assertTrue(host.runUntil(() -> map[0].getSource("source-7") != null, 10000));
        // None of its features is in view (the stand-in renders none): the camera eases to its bounds.
        assertTrue(host.runUntil(() -> new LatLng(50, 0).equals(map[0].getCameraPosition().target), 10000));
        List<String> layers = new ArrayList<>();
        for (Layer layer : map[0].getLayers()) {
            layers.add(layer.getId());
        }
        // The map ends up with exactly carrier 7's three layers. No source for the unselected
        // carrier 9 is ever added.
        assertEquals(3, layers.size());
        assertTrue(layers.containsAll(List.of("layer-7-top", "layer-7-mid", "layer-7-bottom")));
        for (Source source : map[0].getSources()) {
            assertFalse(source.getId().equals("source-9"));
        }
    }

    @Test
    public void incompatibleDeviceShowsItsNoticeInsteadOfTheMap() throws Exception {
        // The flag is set before launch so the tab sees it on first display.
        host.server.coverageCompatible = false;
        openCoverageTab();
        assertTrue(host.runUntil(() -> host.controller.get().findViewById(R.id.deviceIncompatible).isShown(), 10000));
        assertFalse(host.controller.get().findViewById(R.id.mapView).isShown());
        // With the map hidden, the background-report prompt is not shown either.
        assertNull(host.dialog("fragment_enable_background_report"));
    }

    @Test
    public void aboutAsksForBackgroundReportsUntilTheyAreOnThenTellsAboutTheMap() throws Exception {
        openCoverageTab();
        press("fragment_enable_background_report", DialogInterface.BUTTON_NEGATIVE);
        host.tap(host.viewWithText("About coverage maps"));
        // After a decline, tapping About asks again. Only after accepting does About show the map
        // explanation.
        press("fragment_enable_background_report", DialogInterface.BUTTON_POSITIVE);
        host.tap(host.viewWithText("About coverage maps"));
        assertEquals("The map shows network coverage measured by users of this app.",
                message(shown("fragment_feedback_prompt_view")));
    }

    @Test
    public void leavingBeforeTheMapIsReadyWiresNothingToIt() throws Exception {
        Context context = host.launch();
        final List<OnMapChangedListener> added = new ArrayList<>();
        // This MapView records listeners instead of registering them, so the test can see whether
        // the manager tried to wire anything.
        MapView mapView = new MapView(context, null) {
            @Override
            public void addOnMapChangedListener(OnMapChangedListener listener) {
                added.add(listener);
            }
        };
        CoverageMapManager manager = new CoverageMapManager(null);
        manager.start(context, new Spinner(context), mapView, null, null, new MapStyleConfig(), new LatLng(0, 0));
        // stop runs straight after start, before the map can be ready. One second of running must
        // then add no listener.
        manager.stop();
        host.run(1000);
        assertTrue(added.isEmpty());
    }
}
