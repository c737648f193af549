/*
 * Ignores refresh and result calls, for places that need some SpeedTestView.
 */
package com.dranenor.speedtest.ui;

import com.dranenor.speedtestengine.ServerRepository;

public class NoOpView implements SpeedTestView {
    @Override
    public void refresh() {
    }

    @Override
    public void showResult(ServerRepository result) {
    }
}
