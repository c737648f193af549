/*
 * Groups the tracker's vocabulary as enums, plus a helper that turns attribute/value pairs into a
 * map. The tracking itself happens in one private trackEvent that the three public overloads call.
 * That method copies the session attributes under the tracker's lock, merges the event's map into
 * the copy and stores the copy as a TrackedEvent. Only then, outside the lock, does it convert the
 * keys to their enum names and pass the map to AppsFlyer. The shared state is the session map and
 * the event list, and every method that touches them holds the tracker's monitor.
 */
package com.dranenor.speedtestcommon.analytics;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's analytics tracker. It keeps the session attributes, which persist across events and
 * are sent with each of them, and records every event as its name with the session attributes
 * plus the event's own (the event's own win on the same key; they are not kept as session
 * attributes). Each event is also handed to the AppsFlyer service, which the config turns on or
 * off (AnalyticsTrackerFactory.registerForConfig).
 */
public class AnalyticsTracker {

    /**
     * Each constant's name, via toString, is the event name sent to AppsFlyer and stored in
     * TrackedEvent.name.
     */
    public enum Event {
        BANNER_AD_CLICKED, BANNER_AD_CREATED, BANNER_AD_LOAD_FAIL, BANNER_AD_LOAD_OK, BEGIN_TEST,
        BEGIN_TRACEROUTE, CHANGE_DISPLAY_SPEED, CLOSE_APP, COMPLETE_TEST, COMPLETE_TRACEROUTE,
        COVERAGE_CARRIER_SELECTED, COVERAGE_ENABLE_BG_DIALOG_SHOWN, COVERAGE_ENABLE_BG_SELECTION_MADE,
        COVERAGE_MAP_INTERACTION, DELETE_DETAILED_RESULT_SUCCESS, DELETE_RESULTS, DELETE_RESULTS_CONFIRM,
        DEV_LOG, DISMISS_NATIVE_AD, EMAIL_RESULTS, FAIL_TEST, FAIL_TRACEROUTE, FAIL_UPLOAD_TEST,
        FETCH_NATIVE_AD_BEGIN, FETCH_NATIVE_AD_FAILURE, FETCH_NATIVE_AD_OK, FIND_SERVER_FAILURE,
        FIND_SERVER_SUCCESS, INCOMPLETE_TRACEROUTE, OPEN_APP, OPEN_SCREEN, REMOVE_ADS_FAILURE,
        REMOVE_ADS_SUCCESS, SELECT_SERVER, SELECT_SERVER_AUTO, SETTING_BG_REPORT_DISABLE,
        SETTING_BG_REPORT_ENABLE, SET_PREFERRED_SERVER, SHARE_DETAILED_RESULT_SUCCESS,
        SHARE_TEST_SUCCESS, SHOW_NATIVE_AD, SORT_TABLE, SWIPE_EASTER_EGG, TAP_ABOUT_PAGE_LINK,
        TAP_DELETE_DETAILED_RESULT, TAP_NATIVE_AD, TAP_REMOVE_ADS, TAP_RESULT_OPTIONS,
        TAP_SHARE_DETAILED_RESULT, TAP_TEST_AGAIN, TAP_TEST_SHARE, UNSET_PREFERRED_SERVER, UPLOAD_TEST,
        WEBVIEW_LINK
    }

