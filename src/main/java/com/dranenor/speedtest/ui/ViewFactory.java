/*
 * Creates a SpeedTestView for a context. The context is ignored, and a new NoOpView is always
 * returned.
 */
package com.dranenor.speedtest.ui;

import android.content.Context;

public class ViewFactory {
    public SpeedTestView createView(Context context) {
        return new NoOpView();
    }
}
