/*
 * Reads the screen size, density and orientation from the given Context's resources and turns them
 * into string pairs. appendTo adds those pairs as query parameters to a Uri builder. toMap reads
 * the resources on every call, so the values match the configuration at that moment.
 */
package com.dranenor.speedtestengine.server;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class DisplayQueryParams
{
    private Context context;

    public DisplayQueryParams(Context context)
    {
        this.context = context;
    }

    public void appendTo(Uri.Builder builder)
    {
        // HashMap iteration order is unspecified, so the order of the parameters in the built URI
        // is not fixed.
        Map<String, String> map = toMap();
        for (String key : map.keySet()) {
            builder.appendQueryParameter(key, map.get(key));
        }
    }

    public Map<String, String> toMap()
    {
        HashMap<String, String> map = new HashMap<>();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        map.put("xpixels", Integer.toString(metrics.widthPixels));
        map.put("ypixels", Integer.toString(metrics.heightPixels));
        map.put("xdpi", Float.toString(metrics.xdpi));
        map.put("ydpi", Float.toString(metrics.ydpi));
        map.put("generalizedDpi", Integer.toString(metrics.densityDpi));
        Configuration configuration = context.getResources().getConfiguration();
        // The mask keeps only the screen size category bits of screenLayout and drops the other
        // flags packed into the same int.
        map.put("generalizedSize", Integer.toString(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        map.put("orientation", Integer.toString(configuration.orientation));

        return map;
    }
}
