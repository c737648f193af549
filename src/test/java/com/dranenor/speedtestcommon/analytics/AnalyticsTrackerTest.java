package com.dranenor.speedtestcommon.analytics;

import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory.buildAttributeMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Event;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.TrackedEvent;

import java.util.List;

import org.junit.Test;

public class AnalyticsTrackerTest {

    @Test
    public void sessionAttributesGoWithEveryEventAndEventAttributesStayOnTheirEvent() {
        AnalyticsTracker tracker = new AnalyticsTracker(new AppsFlyerSettings(null));
        tracker.setAttribute(Attribute.SESSION_ID, "s1");
        tracker.setAttribute(Attribute.TEST_RESULT_COUNT, "0");
        tracker.trackEvent(Event.BEGIN_TEST, buildAttributeMap(Attribute.DISPLAY_SPEED, "Mbps", Attribute.ISP_ID, null));
        tracker.trackEvent(Event.COMPLETE_TEST, buildAttributeMap(Attribute.TEST_RESULT_COUNT, 1));

        List<TrackedEvent> events = tracker.getEvents();
        assertEquals("BEGIN_TEST", events.get(0).name);
        assertEquals("s1", events.get(0).attributes.get(Attribute.SESSION_ID));
        assertEquals("Mbps", events.get(0).attributes.get(Attribute.DISPLAY_SPEED));
        assertEquals("s1", events.get(1).attributes.get(Attribute.SESSION_ID));
        assertEquals("1", events.get(1).attributes.get(Attribute.TEST_RESULT_COUNT));
        assertNull(events.get(1).attributes.get(Attribute.DISPLAY_SPEED));
        assertEquals("0", tracker.getAttribute(Attribute.TEST_RESULT_COUNT));
        assertNull(tracker.getAttribute(Attribute.DISPLAY_SPEED));
    }
}
