// Robolectric's built-in TabHost shadow (and its TabSpec shadow) adds the tab indicators to the
// TabHost itself instead of its TabWidget. These empty shadows take their place, so the
// framework's own TabHost runs, as on a device.
package com.dranenor.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
