package com.dranenor.speedtest.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import com.weldelio.zdbbmobiletracker.OptOutTracker;

/**
 * Routes start and end actions to the OptOutTracker.
 */
public class ActionTracker
    implements ActionSink
{
    private final OptOutTracker tracker;

    public ActionTracker(OptOutTracker tracker)
    {
        this.tracker = tracker;
    }


    /**
     * Reports the "start" action.
     */
    @Override
    public void sendStart()
    {
        // A fresh map is sent on each call, holding only the "start" action.
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("action", "start");
        tracker.trackWithParams(nvps);
    }

    /**
     * Reports the given pairs together with the "end" action.
     *
     * @param nvps
     *         Each NameValuePair will be reported as a map entry.
     */
    @Override
    public void sendEnd(List<NameValuePair> nvps) {
        Map<String, String> map = new HashMap<String, String>();
        // A null list throws here; an empty list sends only the "end" action.
        for (NameValuePair nvp : nvps) {
            map.put(nvp.getName(), nvp.getValue());
        }
        // Put after the caller's pairs so the "end" action always wins over any pair also named
        // "action"; a repeated name keeps its last value.
        map.put("action", "end");
        tracker.trackWithParams(map);
    }
}