    /**
     * Keys reach AppsFlyer as the constant names; for example, SCREEN_NAME becomes the key
     * "SCREEN_NAME".
     */
    public enum Attribute {
        ABOUT_PAGE_LINK, AD_REMOVED, BG_REPORT_DISABLED_BY_FAIL_SAFE, BG_REPORT_ENABLED, CARRIER_ID,
        CARRIER_NAME, CONNECTION_TYPE, COVERAGE_ACTIVE_CARRIER_ID, COVERAGE_ACTIVE_CARRIER_NAME,
        COVERAGE_ENABLE_BG_SELECTION, COVERAGE_MAP_INTERACTION, COVERAGE_MAP_INTERACTION_PAN,
        COVERAGE_MAP_INTERACTION_ZOOM, DEVICE_ID, DEV_EXTRA_INFO, DEV_INFO, DEV_LOG_TYPE, DEV_MESSAGE,
        DISPLAY_SPEED, EASTER_EGG_PROGRESS, ERROR_CODE, EXCEPTION, INSTALL_TIME, ISP_ID, ISP_NAME,
        MESSAGE, NATIVE_AD_LOAD_DURATION, NATIVE_AD_NETWORK, NATIVE_AD_WATERFALL, REMOVE_ADS_REVENUE,
        RESULT_DOWNLOAD, RESULT_ID, RESULT_PING, RESULT_UPLOAD, SCREEN_NAME, SERVER_DISTANCE, SERVER_ID,
        SERVER_LOCATION, SERVER_NAME, SERVER_SELECT_METHOD, SESSION_ID, SORT, SORT_TABLE_ORDER,
        TEST_RESULT_COUNT, TRACEROUTE_HOP_TIMEOUT, TRACEROUTE_HOSTNAME, TRACEROUTE_LATENCY,
        TRACEROUTE_NUM_PINGS, WEBVIEW_LINK_URL
    }

    public enum Screen {
        ABOUT, COVERAGE_MAP, PRIVACY_POLICY, RESULTS, RESULT_DETAILS, SETTINGS, SPEED_TEST, TERMS_OF_USE
    }

    public enum ServerSelection {
        AUTO, PREFERRED, SELECTED
    }

    public enum Answer {
        YES, NO, DISMISS
    }

    public static class AttributeMapFactory {
        /**
         * Builds a mutable map from attribute/value pairs; values are kept as String.valueOf,
         * null stays null.
         */
        public static Map<Attribute, String> buildAttributeMap(Object... pairs) {
            Map<Attribute, String> map = new HashMap<>();
            // Reads pairs two at a time, and with an odd count the lone last item is ignored:
            // (SORT, 3, SCREEN_NAME) gives {SORT="3"}. An even position holding anything but an
            // Attribute throws ClassCastException.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                map.put((Attribute) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
            }
            return map;
        }
    }

    /**
     * One recorded event: its name and the attributes sent with it.
     */
    public static class TrackedEvent {
        public final String name;
        public final Map<Attribute, String> attributes;

        /**
         * The map passed in is a fresh copy made for each event, so later session changes don't
         * alter a recorded event.
         */
        TrackedEvent(String name, Map<Attribute, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private final AppsFlyerSettings settings;
    private final Map<Attribute, String> attributes = new HashMap<>();
    private final List<TrackedEvent> events = new ArrayList<>();

    public AnalyticsTracker(AppsFlyerSettings settings) {
        this.settings = settings;
    }

    /**
     * A null value is stored, not removed: the key stays, and later events send it with a null
     * value.
     */
    public synchronized void setAttribute(Attribute attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized void setAttributes(Map<Attribute, String> values) {
        attributes.putAll(values);
    }

    public synchronized String getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public void trackEvent(Event event) {
        trackEvent(event.toString(), null);
    }

    public void trackEvent(Event event, Map<Attribute, String> eventAttributes) {
        trackEvent(event.toString(), eventAttributes);
    }

    public void trackEvent(String name) {
        trackEvent(name, null);
    }

    private void trackEvent(String name, Map<Attribute, String> eventAttributes) {
        Map<Attribute, String> sent;
        synchronized (this) {
            // Example: session {SESSION_ID=a, SORT=x} and event {SORT=y} give sent {SESSION_ID=a,
            // SORT=y}, while the session keeps SORT=x.
            sent = new HashMap<>(attributes);
            if (eventAttributes != null) {
                sent.putAll(eventAttributes);
            }
            events.add(new TrackedEvent(name, sent));
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<Attribute, String> e : sent.entrySet()) {
            values.put(e.getKey().toString(), e.getValue());
        }
        // Called outside the lock, so the AppsFlyer call never holds the tracker's monitor. The
        // event is recorded above even when AppsFlyer tracking is stopped.
        AppsFlyerLib.getInstance().trackEvent(settings.context, name, values);
    }

    /**
     * The events recorded so far, oldest first.
     */
    public synchronized List<TrackedEvent> getEvents() {
        // Returns a copy in an unmodifiable wrapper: callers can't change the history, and events
        // tracked later don't appear in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
