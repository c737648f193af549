/*
 * Lets a delegate decide whether it takes part in a speed test controller and in each of its
 * stages.
 */
package com.dranenor.delegates;

import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.Stage;

public interface SpeedTestDelegate {
    boolean accepts(SpeedTestController speedTestController);
    boolean acceptsPhase(SpeedTestController speedTestController, Stage stage);
}
