/*
 * Contract for a view that can redraw itself and display a ServerRepository result.
 */
package com.dranenor.speedtest.ui;

import com.dranenor.speedtestengine.ServerRepository;

public interface SpeedTestView {
    void refresh();

    void showResult(ServerRepository result);
}
